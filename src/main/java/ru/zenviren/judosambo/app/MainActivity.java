/*
 * Hosts a single-page web app in a WebView loaded from a fixed https origin, and acts as its
 * native side. The page reaches this activity through a Bridge registered as "JTAndroid", and most
 * package-private methods here are entry points used from outside this class: file picking and
 * video capture, sharing, saving to MediaStore collections, printing, keeping the screen on and
 * opening links. Results go back to the page either through the WebView file-chooser ValueCallback
 * kept in fileCb, or as JavaScript strings that run only after pageFinished has set pageReady.
 * Share payloads that arrive before that are parked in pendingJs. A renderer crash of the main
 * view recreates the activity, or finishes it if the previous crash was less than 15 seconds
 * earlier.
 */
package ru.zenviren.judosambo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * ORIGIN is both the start-page base and the base URL of printed HTML, and onCameraRequest
     * compares a requesting page's host against HOST.
     */
    static final String HOST = "appassets.androidplatform.net";
    static final String ORIGIN = "https://" + HOST + "/";
    /**
     * Opaque ARGB colour applied to both the status bar and the navigation bar in onCreate.
     */
    static final int BAR = 0xFF16264D;
    /**
     * REQ_CAPTURE serves both as the activity request code and as the permission request code.
     */
    static final int REQ_FILE = 1, REQ_CAMERA = 2, REQ_CAPTURE = 3;
    /**
     * Static, so it survives recreate(): the new instance still sees when the previous renderer
     * crash happened, measured in elapsedRealtime milliseconds.
     */
    static long lastGone = 0;
    /**
     * MediaStore row created before the camera app is launched (Android Q and later).
     * onActivityResult keeps it or deletes it, depending on whether it received any bytes.
     */
    Uri captureUri;
    WebView web;
    WebView printView;
    Bio bio;
    /**
     * At most one pending chooser callback. Every path that ends a pick calls it exactly once,
     * with null on cancel or failure, and then clears it.
     */
    ValueCallback<Uri[]> fileCb;
    /**
     * A page camera request waiting for the outcome of the runtime CAMERA permission dialog.
     */
    PermissionRequest pendingPerm;
    /**
     * Set by pageFinished and cleared after a renderer crash. js() silently drops calls while this
     * is false, whereas the share paths queue their script in pendingJs.
     */
    boolean pageReady;
    /**
     * Holds only the latest deferred script: a second payload arriving before the page is ready
     * overwrites the first.
     */
    String pendingJs;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.setStatusBarColor(BAR);
        w.setNavigationBarColor(BAR);
        if (getPackageName().endsWith(".keygen")) w.addFlags(WindowManager.LayoutParams.FLAG_SECURE); // запрет скриншотов и превью в «недавних»
        // Runs on every creation, including recreate after a crash, so cached share files older
        // than a day are pruned at startup.
        cleanShareDir();

        // Constructing the WebView throws when the system WebView component is unavailable. The
        // activity then shows only a text message and returns with web and bio left null, which is
        // why the later lifecycle methods null-check them.
        try { web = new WebView(this); }
        catch (Throwable t) {
            TextView tv = new TextView(this);
            tv.setText("Judo & Sambo Tournament\n\nНе найден компонент «Android System WebView». Обновите его в Google Play (или RuStore) и откройте приложение снова.");
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(48, 48, 48, 48);
            tv.setTextSize(17);
            setContentView(tv);
            return;
        }
        web.setBackgroundColor(0xFFF1F3F8);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // The page cannot read local files or content URIs directly. Files reach it only through
        // the chooser callback or as base64 payloads built in handleIntent.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setTextZoom(100); // системный масштаб шрифта не применяем
        // Appends a marker to navigator.userAgent that the page can test to know it runs inside
        // this app.
        s.setUserAgentString(s.getUserAgentString() + " JTAndroid/1");

        web.setWebViewClient(new AppClient(this));
        web.setWebChromeClient(new AppChrome(this));
        bio = new Bio(this);
        web.addJavascriptInterface(new Bridge(this), "JTAndroid");

        setContentView(web);
        // pageReady stays false until pageFinished, so js() calls made before that are ignored.
        web.loadUrl(ORIGIN + "index.html");

        // The bundle is null only on a fresh start, so recreation (rotation or crash recovery)
        // does not replay the launch intent. handleIntent also replaces a consumed intent with a
        // plain one.
        if (b == null) handleIntent(getIntent()); // текст/файлы из «Поделиться» и «Открыть с помощью»
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history, and leaves the activity only when there is
        // none.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Shares received while the activity is already running go through the same path as the
        // launch intent.
        handleIntent(intent);
    }

    @Override
    protected void onStop() { // свернули — идущую биометрию отменяем
        if (bio != null && bio.fmActive) bio.cancel();
        // The page hook is guarded by &&, so a page that does not define it simply ignores the
        // call.
        js("window.__jtHidden&&window.__jtHidden()");
        super.onStop();
    }

    @Override
    protected void onStart() { super.onStart(); js("window.__jtShown&&window.__jtShown()"); }

    /**
     * Posted to the UI thread because evaluateJavascript must run there and callers may be on
     * other threads. Unlike share payloads, the code is dropped, not queued, when the page is not
     * ready.
     */
    void js(final String code) { // вызов JS на странице, если она уже загружена
        runOnUiThread(new Runnable() { public void run() {
            if (pageReady && web != null) web.evaluateJavascript(code, null);
        } });
    }

    @Override
    protected void onDestroy() {
        // The print view is destroyed first, and Throwable is caught because it may be mid-render
        // or already torn down after a crash.
        if (printView != null) { try { printView.destroy(); } catch (Throwable ignored) {} printView = null; }
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    // ---------- выбор файла ----------
    boolean openChooser(ValueCallback<Uri[]> cb, boolean multiple) { return openChooser(cb, multiple, false, false); }
    /**
     * Any still-pending callback is answered with null before being replaced. Returns true when cb
     * will later receive a value, and false when nothing was launched and fileCb was cleared. With
     * capture but no camera permission it returns true at once, and the result arrives via
     * onRequestPermissionsResult and then onActivityResult.
     */
    boolean openChooser(ValueCallback<Uri[]> cb, boolean multiple, boolean video, boolean capture) {
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        if (capture) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAPTURE); // съёмка требует runtime-допуск к камере
                return true; // колбэк пикера дёрнется из onRequestPermissionsResult
            }
            if (startCapture()) return true;
            fileCb = null; return false;
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // video limits the picker to video MIME types; otherwise any openable type may be chosen.
        i.setType(video ? "video/*" : "*/*");
        if (multiple) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(Intent.createChooser(i, null), REQ_FILE); return true; }
        catch (Exception e) { fileCb = null; return false; }
    }
    /**
     * On Android Q and later, pre-inserts a Movies row and passes it as EXTRA_OUTPUT with read and
     * write grants. On older versions, or if the insert fails, no output is given and the camera
     * app chooses where to store the clip and returns its URI in the result.
     */
    boolean startCapture() {
        Intent ci = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        captureUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // сразу пишем в Movies
            try {
                ContentValues cv = new ContentValues();
                // Locale.US keeps the digits ASCII whatever the device locale; the dashes in the
                // time part avoid colons in the file name.
                String stamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "Judo Sambo " + stamp + ".mp4");
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Judo & Sambo Tournament");
                captureUri = getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
                if (captureUri != null) { ci.putExtra(MediaStore.EXTRA_OUTPUT, captureUri); ci.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
            } catch (Exception ignored) { captureUri = null; }
        }
        // If no camera app can be started, the pre-created row is deleted so no empty entry
        // remains in Movies.
        try { startActivityForResult(ci, REQ_CAPTURE); return true; }
        catch (Exception e) { dropCapture(); return false; }
    }
    void dropCapture() {
        // Delete errors are ignored; captureUri is cleared either way, so the row is never reused.
        if (captureUri != null) { try { getContentResolver().delete(captureUri, null, null); } catch (Exception ignored) {} }
        captureUri = null;
    }
    /**
     * Returns the provider-reported byte size, or -1 when the query fails, returns no row or has a
     * null size. Callers treat any value that is not positive as empty.
     */
    long uriSize(Uri u) {
        Cursor c = null;
        try {
            c = getContentResolver().query(u, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {} finally { if (c != null) c.close(); }
        return -1;
    }
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_CAPTURE) {
            Uri u = null;
            if (res == RESULT_OK) {
                if (data != null) u = data.getData();
                // The pre-created row wins only if it actually received bytes. Example: a camera
                // app ignores EXTRA_OUTPUT and returns its own URI, so the row's size is 0; the
                // row is dropped and u stays the URI from data.
                if (captureUri != null && uriSize(captureUri) > 0) { u = captureUri; captureUri = null; }
                else dropCapture(); // заготовка осталась пустой — удаляем
            } else dropCapture();
            // The WebView callback expects a one-element array for a result, and null for cancel
            // or failure.
            if (fileCb != null) { fileCb.onReceiveValue(u == null ? null : new Uri[]{u}); fileCb = null; }
        } else if (req == REQ_FILE) {
            if (fileCb != null) {
                Uri[] uris = null;
                if (res == RESULT_OK && data != null) uris = parseUris(data);
                fileCb.onReceiveValue(uris);
                fileCb = null;
            }
        } else super.onActivityResult(req, res, data);
    }
    /**
     * ClipData is checked first because multi-select returns its items there; otherwise the single
     * data URI is used, or null if there is none. A clip item without a URI yields a null entry.
     */
    static Uri[] parseUris(Intent data) {
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] r = new Uri[clip.getItemCount()];
            for (int k = 0; k < r.length; k++) r[k] = clip.getItemAt(k).getUri();
            return r;
        }
        Uri u = data.getData();
        return u == null ? null : new Uri[]{u};
    }

    // ---------- камера страницы (только наш origin, только видео) ----------
    void onCameraRequest(PermissionRequest req) {
        // Only pages served from HOST may get the camera; requests from any other origin, or with
        // no origin, are denied.
        Uri origin = req.getOrigin();
        if (origin == null || !HOST.equals(origin.getHost())) { req.deny(); return; }
        boolean videoWanted = false;
        // Scans all requested resources. Even if audio is also requested, only video capture is
        // ever granted below.
        for (String r : req.getResources()) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) videoWanted = true;
        if (!videoWanted) { req.deny(); return; } // микрофон не выдаём
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            // Only one page request is kept: an older unanswered one is denied so it is not left
            // hanging.
            if (pendingPerm != null) pendingPerm.deny();
            pendingPerm = req;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == REQ_CAPTURE) {
            // The OR short-circuits, so startCapture runs only when permission was granted. An
            // empty results array, a denial or a failed launch all end the pending pick with null.
            if (!(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) || !startCapture()) {
                if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
            }
        } else if (code == REQ_CAMERA && pendingPerm != null) {
            // Same grant rule as the direct path: only video capture, and only after the user
            // allowed CAMERA.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                pendingPerm.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else pendingPerm.deny();
            pendingPerm = null;
        }
    }

    // ---------- внешние входы: «Поделиться ↗», «Открыть с помощью» ----------
    void pageFinished() { // отложенный вызов ждал готовности страницы
        // The queued script is cleared before it runs, so a repeated call does not evaluate it
        // twice.
        pageReady = true;
        if (pendingJs != null && web != null) { String js = pendingJs; pendingJs = null; web.evaluateJavascript(js, null); }
    }

    /**
     * Collects URIs from SEND, SEND_MULTIPLE and VIEW intents. A plain-text SEND goes straight to
     * the page; otherwise the files are read on a background thread, base64-encoded and passed in
     * a single jtOpenFiles call.
     */
    void handleIntent(Intent intent) {
        if (intent == null) return;
        String act = intent.getAction();
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            if (Intent.ACTION_SEND.equals(act)) {
                // Extras come from another app; any exception while unparcelling them drops the
                // whole intent.
                Parcelable s = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (s instanceof Uri) uris.add((Uri) s);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(act)) {
                ArrayList<?> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) for (Object o : list) if (o instanceof Uri) uris.add((Uri) o);
            } else if (Intent.ACTION_VIEW.equals(act) && intent.getData() != null) {
                uris.add(intent.getData());
            }
        } catch (Throwable ignored) { return; }
        // текстовый «Поделиться»
        if (uris.isEmpty() && Intent.ACTION_SEND.equals(act)) {
            CharSequence txt = null;
            try { txt = intent.getCharSequenceExtra(Intent.EXTRA_TEXT); } catch (Throwable ignored) {}
            // Accepts text from 1 to 199999 characters. Empty or longer text falls through to the
            // file filter, which finds no URIs and returns.
            if (txt != null && txt.length() > 0 && txt.length() < 200000) {
                setIntent(new Intent(this, MainActivity.class));
                // JSONObject.quote escapes the text as a JSON string literal, which is also a
                // valid JavaScript string literal.
                final String js = "window.jtSharedText&&window.jtSharedText(" + JSONObject.quote(txt.toString()) + ")";
                runOnUiThread(new Runnable() { public void run() {
                    if (pageReady && web != null) web.evaluateJavascript(js, null);
                    else pendingJs = js;
                } });
                return;
            }
        }
        // только content://, и не из собственного провайдера
        for (int i = uris.size() - 1; i >= 0; i--) {
            // The list is walked backwards so that remove(i) never shifts an entry that has not
            // been checked yet.
            Uri u = uris.get(i);
            if (u == null || !ContentResolver.SCHEME_CONTENT.equals(u.getScheme())) { uris.remove(i); continue; }
            // Drops URIs whose authority is the same package-plus-".files" authority that the
            // share methods build.
            if ((getPackageName() + ".files").equals(u.getHost())) uris.remove(i);
        }
        if (uris.isEmpty()) return;
        setIntent(new Intent(this, MainActivity.class)); // чтобы этот вход не обработался повторно
        // The thread captures uris, which is no longer modified once the thread starts.
        new Thread(new Runnable() { public void run() { // не на главном потоке: большие медиа читаются секунды
            StringBuilder sb = new StringBuilder("window.jtOpenFiles&&window.jtOpenFiles([");
            long total = 0; int n = 0;
            try {
                for (Uri u : uris) {
                    try {
                        InputStream is = getContentResolver().openInputStream(u);
                        // Each file is capped at 8 MiB: readAll returns null above that, and the
                        // file is skipped.
                        byte[] data = readAll(is, 8 * 1024 * 1024);
                        if (data == null) continue;
                        total += data.length;
                        // The total is checked before the file is appended, so the raw payload
                        // never exceeds 16 MiB (base64 adds about a third). Example: files of 7, 7
                        // and 5 MiB reach a total of 19 on the third, so only the first two are
                        // sent.
                        if (total > 16L * 1024 * 1024) break; // общий предел на один вызов
                        // n counts files actually appended, so the comma goes before every entry
                        // except the first.
                        if (n++ > 0) sb.append(',');
                        sb.append("{name:").append(JSONObject.quote(displayName(u))).append(",b64:\"").append(Base64.encodeToString(data, Base64.NO_WRAP)).append("\"}");
                    } catch (Throwable ignored) {}
                }
                // If no file could be read, the page is not called at all.
                if (n == 0) return;
                sb.append("])");
            } catch (Throwable t) { return; } // нехватка памяти и т.п. — ничего не отправляем
            final String js = sb.toString();
            runOnUiThread(new Runnable() { public void run() {
                // Same deferral rule as the text share: run now if the page is ready, otherwise
                // wait in pendingJs for pageFinished.
                if (pageReady && web != null) web.evaluateJavascript(js, null);
                else pendingJs = js;
            } });
        } }).start();
    }

    /**
     * Uses the provider's display name when it is non-empty, then the URI's last path segment,
     * then the literal "file".
     */
    String displayName(Uri u) {
        Cursor c = null;
        try {
            c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) { String n = c.getString(0); if (n != null && !n.isEmpty()) return n; }
        } catch (Exception ignored) {} finally { if (c != null) c.close(); }
        String last = u.getLastPathSegment();
        return last == null ? "file" : last;
    }

    /**
     * Returns null for a null stream or when more than limit bytes are read, so exactly limit
     * bytes are still accepted. Example: with an 8 MiB limit, a file of 8 MiB plus one byte gives
     * null. The stream is closed in every case.
     */
    static byte[] readAll(InputStream is, int limit) throws IOException {
        if (is == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int r;
            while ((r = is.read(buf)) > 0) { bos.write(buf, 0, r); if (bos.size() > limit) return null; }
            return bos.toByteArray();
        } finally { is.close(); }
    }

    // ---------- произвольный «Поделиться ↗» ----------
    File shareDir() { File d = new File(getCacheDir(), "share"); d.mkdirs(); return d; }
    /**
     * shareDir creates the directory if needed. listFiles returns null if it is still not a
     * directory. Example: a file modified 25 hours ago is deleted, one modified 23 hours ago
     * stays.
     */
    void cleanShareDir() { // файлы старше суток удаляем
        File[] fs = shareDir().listFiles();
        if (fs == null) return;
        long cut = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        for (File f : fs) if (f.lastModified() < cut) f.delete();
    }
    void shareFile(final File f, final String mime) {
        // The file name is URI-encoded into the path under the package's ".files" authority.
        final Uri u = Uri.parse("content://" + getPackageName() + ".files/" + Uri.encode(f.getName()));
        runOnUiThread(new Runnable() { public void run() {
            Intent si = new Intent(Intent.ACTION_SEND);
            si.setType(mime == null || mime.length() == 0 ? "application/octet-stream" : mime);
            si.putExtra(Intent.EXTRA_STREAM, u);
            si.putExtra(Intent.EXTRA_TITLE, f.getName());
            // The URI is also put in ClipData, because the read-grant flag applies to the intent's
            // data and ClipData URIs, not to extras.
            si.setClipData(ClipData.newRawUri(f.getName(), u));
            si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent ci = Intent.createChooser(si, f.getName());
            ci.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(ci); } catch (Exception ignored) {}
        } });
    }


    // ---------- «Поделиться ↗» нескольких файлов ----------
    void shareMany(final String[] names, final String mime, final String text) {
        final ArrayList<Uri> uris = new ArrayList<>();
        for (String n : names) {
            // Only bare names of existing regular files inside shareDir are shared; anything
            // containing '/' is skipped, and so is a missing file.
            if (n == null || n.length() == 0 || n.indexOf('/') >= 0) continue; // имена только свои, без путей наружу
            if (new File(shareDir(), n).isFile()) uris.add(Uri.parse("content://" + getPackageName() + ".files/" + Uri.encode(n)));
        }
        // If no name survived the checks, no share sheet is shown.
        if (uris.isEmpty()) return;
        runOnUiThread(new Runnable() { public void run() {
            // One file uses ACTION_SEND with a single stream extra; two or more use
            // ACTION_SEND_MULTIPLE with an array list.
            Intent si = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            si.setType(mime == null || mime.length() == 0 ? "image/*" : mime);
            if (uris.size() == 1) si.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else si.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            if (text != null && text.length() > 0) si.putExtra(Intent.EXTRA_TEXT, text); // подпись рядом с файлами
            // Every URI goes into ClipData so the read grant covers all files, not just the first.
            ClipData clip = ClipData.newRawUri("", uris.get(0));
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            si.setClipData(clip);
            si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent ci = Intent.createChooser(si, null);
            // The grant flag is set on the chooser as well, so it propagates to whichever app the
            // user picks.
            ci.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(ci); } catch (Exception ignored) {}
        } });
    }


    // ---------- «Поделиться» в заданное приложение ----------
    boolean startInPackage(Intent si, String pkgs) { // список пакетов через запятую — запускаем первый доступный
        // Tries each comma-separated package in order, trimming spaces and skipping empty entries.
        // The first whose startActivity does not throw wins; for example, "a.b, ,c.d" tries "a.b"
        // and then "c.d". Returns false when pkgs is null or none launch, and callers then fall
        // back to the system chooser.
        if (pkgs == null) return false;
        for (String p : pkgs.split(",")) {
            p = p.trim();
            if (p.length() == 0) continue;
            Intent i = new Intent(si);
            i.setPackage(p);
            try { startActivity(i); return true; } catch (Exception ignored) {}
        }
        return false;
    }
    void shareTextTo(final String pkgs, final String text) {
        runOnUiThread(new Runnable() { public void run() {
            Intent si = new Intent(Intent.ACTION_SEND);
            si.setType("text/plain");
            // A null text is sent as an empty string, so the target still receives a text extra.
            si.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
            if (!startInPackage(si, pkgs)) {
                try { startActivity(Intent.createChooser(si, null)); } catch (Exception ignored) {}
            }
        } });
    }
    void shareManyTo(final String pkgs, final String[] names, final String mime, final String text) {
        // Applies the same name validation as shareMany, so only existing files in shareDir can be
        // sent to a named package.
        final ArrayList<Uri> uris = new ArrayList<>();
        for (String n : names) {
            if (n == null || n.length() == 0 || n.indexOf('/') >= 0) continue;
            if (new File(shareDir(), n).isFile()) uris.add(Uri.parse("content://" + getPackageName() + ".files/" + Uri.encode(n)));
        }
        if (uris.isEmpty()) return;
        runOnUiThread(new Runnable() { public void run() {
            Intent si = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            si.setType(mime == null || mime.length() == 0 ? "image/*" : mime);
            if (uris.size() == 1) si.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else si.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            if (text != null && text.length() > 0) si.putExtra(Intent.EXTRA_TEXT, text);
            ClipData clip = ClipData.newRawUri("", uris.get(0));
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            si.setClipData(clip);
            si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The copy made in startInPackage keeps the ClipData and grant flag; the chooser
            // fallback adds the flag to its own intent too.
            if (!startInPackage(si, pkgs)) {
                Intent ci = Intent.createChooser(si, null);
                ci.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { startActivity(ci); } catch (Exception ignored) {}
            }
        } });
    }

    // текст через системный выбор приложения
    void shareText(final String text) {
        // Always shows the system chooser; there is no per-package attempt as in shareTextTo.
        runOnUiThread(new Runnable() { public void run() {
            Intent si = new Intent(Intent.ACTION_SEND);
            si.setType("text/plain");
            si.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
            try { startActivity(Intent.createChooser(si, null)); } catch (Exception ignored) {}
        } });
    }

    // ---------- экспорт сразу в Загрузки (видео — в Фильмы) ----------
    String saveToMedia(File src, String mime, boolean video, String sub) {
        // Before Android Q it returns null without touching src, the same result callers get for a
        // failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null; // до Android 10 не поддерживается
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        OutputStream os = null; InputStream is = null;
        try {
            // The relative path is built from the collection folder plus sub. Example: video false
            // and sub "Backups" gives "Download/Backups", which is also the return value on
            // success.
            String folder = (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS) + "/" + sub;
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime == null || mime.length() == 0 ? "application/octet-stream" : mime);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // IS_PENDING 1 keeps the entry hidden from other apps until the copy is finished and
            // the flag is cleared below.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                                        : MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
            if (uri == null) return null;
            os = resolver.openOutputStream(uri);
            is = new FileInputStream(src);
            byte[] buf = new byte[65536]; int r;
            while ((r = is.read(buf)) > 0) os.write(buf, 0, r);
            // Both streams are closed before the pending flag is cleared, so the entry becomes
            // visible only after the data is flushed.
            os.close(); os = null; is.close(); is = null;
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
            // src is deleted only after a full copy, so the operation behaves like a move. On any
            // failure the partial row is deleted and src is kept.
            src.delete();
            return folder;
        } catch (Exception e) {
            if (os != null) try { os.close(); os = null; } catch (Exception ig) {}
            if (uri != null) try { resolver.delete(uri, null, null); } catch (Exception ig) {}
            return null;
        } finally {
            if (os != null) try { os.close(); } catch (Exception ig) {}
            if (is != null) try { is.close(); } catch (Exception ig) {}
        }
    }

    /**
     * Uses the default backup-name prefix.
     */
    void pruneBackups(String sub, int keep) { pruneBackups(sub, keep, "judo-sambo-backup-"); }
    /**
     * Deletes all but the keep matching Download entries with the lowest names.
     */
    void pruneBackups(String sub, int keep, String prefix) { // оставляем keep последних по имени, остальные удаляем
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        Cursor c = null;
        try {
            ContentResolver resolver = getContentResolver();
            Uri coll = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // MediaStore stores RELATIVE_PATH with a trailing slash, hence the "/" after sub.
            // Names are sorted ascending, so the lowest names come first.
            c = resolver.query(coll, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
                new String[]{Environment.DIRECTORY_DOWNLOADS + "/" + sub + "/", prefix + "%"},
                MediaStore.MediaColumns.DISPLAY_NAME + " ASC");
            if (c == null) return;
            ArrayList<Long> ids = new ArrayList<>();
            while (c.moveToNext()) ids.add(c.getLong(0));
            // Example: 7 matches with keep 5 deletes indices 0 and 1; with keep 7 or more, nothing
            // is deleted.
            for (int i = 0; i < ids.size() - keep; i++) {
                try { resolver.delete(Uri.withAppendedPath(coll, String.valueOf(ids.get(i))), null, null); } catch (Exception ig) {}
            }
        } catch (Exception ig) {} finally { if (c != null) c.close(); }
    }

    // ---------- печать: отдельная страничка через системный диалог печати ----------
    void printHtml(final String html, final String jobName) {
        // Only this exact meta tag switches to landscape; any other spelling prints with default
        // attributes.
        final boolean land = html != null && html.contains("<meta name=\"jt-page\" content=\"landscape\">");
        runOnUiThread(new Runnable() { public void run() {
            // Only one print view exists at a time; the previous one is destroyed before the new
            // one replaces it.
            if (printView != null) { try { printView.destroy(); } catch (Throwable ignored) {} }
            final WebView pv = new WebView(MainActivity.this);
            // Kept in a field so renderGone and onDestroy can find and destroy it.
            printView = pv;
            pv.setWebViewClient(new WebViewClient() { // падение рендера обрабатываем, а не роняем приложение
                // onPageFinished can fire more than once; done makes sure only the first starts a
                // print job.
                boolean done;
                public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) { renderGone(v); return true; }
                public void onPageFinished(WebView v, String u) {
                    if (done) return; done = true;
                    doPrint(v, jobName, land);
                }
            });
            // Using ORIGIN as the base lets relative URLs in the HTML resolve against the app's
            // own origin.
            pv.loadDataWithBaseURL(ORIGIN, html, "text/html", "utf-8", null);
        } });
    }
    void printPage(final String jobName) { // печать текущей страницы приложения
        runOnUiThread(new Runnable() { public void run() {
            // Prints the live main view with default attributes and never forces landscape.
            if (web != null) doPrint(web, jobName, false);
        } });
    }
    void doPrint(WebView wv, String jobName, boolean land) {
        // An empty or null job name falls back to the fixed app title.
        if (jobName == null || jobName.length() == 0) jobName = "Judo & Sambo Tournament";
        try {
            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintAttributes.Builder b = new PrintAttributes.Builder();
            if (land) b.setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()); // альбомный A4 по запросу страницы
            // With land false, no media size is set and the print dialog's default is used.
            // Failures such as a missing print service are swallowed.
            pm.print(jobName, wv.createPrintDocumentAdapter(jobName), b.build());
        } catch (Exception ignored) {}
    }

    // ---------- экран не гаснет ----------
    void keepScreen(final boolean on) {
        runOnUiThread(new Runnable() { public void run() {
            // The flag belongs to this window, so it has effect only while the activity is on
            // screen.
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } });
    }

    // ---------- внешние ссылки: только http/https/mailto/tel, открывает платформа ----------
    void openUrl(final String raw) {
        runOnUiThread(new Runnable() { public void run() {
            // A null argument becomes an empty URI with no scheme, which openExternal rejects
            // silently.
            openExternal(Uri.parse(raw == null ? "" : raw));
        } });
    }

    boolean openExternal(final Uri u) {
        // The scheme is lower-cased before comparison, so "HTTPS:" is accepted as well. Anything
        // other than http, https, mailto and tel returns false.
        String s = u == null ? null : u.getScheme();
        if (s == null) return false;
        s = s.toLowerCase();
        if (!"http".equals(s) && !"https".equals(s) && !"mailto".equals(s) && !"tel".equals(s)) return false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            // The browsable category limits targets to activities that accept links; clearing the
            // selector makes the intent resolve only on its own action, data and category.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setSelector(null);
            startActivity(i);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Handles a crashed renderer. A dead print view is only discarded; for the main view, the view
     * is detached and destroyed and pageReady is reset, so js() does nothing until a new page
     * loads.
     */
    void renderGone(WebView v) {
        if (v == printView) {
            try { v.destroy(); } catch (Throwable ignored) {}
            printView = null;
        } else if (v == web) {
            try { ((ViewGroup) v.getParent()).removeView(v); } catch (Throwable ignored) {}
            try { v.destroy(); } catch (Throwable ignored) {}
            web = null; pageReady = false;
            long now = SystemClock.elapsedRealtime();
            // Example: a crash at 100000 ms with the previous one at 90000 gives a 10000 ms gap,
            // which is below 15000, so the activity finishes. A previous crash at 80000 gives
            // 20000, so the activity is recreated.
            boolean loop = now - lastGone < 15000; // повторное падение подряд — закрываемся, а не перезапускаемся
            lastGone = now;
            if (loop) finish();
            else recreate();
        }
    }
}
