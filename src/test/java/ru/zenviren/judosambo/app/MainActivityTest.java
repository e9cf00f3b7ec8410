/*
 * Tests the activity's own behaviour and provides helpers the other test classes reuse. start
 * builds a set-up activity, client and ready reach its WebViewClient and fire page-finished, and
 * lastJs and awaitJs read back the script sent to the page. shared writes straight into
 * cache/share. The tests cover asset serving, shared and opened content reaching the page, back
 * navigation, lifecycle notices, outside links, renderer crashes and cleanup of old share files.
 */
package ru.zenviren.judosambo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the launcher is expected to load and that ready reports as finished.
     */
    static final String PAGE = MainActivity.ORIGIN + "index.html";

    /**
     * setup runs the activity through create, start and resume before it is returned.
     */
    static MainActivity start(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

    static WebViewClient client(MainActivity a) { return shadowOf(a.web).getWebViewClient(); }

    /**
     * Simulates the page finishing its load, which the shared-text test shows must happen before
     * queued scripts are delivered.
     */
    static MainActivity ready(MainActivity a) { client(a).onPageFinished(a.web, PAGE); return a; }

    static String lastJs(MainActivity a) { return shadowOf(a.web).getLastEvaluatedJavascript(); }

    // The files are read on a thread of their own; its answer reaches the page through the main looper.
    static String awaitJs(MainActivity a) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, running pending main-looper
        // tasks between tries; it returns null if no script ever arrived.
        for (int i = 0; i < 500 && lastJs(a) == null; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        return lastJs(a);
    }

    /**
     * Writes into the same cache/share folder that ShareProvider serves, creating it first if
     * needed.
     */
    static File shared(String name, byte[] data) throws Exception {
        File d = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share");
        d.mkdirs();
        return Files.write(new File(d, name).toPath(), data).toFile();
    }

    @Test
    public void launcherLoadsThePageServedFromAssets() throws Exception {
        MainActivity a = start(StartExample.launcher());
        assertEquals(PAGE, shadowOf(a.web).getLastLoadedUrl());
        WebResourceResponse r = client(a).shouldInterceptRequest(a.web, StartExample.request(PAGE));
        assertEquals("text/html", r.getMimeType());
        assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("<title>Judo &amp; Sambo Tournament</title>"));
        // An unknown asset on the app's host gets a 404 response rather than null.
        assertEquals(404, client(a).shouldInterceptRequest(a.web, StartExample.request(MainActivity.ORIGIN + "none.js")).getStatusCode());
        // A request for another host gets null, leaving the WebView to load it itself.
        assertNull(client(a).shouldInterceptRequest(a.web, StartExample.request("https://example.org/index.html")));
    }

    @Test
    public void sharedTextWaitsForThePageThenReachesIt() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Иванов \"А\"");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, send).setup();
        MainActivity a = c.get();
        // Before the page has finished loading, the shared text is held back.
        assertNull(lastJs(a));
        ready(a);
        // Quotes inside the shared text are backslash-escaped within the JavaScript string
        // literal.
        assertEquals("window.jtSharedText&&window.jtSharedText(\"Иванов \\\"А\\\"\")", lastJs(a));
        // A second share arriving through newIntent at a ready page is delivered at once.
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "second"));
        assertEquals("window.jtSharedText&&window.jtSharedText(\"second\")", lastJs(a));
        // Empty shared text sends nothing, even after the page is ready.
        assertNull(lastJs(ready(start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "")))));
    }

    @Test
    public void sharedAndOpenedFilesReachThePage() throws Exception {
        // Registers a second ShareProvider under a foreign authority, serving the same cache/share
        // folder.
        Robolectric.setupContentProvider(ShareProvider.class, "com.other.files");
        shared("a.txt", "hello".getBytes());
        // big.bin is one byte over 8 MiB (8 * 1024 * 1024 + 1 = 8388609 bytes).
        shared("big.bin", new byte[8 * 1024 * 1024 + 1]);
        Uri a = Uri.parse("content://com.other.files/a.txt");
        String expected = "window.jtOpenFiles&&window.jtOpenFiles([{name:\"a.txt\",b64:\"" + Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP) + "\"}])";

        ArrayList<Uri> many = new ArrayList<>(Arrays.asList(Uri.fromFile(shared("b.txt", "hello".getBytes())),
            Uri.parse("content://ru.zenviren.judosambo.app.files/a.txt"), Uri.parse("content://com.other.files/big.bin"), a));
        Intent[] ins = {new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, a),
            new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many),
            new Intent(Intent.ACTION_VIEW, a)};
        // Each intent gets a fresh ready activity, and the action is the assertion message, so a
        // failure names the kind of intent.
        for (Intent in : ins) assertEquals(in.getAction(), expected, awaitJs(ready(start(in))));
    }

    @Test
    public void backGoesThroughHistoryThenCloses() {
        MainActivity a = start(StartExample.launcher());
        // While the WebView has history, back steps through it and leaves the activity open.
        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void stopAndStartTellThePage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, StartExample.launcher()).setup();
        ready(c.get());
        // Pausing and stopping tells the page __jtHidden, and starting again tells it __jtShown.
        c.pause().stop();
        assertEquals("window.__jtHidden&&window.__jtHidden()", lastJs(c.get()));
        c.start();
        assertEquals("window.__jtShown&&window.__jtShown()", lastJs(c.get()));
    }

    @Test
    public void outsideLinksOpenOutsideAndOwnLinksStay() {
        MainActivity a = start(StartExample.launcher());
        assertFalse(client(a).shouldOverrideUrlLoading(a.web, StartExample.request(MainActivity.ORIGIN + "b.html")));
        assertTrue(client(a).shouldOverrideUrlLoading(a.web, StartExample.request("https://example.org/x")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/x", i.getDataString());
    }

    @Test
    public void rendererCrashRebuildsThenASecondOneCloses() {
        // lastGone is static and outlives single activities, so it is reset to 0 and the main
        // looper clock is moved on 20 seconds before this test's first crash.
        MainActivity.lastGone = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, StartExample.launcher()).setup();
        MainActivity first = c.get();
        client(first).onRenderProcessGone(first.web, null);
        // Idling runs the queued recreation, after which the same controller holds a new activity
        // with its own WebView.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isFinishing());
        MainActivity second = c.get();
        assertNotSame(first, second);
        assertNotNull(second.web);
        // A second crash soon after the first finishes the activity instead of rebuilding it.
        client(second).onRenderProcessGone(second.web, null);
        assertTrue(second.isFinishing());
    }

    @Test
    public void startDeletesShareFilesOverADayOld() throws Exception {
        File old = shared("old.txt", new byte[1]), fresh = shared("fresh.txt", new byte[1]);
        // old is dated two days back, fresh keeps its new time, and starting the activity removes
        // only old.
        old.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        start(StartExample.launcher());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
