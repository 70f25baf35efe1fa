/*
 * Checks how InstallClient handles requests, using an AqsServer started for each test on a port
 * the system chooses, with its base URL passed to the client through the aqs.baseUrl system
 * property. start builds a client with fixed settings, a session whose key and id token come from
 * the given uid, and a listener that queues each request result as {request, result, data}. The
 * tests then call poll and read either the queue, through await, or the client's project list.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.api.InstallClient.ClientListener.ResultCode;
import app.api.telemetry.records.Record;
import app.sample.GeoPoint;
import app.telemetry.DeviceInfo;
import app.telemetry.Envelope;
import app.telemetry.ScheduleStatus;
import app.telemetry.SignalReading;
import aqs.AqsServer;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** InstallClient against the AQS server stand-in (stubs/aqs), started in-process on a free port. */
public class InstallClientTest {

    /**
     * Gives each test an empty data directory, which is removed after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private AqsServer server;
    private InstallClient client;
    /**
     * A blocking queue lets await wait, with a timeout, for the results the listener adds.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and the property is set before any test creates
        // its client.
        server = AqsServer.start(0);
        System.setProperty("aqs.baseUrl", server.baseUrl());
    }

    @After
    public void stopServer() {
        // client is null when a test fails before start, and it is cleaned up before the server
        // goes away.
        if (client != null) client.cleanup();
        server.stop();
        System.clearProperty("aqs.baseUrl");
    }

    @Test
    public void unknownTokenIsRefused() throws Exception {
        start("stranger");
        client.poll();
        Object[] r = await(RequestType.PROJECTS);
        // r[1] holds the ResultCode in the array layout that the listener builds.
        assertEquals(ResultCode.NOT_AUTHORIZED_ACTION, r[1]);
        assertTrue(client.getProjects().isEmpty());
    }

    @Test
    public void projectsRefusedWhileAnActionIsPendingAreFetchedOnALaterPoll() throws Exception {
        start("uInst01");
        // The scheduler request comes first, so the projects request meets a pending action; the
        // loop keeps polling every 100 ms for up to 10 s until a later poll brings the projects
        // in.
        client.fetchSchedulerConfig("000192168001010");
        client.poll();
        long end = System.currentTimeMillis() + 10000;
        while (client.getProjects().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            client.poll();
        }
        assertEquals(2, client.getProjects().size());
    }

    // ---- helpers ------------------------------------------------------------------------------

    private void start(final String uid) throws Exception {
        client = new InstallClient();
        InstallClient.ClientSettings settings = new InstallClient.ClientSettings() {
            public String getDataPath() { return dir.getRoot().getAbsolutePath(); }
            public int getAlertRadius() { return 300; }
            public int getPipeRadius() { return 300; }
            public String getVersion() { return "test"; }
            public String getLanguage() { return "en"; }
            public boolean isPipesEnabled() { return false; }
        };
        Session session = new Session() {
            public boolean isLoggedIn() { return true; }
            public String getUserKey() { return uid; }
            public void fetchIdToken(TokenCallback callback) { callback.onToken(uid + ".t"); }
        };
        InstallClient.ClientListener listener = new InstallClient.ClientListener() {
            public void onRequestResult(boolean success, boolean sessionError, ResultCode result, RequestType request, String data) {
                results.add(new Object[] {request, result, data});
            }
            public void onLog(String text) { }
            public void onAddress(String address) { }
            public void onBitResults(String serialNumber, List<Record> list) { }
            public void onBitData(String deviceId, List<DeviceInfo> list) { }
            public void onSensorFound(GeoPoint gp, Envelope project) { }
            public void onStatusLogs(String deviceID, SignalReading data) { }
            public void onSchedulerConfig(String deviceID, ScheduleStatus result) { }
        };
        assertEquals(0, client.init(null, session, listener, settings));
    }

    /** The next result for this request, skipping refusals while another action was pending. */
    private Object[] await(RequestType type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Math.max(1, …) keeps the timeout positive once the deadline has passed, so the last
            // poll waits 1 ms and returns null, which fails the assertion with the request's name.
            Object[] r = results.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("no result for " + type, r);
            // Enum constants compare by identity; results for other requests, and refusals with
            // ALREADY_IN_PROGRESS, are dropped while waiting.
            if (r[0] == type && r[1] != ResultCode.ALREADY_IN_PROGRESS) return r;
        }
    }
}
