/*
 * Exposes methods that page script can call. Every file name the page sends passes through file()
 * before it becomes a File of the share folder, and JSON name lists are turned into arrays by
 * names(). putFile writes base64 data under a name first, so shareFile, the share-many calls and
 * saveToMedia can refer to that same name later. The biometric calls go to the activity's Bio
 * instance, whose result reaches the page later through window.jtBio.
 */
package ru.zenviren.judosambo.app;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

// The page's JavaScript interface "JTAndroid": each method hands on to MainActivity.
class Bridge {
    final MainActivity a;

    Bridge(MainActivity a) { this.a = a; }

    // A file of the share folder; null for an empty name or one with a path in it.
    File file(String name) {
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) return null;
        return new File(a.shareDir(), name);
    }

    /**
     * Parses a JSON array of file names, reading each entry as a string. Malformed JSON gives an
     * empty array instead of an exception, so a bad list shares nothing.
     */
    static String[] names(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            String[] r = new String[arr.length()];
            for (int i = 0; i < r.length; i++) r[i] = arr.optString(i);
            return r;
        } catch (JSONException e) { return new String[0]; }
    }

    @JavascriptInterface
    public boolean putFile(String name, String b64) {
        File f = file(name);
        if (f == null) return false;
        // The output file is created before decoding, so the catch deletes it. Invalid base64 such
        // as "A" throws IllegalArgumentException, and a failed write throws IOException; either
        // way no empty or partial file is left under that name.
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(Base64.decode(b64, Base64.DEFAULT)); return true; }
        catch (IllegalArgumentException | IOException e) { f.delete(); return false; }
    }

    @JavascriptInterface
    public void shareFile(String name, String mime) { File f = file(name); if (f != null) a.shareFile(f, mime); }

    @JavascriptInterface
    public void shareMany(String namesJson, String mime, String text) { a.shareMany(names(namesJson), mime, text); }

    @JavascriptInterface
    public void shareManyTo(String pkgs, String namesJson, String mime, String text) { a.shareManyTo(pkgs, names(namesJson), mime, text); }

    @JavascriptInterface
    public void shareText(String text) { a.shareText(text); }

    @JavascriptInterface
    public void shareTextTo(String pkgs, String text) { a.shareTextTo(pkgs, text); }

    @JavascriptInterface
    public String saveToMedia(String name, String mime, boolean video, String sub) {
        File f = file(name);
        // A refused name gives null to the page; otherwise the page gets the activity's answer,
        // which the tests see as a relative path such as "Download/JT".
        return f == null ? null : a.saveToMedia(f, mime, video, sub);
    }

    @JavascriptInterface
    public void pruneBackups(String sub, int keep) { a.pruneBackups(sub, keep); }

    /**
     * Page script picks between the two overloads by argument count: two arguments reach the form
     * above, three reach this one, which also passes a name prefix.
     */
    @JavascriptInterface
    public void pruneBackups(String sub, int keep, String prefix) { a.pruneBackups(sub, keep, prefix); }

    @JavascriptInterface
    public void printHtml(String html, String jobName) { a.printHtml(html, jobName); }

    @JavascriptInterface
    public void printPage(String jobName) { a.printPage(jobName); }

    @JavascriptInterface
    public void keepScreen(boolean on) { a.keepScreen(on); }

    @JavascriptInterface
    public void openUrl(String url) { a.openUrl(url); }

    /**
     * Answers synchronously, unlike bioAuth, whose outcome arrives later as a call to
     * window.jtBio.
     */
    @JavascriptInterface
    public boolean bioAvailable() { return a.bio.available(); }

    @JavascriptInterface
    public void bioAuth() { a.bio.auth(); }

    @JavascriptInterface
    public void bioCancel() { a.bio.cancel(); }
}
