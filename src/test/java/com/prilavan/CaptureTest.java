package com.prilavan;

import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CaptureTest extends AppTestBase {

    /** Without the native audio library (libFrequencyDomain) the capture ends at once with no sample. */
    @Test
    public void captureThroughTheWorkerEndsWithFinish() {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));

        ProjectHost host = AppGlobals.getInstance().getLogger();
        host.clearHistory();
        waitFor("the Finish toast", () -> "Finish".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the capture's end in the log", () -> LogTest.todaysLog(app).contains("TakeCorrelationSampleRecord terminated with nRc=40")
                && LogTest.todaysLog(app).contains("capture finished, rc 0, 0 bytes"));
    }
}
