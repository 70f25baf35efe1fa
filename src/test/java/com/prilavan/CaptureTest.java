package com.prilavan;

import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CaptureTest extends AppTestBase {

    /**
     * The native audio library (libFrequencyDomain) can't be had here: a native call throws out of
     * the capture, the client logs it, and the capture still ends with "Finish".
     */
    @Test
    public void captureThroughTheWorkerEndsWithFinish() {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));

        ProjectHost host = AppGlobals.getInstance().getLogger();
        host.startCapture();
        waitFor("the Finish toast", () -> "Finish".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the missing library in the log", () -> LogTest.todaysLog(app).contains("UnsatisfiedLinkError: 'int com.teltevo.VoiceUtils.SuperPowerAudioControl.StartStop"));
    }
}
