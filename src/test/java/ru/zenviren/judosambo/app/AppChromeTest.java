/*
 * Drives the activity's WebChromeClient directly under Robolectric and checks what reaches the
 * page's callback: picked files, null on cancel or refusal, and video captured into a MediaStore
 * entry. Each test instance starts a fresh launched activity. answers collects every value handed
 * to cb in order, so an index names the nth answer. Permission tests use the Request stub to
 * record grant or deny, and they grant the camera through the application shadow when the
 * permission must already be held.
 */
package ru.zenviren.judosambo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppChromeTest {
    /**
     * Field initialisers run for each test instance, so every test gets its own activity and its
     * own answers list.
     */
    final MainActivity a = MainActivityTest.start(StartExample.launcher());
    final WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
    final List<Uri[]> answers = new ArrayList<>();
    /**
     * Every answer is recorded, null included, so a cancelled pick shows up as a null entry.
     */
    final ValueCallback<Uri[]> cb = answers::add;

    /**
     * A FileChooserParams stub: AppChrome reads only the mode, the accept types and the capture
     * flag, so the other getters return null.
     */
    static WebChromeClient.FileChooserParams params(int mode, boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    // A page's request; its answer is kept in granted, or null when denied.
    static class Request extends PermissionRequest {
        /**
         * granted keeps the array passed to grant, and denied turns true on deny, so one stub
         * shows either outcome.
         */
        final Uri origin; final String[] resources; String[] granted; boolean denied;
        Request(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pickedFilesReachThePageAndCancelGivesNull() {
        Uri one = Uri.parse("content://docs/1"), two = Uri.parse("content://docs/2");
        // The expected started intent is a chooser whose wrapped intent is ACTION_GET_CONTENT.
        assertTrue(chrome.onShowFileChooser(a.web, cb, params(WebChromeClient.FileChooserParams.MODE_OPEN, false, "image/*")));
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A RESULT_OK carrying a single data Uri reaches the page as a one-element array.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(one));

        // The empty accept type does not start with "video/", so the plain picker is used, and
        // MODE_OPEN_MULTIPLE sets EXTRA_ALLOW_MULTIPLE in the wrapped intent.
        chrome.onShowFileChooser(a.web, cb, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, ""));
        picker = shadowOf(a).getNextStartedActivity();
        assertTrue(((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Multiple picks come back as ClipData items, and the page receives them in clip order,
        // [one, two].
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, data);

        // Two choosers open with no result between them. The second makes the activity answer the
        // first with null, and the cancelled result for the second gives another null, making four
        // answers in all.
        chrome.onShowFileChooser(a.web, cb, params(WebChromeClient.FileChooserParams.MODE_OPEN, false, ""));
        chrome.onShowFileChooser(a.web, cb, params(WebChromeClient.FileChooserParams.MODE_OPEN, false, ""));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertEquals(4, answers.size());
        assertArrayEquals(new Uri[]{one}, answers.get(0));
        assertArrayEquals(new Uri[]{one, two}, answers.get(1));
        assertNull(answers.get(2)); // the second request answers the first
        assertNull(answers.get(3));
    }

    @Test
    public void videoCaptureWritesIntoMoviesAndDropsAnEmptyEntry() throws Exception {
        // The camera is granted first so capture starts at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ContentResolver cr = a.getContentResolver();
        WebChromeClient.FileChooserParams video = params(WebChromeClient.FileChooserParams.MODE_OPEN, true, "video/*");

        assertTrue(chrome.onShowFileChooser(a.web, cb, video));
        Intent cam = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cam.getAction());
        // The MediaStore entry exists before the camera app runs, and its relative path places it
        // under Movies.
        Uri entry = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor c = cr.query(entry, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Movies/Judo & Sambo Tournament", c.getString(0));
        }
        // Three bytes stand in for a recording written to the pre-created entry.
        try (OutputStream os = cr.openOutputStream(entry)) { os.write(new byte[]{1, 2, 3}); }
        ContentValues size = new ContentValues(); // a phone's MediaStore notes the size when the camera app closes the file
        size.put(MediaStore.MediaColumns.SIZE, 3);
        cr.update(entry, size, null, null);
        // With null data, the page is answered with the pre-created entry itself.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{entry}, answers.get(0));

        chrome.onShowFileChooser(a.web, cb, video);
        cam = shadowOf(a).getNextStartedActivity();
        // In the second round the camera returns its own Uri in data. That Uri is passed on, and
        // the unused pre-created entry, never written, no longer exists, so the query finds zero
        // rows.
        Uri empty = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT), own = Uri.parse("content://camera/9");
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent().setData(own));
        assertArrayEquals(new Uri[]{own}, answers.get(1));
        try (Cursor c = cr.query(empty, null, null, null, null)) { assertEquals(0, c.getCount()); }
    }

    @Test
    public void captureWithoutCameraAsksAndARefusalGivesNull() {
        // Without the camera permission, capture asks for it under REQ_CAPTURE instead of starting
        // the camera.
        assertTrue(chrome.onShowFileChooser(a.web, cb, params(WebChromeClient.FileChooserParams.MODE_OPEN, true, "video/mp4")));
        assertEquals(MainActivity.REQ_CAPTURE, shadowOf(a).getLastRequestedPermission().requestCode);
        // A denial answers the waiting callback exactly once, with null.
        a.onRequestPermissionsResult(MainActivity.REQ_CAPTURE, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void pageCameraOnlyForOwnOriginAndOnlyVideo() {
        // Before the permission is held, an own-origin video request waits while the activity asks
        // under REQ_CAMERA. Granting the permission then grants the request only the video
        // resource.
        Request waiting = new Request(MainActivity.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(waiting);
        assertEquals(MainActivity.REQ_CAMERA, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(MainActivity.REQ_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, waiting.granted);
        Request first = new Request(MainActivity.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(first);
        // The second request arrives while first is still waiting.
        chrome.onPermissionRequest(new Request(MainActivity.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertTrue(first.denied); // only one request waits for the permission

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission held: a request for audio and video gets only video granted, another
        // origin is denied, and audio alone is denied.
        Request both = new Request(MainActivity.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request other = new Request("https://example.org/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request audio = new Request(MainActivity.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        for (Request r : new Request[]{both, other, audio}) chrome.onPermissionRequest(r);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);
        assertTrue(other.denied);
        assertTrue(audio.denied);
    }
}
