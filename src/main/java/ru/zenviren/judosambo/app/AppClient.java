/*
 * Answers every request for MainActivity.HOST from the app's assets, guessing the mime type from
 * the file name and returning a 404 when the asset cannot be opened. Requests for other hosts
 * return null, so the WebView loads them itself. Navigations to other hosts are handed to
 * openExternal and cancelled. A finished page load is reported to the activity, and a lost
 * renderer is reported and marked as handled.
 */
package ru.zenviren.judosambo.app;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

// Serves ORIGIN from the app's assets; links to other hosts open outside the app.
class AppClient extends WebViewClient {
    final MainActivity a;

    AppClient(MainActivity a) { this.a = a; }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        if (!MainActivity.HOST.equals(u.getHost())) return null;
        // The leading slash is cut so the path is relative to the assets root, for example
        // "/index.html" becomes "index.html". Only the path is used, so any query string is
        // ignored.
        String path = u.getPath().replaceFirst("^/", "");
        // Any IOException from opening the asset, such as a missing "none.js", becomes an empty
        // 404 answer rather than null, so the WebView does not try to fetch the URL itself.
        try { return new WebResourceResponse(ShareProvider.mimeOf(path), null, 200, "OK", null, a.getAssets().open(path)); }
        catch (IOException e) { return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null); }
    }

    @Override
    public void onPageFinished(WebView v, String url) { a.pageFinished(); }

    @Override
    public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) { a.renderGone(v); return true; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // Returning false lets the WebView follow own-origin links itself; every other host is
        // opened outside and the navigation is cancelled.
        if (MainActivity.HOST.equals(req.getUrl().getHost())) return false;
        a.openExternal(req.getUrl());
        return true;
    }
}
