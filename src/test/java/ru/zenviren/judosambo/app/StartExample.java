/*
 * Launches MainActivity from a launcher intent under Robolectric and acts as its WebView: it asks
 * the activity's WebViewClient to serve the last loaded URL, reports the page finished, then
 * prints the URL, status, MIME type and title.
 */
package ru.zenviren.judosambo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: the launcher starts MainActivity under Robolectric, and this plays the WebView's part.
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    static Intent launcher() { return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); }

    // A WebView's request for a Url, as the WebView hands it to AppClient.
    static WebResourceRequest request(String url) {
        // Only getUrl is answered; every other method returns null, so one with a primitive return
        // type would throw when unboxed.
        return (WebResourceRequest) Proxy.newProxyInstance(StartExample.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
            (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        String url = shadowOf(a.web).getLastLoadedUrl();
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // As in a real load, interception comes before onPageFinished.
        WebResourceResponse r = client.shouldInterceptRequest(a.web, request(url));
        client.onPageFinished(a.web, url);
        InputStream in = r.getData();
        String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("loaded: " + url);
        System.out.println("status: " + r.getStatusCode() + ", type: " + r.getMimeType());
        // Keeps the text between the title tags, so <title>A &amp; B</title> prints A & B; with no
        // title, the whole page prints.
        System.out.println("title: " + page.replaceAll("(?s).*<title>(.*)</title>.*", "$1").replace("&amp;", "&"));
    }
}
