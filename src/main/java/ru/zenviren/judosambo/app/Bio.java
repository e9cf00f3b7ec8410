package ru.zenviren.judosambo.app;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

// Fingerprint check for the page; the result reaches window.jtBio as "ok", "fail" or "error".
class Bio {
    final MainActivity a;
    CancellationSignal signal;
    boolean fmActive;

    Bio(MainActivity a) { this.a = a; }

    FingerprintManager fm() { return (FingerprintManager) a.getSystemService(Context.FINGERPRINT_SERVICE); }

    boolean available() {
        FingerprintManager fm = fm();
        return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    void auth() {
        cancel();
        if (!available()) { tell("error"); return; }
        final CancellationSignal s = new CancellationSignal();
        signal = s;
        fmActive = true;
        fm().authenticate(null, s, 0, new FingerprintManager.AuthenticationCallback() {
            // A check cancelled here (or replaced by a newer one) tells the page nothing more.
            @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult r) { if (s == signal) { cancel(); tell("ok"); } }
            @Override public void onAuthenticationFailed() { if (s == signal) tell("fail"); } // палец не тот — ждём следующий
            @Override public void onAuthenticationError(int code, CharSequence msg) { if (s == signal) { cancel(); tell("error"); } }
        }, null);
    }

    void cancel() {
        CancellationSignal s = signal;
        signal = null;
        fmActive = false;
        if (s != null) s.cancel();
    }

    void tell(String result) { a.js("window.jtBio&&window.jtBio(\"" + result + "\")"); }
}
