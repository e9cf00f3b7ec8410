/*
 * Exercises Bio through the page bridge using Robolectric's fingerprint shadow. The shadow's
 * hardware and enrolled-finger settings decide availability, and authenticationFails or
 * authenticationSucceeds fire the callback that auth registered. The script sent to the page is
 * read back as the last evaluated JavaScript, and fmActive shows whether a check is still running.
 */
package ru.zenviren.judosambo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class BioTest {
    /**
     * The controller is kept so a test can drive the lifecycle, as hidingTheAppCancelsTheCheck
     * does with pause and stop.
     */
    final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, StartExample.launcher()).setup();
    /**
     * ready fires onPageFinished before any check, as in MainActivityTest.
     */
    final MainActivity a = MainActivityTest.ready(c.get());
    final Bridge page = (Bridge) shadowOf(a.web).getJavascriptInterface("JTAndroid");
    final ShadowFingerprintManager sensor = Shadow.extract(a.getSystemService(Context.FINGERPRINT_SERVICE));

    /**
     * Builds the exact script Bio.tell evaluates, so assertions compare whole strings.
     */
    static String told(String result) { return "window.jtBio&&window.jtBio(\"" + result + "\")"; }

    @Test
    public void recognisedFingerEndsTheCheckAndUnrecognisedGoesOn() {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        assertTrue(page.bioAvailable());
        page.bioAuth();
        assertTrue(a.bio.fmActive);
        // An unrecognised finger reports "fail" but leaves the check running, so the next touch is
        // still heard.
        sensor.authenticationFails();
        assertEquals(told("fail"), MainActivityTest.lastJs(a));
        assertTrue(a.bio.fmActive);
        // A recognised finger reports "ok" and ends the check.
        sensor.authenticationSucceeds();
        assertEquals(told("ok"), MainActivityTest.lastJs(a));
        assertFalse(a.bio.fmActive);
    }

    @Test
    public void hidingTheAppCancelsTheCheck() {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        page.bioAuth();
        // The test expects stopping the activity to cancel the running check.
        c.pause().stop();
        assertFalse(a.bio.fmActive);
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds); // the sensor no longer listens
    }

    @Test
    public void withNoFingerTheCheckTellsError() {
        sensor.setIsHardwareDetected(true);
        // Hardware without an enrolled finger makes available() false, so auth answers "error" at
        // once without starting a check.
        assertFalse(page.bioAvailable());
        page.bioAuth();
        assertEquals(told("error"), MainActivityTest.lastJs(a));
        assertFalse(a.bio.fmActive);
    }
}
