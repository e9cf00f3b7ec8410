/*
 * Looks up a file of cache/share through file(), and openFile, query and getType give an exception
 * or null whenever that lookup fails. openFile hands out a read-only descriptor whatever mode is
 * asked for. query builds a one-row cursor with the requested OpenableColumns. mimeOf is shared
 * with the asset server in AppClient. insert, update and delete change nothing.
 */
package ru.zenviren.judosambo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

// content://<package>.files/<name>: the files of the share folder (cache/share), read-only.
public class ShareProvider extends ContentProvider {
    /**
     * Guesses the type from the name's extension, for example "protocol.pdf" gives
     * "application/pdf". An unknown extension, or a name with none, falls back to
     * "application/octet-stream".
     */
    static String mimeOf(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        return t == null ? "application/octet-stream" : t;
    }

    // The Uri's path is one file name; null for a name with '/' or with no such file.
    File file(Uri u) {
        String path = u.getPath();
        // The path must be "/" plus at least one character and no further slash: "/a.txt" passes,
        // while "/" and "/a/b" are refused. getPath decodes "%2F", so "..%2Fshare%2Fa" arrives as
        // "/../share/a" and is refused here.
        if (path == null || path.length() < 2 || path.indexOf('/', 1) >= 0) return null;
        File f = new File(new File(getContext().getCacheDir(), "share"), path.substring(1));
        // Only an existing regular file counts, so a missing name or a directory gives null.
        return f.isFile() ? f : null;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        // The requested mode is not consulted; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f = file(uri);
        if (f == null) return null;
        // A null projection means both the display name and the size column.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        // Any requested column other than the two known ones stays null in the row. For the
        // six-byte "%PDF-1" file the row is its name and 6.
        for (int i = 0; i < row.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) { File f = file(uri); return f == null ? null : mimeOf(f.getName()); }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }
}
