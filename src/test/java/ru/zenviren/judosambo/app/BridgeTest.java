/*
 * Calls the JTAndroid bridge the way page script would and checks the outcome through Robolectric.
 * The checks cover started intents, the app's ShareProvider read back through the ContentResolver,
 * MediaStore rows, window flags and the print WebView. Files are first written with putFile so
 * later calls can name them. chosen() takes the next started activity and unwraps its chooser, and
 * names() lists a MediaStore collection sorted by display name.
 */
package ru.zenviren.judosambo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    final MainActivity a = MainActivityTest.start(StartExample.launcher());
    final Bridge page = (Bridge) shadowOf(a.web).getJavascriptInterface("JTAndroid");
    final ContentResolver cr = a.getContentResolver();

    /**
     * Encodes without line breaks; the bridge decodes with Base64.DEFAULT, which accepts this
     * form.
     */
    static String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP); }

    // The ACTION_SEND(_MULTIPLE) inside the chooser that was started last.
    Intent chosen() {
        // Taking a started intent removes it, so each call sees a different one.
        Intent ci = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ci.getAction());
        return ci.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    List<String> names(Uri coll) {
        List<String> r = new ArrayList<>();
        // Sorting by DISPLAY_NAME gives a fixed order to compare lists against.
        try (Cursor c = cr.query(coll, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, MediaStore.MediaColumns.DISPLAY_NAME)) {
            while (c.moveToNext()) r.add(c.getString(0));
        }
        return r;
    }

    @Test
    public void sharedFileIsServedByTheAppsProvider() throws Exception {
        // "%PDF-1" is six bytes, which is the SIZE the provider must report below.
        assertTrue(page.putFile("protocol.pdf", b64("%PDF-1")));
        page.shareFile("protocol.pdf", "application/pdf");
        Intent send = chosen();
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus ".files", and the path is the bare file name.
        assertEquals("content://ru.zenviren.judosambo.app.files/protocol.pdf", u.toString());
        try (InputStream in = cr.openInputStream(u)) { assertEquals("%PDF-1", new String(in.readAllBytes())); }
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("protocol.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(6, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/pdf", cr.getType(u));
    }

    @Test
    public void providerAndPutFileRefuseOtherNames() throws Exception {
        // "../x" contains a slash, "" is empty and "A" is not valid base64, so all three return
        // false. The failed decode leaves no bad.txt behind.
        assertFalse(page.putFile("../x", b64("x")));
        assertFalse(page.putFile("", b64("x")));
        assertFalse(page.putFile("bad.txt", "A"));
        assertFalse(new File(a.shareDir(), "bad.txt").exists());
        Uri missing = Uri.parse("content://ru.zenviren.judosambo.app.files/none.txt");
        // none.txt was never written, so the provider's lookup fails and both query and getType
        // give null.
        assertNull(cr.query(missing, null, null, null, null));
        assertNull(cr.getType(missing));
        // "%2F" decodes to '/', so the path holds a second slash and opening it throws
        // FileNotFoundException. The AssertionError is reached only if the open succeeds.
        try { cr.openInputStream(Uri.parse("content://ru.zenviren.judosambo.app.files/..%2Fshare%2Fa")); throw new AssertionError("opened"); }
        catch (java.io.FileNotFoundException expected) {}
    }

    @Test
    public void shareManySendsTheWrittenFilesWithTheCaption() {
        page.putFile("a.png", b64("a"));
        page.putFile("b.png", b64("b"));
        // missing.png was never written, so only two Uris are sent. They are also copied into
        // ClipData in the same order, and the caption travels in EXTRA_TEXT.
        page.shareMany("[\"a.png\",\"missing.png\",\"b.png\"]", "image/png", "Итоги");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(uris.get(1), send.getClipData().getItemAt(1).getUri());
        assertEquals("content://ru.zenviren.judosambo.app.files/b.png", uris.get(1).toString());
        assertEquals("Итоги", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToTheFirstListedAppThatStartsElseTheChooser() {
        // With activity checks on, starting an intent that nothing resolves fails. The first
        // listed package cannot start, so the second, registered below, is used.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("org.telegram");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "org.telegram";
        ri.activityInfo.name = "Send";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(text, ri);
        // The package list is comma-separated with a space after the comma, and packages are tried
        // in the listed order.
        page.shareTextTo("com.whatsapp, org.telegram", "Протокол");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("org.telegram", started.getPackage());
        assertEquals("Протокол", started.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        page.putFile("a.png", b64("a"));
        page.shareManyTo(null, "[\"a.png\"]", "", "");
        Intent send = chosen();
        assertEquals("image/*", send.getType());
        page.shareText("Протокол");
        assertEquals("Протокол", chosen().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveToMediaPutsTheFileIntoDownloadsOrMovies() throws Exception {
        page.putFile("results.json", b64("{}"));
        // A non-video file lands in Download/<sub>, the returned string is that relative path, and
        // the share-folder copy is gone afterwards.
        assertEquals("Download/JT", page.saveToMedia("results.json", "application/json", false, "JT"));
        assertFalse(new File(a.shareDir(), "results.json").exists());
        page.putFile("fight.mp4", b64("v"));
        // video=true puts the file under Movies/<sub> instead.
        assertEquals("Movies/JT", page.saveToMedia("fight.mp4", "video/mp4", true, "JT"));
        Uri downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String[] cols = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH};
        try (Cursor c = cr.query(downloads, cols, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"results.json"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Download/JT", c.getString(1));
            // The saved bytes are read back through the row's _ID appended to the collection Uri.
            try (InputStream in = cr.openInputStream(Uri.withAppendedPath(downloads, c.getString(0)))) { assertEquals("{}", new String(in.readAllBytes())); }
        }
        try (Cursor c = cr.query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cols, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"fight.mp4"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Movies/JT", c.getString(1));
        }
    }

    @Test
    public void pruneBackupsKeepsTheNewestOfThePrefix() {
        Uri downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Rows are inserted out of order, alongside a name that does not share the backup prefix.
        for (String n : new String[]{"judo-sambo-backup-3.json", "judo-sambo-backup-1.json", "judo-sambo-backup-2.json", "notes.json"}) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, n);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/JT/"); // as a phone stores it
            cr.insert(downloads, cv);
        }
        // With keep 2 and no prefix given, only judo-sambo-backup-1.json is removed; backups 2 and
        // 3 stay, and notes.json is untouched.
        page.pruneBackups("JT", 2);
        assertEquals(List.of("judo-sambo-backup-2.json", "judo-sambo-backup-3.json", "notes.json"), names(downloads));
        // keep 0 with the prefix "notes" removes every file whose name starts with it.
        page.pruneBackups("JT", 0, "notes");
        assertEquals(List.of("judo-sambo-backup-2.json", "judo-sambo-backup-3.json"), names(downloads));
    }

    @Test
    public void printHtmlLoadsItOnTheOriginAndPrintsOnce() {
        String html = "<meta name=\"jt-page\" content=\"landscape\"><p>Сетка</p>";
        page.printHtml(html, "Сетка");
        // The HTML is loaded into the separate printView with ORIGIN as its base URL, not into the
        // main WebView.
        assertEquals(MainActivity.ORIGIN, shadowOf(a.printView).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(html, shadowOf(a.printView).getLastLoadDataWithBaseURL().data);
        shadowOf(a.printView).getWebViewClient().onPageFinished(a.printView, MainActivity.ORIGIN);
        // onPageFinished is fired twice, yet the single PrintManager log line shows only one job
        // was asked for.
        shadowOf(a.printView).getWebViewClient().onPageFinished(a.printView, MainActivity.ORIGIN);
        assertEquals(1, ShadowLog.getLogsForTag("PrintManager").size()); // no print service here: it says so once a job is asked
        // Losing the print view's renderer drops printView to null and leaves the activity
        // running.
        shadowOf(a.printView).getWebViewClient().onRenderProcessGone(a.printView, null);
        assertNull(a.printView);
        assertFalse(a.isFinishing());
    }

    @Test
    public void keepScreenSetsAndClearsTheFlag() {
        page.keepScreen(true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.keepScreen(false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void openUrlOpensOnlyWebMailAndPhoneLinks() {
        // The javascript: and file: URLs start nothing. The upper-case HTTPS scheme still opens,
        // so the scheme check ignores case. The shadow hands back the latest start first, which is
        // why mailto comes out before HTTPS.
        for (String url : new String[]{"javascript:alert(1)", "file:///data/x", "HTTPS://example.org/", "mailto:a@b.ru"}) page.openUrl(url);
        assertEquals("mailto:a@b.ru", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("HTTPS://example.org/", shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
