/*
 * Routes the page's file-input and media-permission callbacks to the activity. A chooser whose
 * accept types include any "video/" entry goes to the capture-aware openChooser overload, and
 * every other chooser goes to the plain one. Each permission request is passed on unchanged.
 */
package ru.zenviren.judosambo.app;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// The page's <input type=file> and getUserMedia camera requests, handed to MainActivity.
class AppChrome extends WebChromeClient {
    final MainActivity a;

    AppChrome(MainActivity a) { this.a = a; }

    @Override
    public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        boolean multiple = p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        for (String t : p.getAcceptTypes()) if (t.startsWith("video/")) return a.openChooser(cb, multiple, true, p.isCaptureEnabled());
        return a.openChooser(cb, multiple);
    }

    @Override
    public void onPermissionRequest(PermissionRequest req) { a.onCameraRequest(req); }
}
