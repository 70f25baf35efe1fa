package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.api.InstallClient.ClientListener.ResultCode;
import app.api.telemetry.records.Record;
import app.asset.AssetType;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.location.Location2;
import app.sample.GeoPoint;
import app.telemetry.DeviceInfo;
import app.telemetry.Envelope;
import app.telemetry.ScheduleStatus;
import app.telemetry.SignalReading;
import aqs.AqsServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** InstallClient against the AQS server stand-in (stubs/aqs), started in-process on a free port. */
public class InstallClientTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private AqsServer server;
    private InstallClient client;
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        server = AqsServer.start(0);
        System.setProperty("aqs.baseUrl", server.baseUrl());
    }

    @After
    public void stopServer() {
        if (client != null) client.cleanup();
        server.stop();
        System.clearProperty("aqs.baseUrl");
    }

    @Test
    public void projectsAndLayersAroundThePositionWithAFilter() throws Exception {
        signIn("uInst01");
        assertEquals("P1 P2", keys(client.getProjects()));
        assertTrue(client.getProjectInfo().removeAllowed);

        openP1();
        client.updateSops(new Location2[0], new AssetType[] {AssetType.HYDRANT});
        pollUntil(() -> !sopIds().isEmpty() && client.getSensors() != null && !client.getSensors().isEmpty());

        // 102 is a valve (filtered out), 104 lies ~550 m away (outside the 300 m radius).
        assertEquals(set(101, 103), sopIds());
        Set<Integer> sensorIds = new HashSet<>();
        for (Sensor s : client.getSensors()) sensorIds.add(s.m_nID);
        assertEquals(set(201, 202, 203), sensorIds);
    }

    @Test
    public void addSopThenReadItBack() throws Exception {
        signIn("uInst01");
        openP1();
        assertEquals(0, client.addSop(new GeoPoint(34.8012, 32.1012), 1, 203, "Elm 3", "new valve"));
        Object[] r = await(RequestType.ADD_SOP);
        assertEquals(ResultCode.SUCCESS, r[1]);

        pollUntil(() -> find("Elm 3") != null);
        SopPoint sop = find("Elm 3");
        assertEquals("new valve", sop.m_tComment);
        assertEquals(1, server.items("sops", "P1").stream().filter(m -> "Elm 3".equals(m.get("StreetAddress"))).count());
    }

    @Test
    public void busyDeviceIsMovedByTheForcedInstall() throws Exception {
        signIn("uInst01");
        openP1();
        String device = "358000000000001"; // installed in sensor 202
        client.installDevice(203, 103, new GeoPoint(34.799, 32.1015), device, "swap", "Oak 2", "config/template_night_8h.config",
                Sensor.SensorType.HYDROPHONE, Sensor.SyncType.GPS, Sensor.InstallationType.OVER_GROUND, false);
        Object[] busy = await(RequestType.INSTALL_DEVICE);
        assertEquals(ResultCode.BUSY_DEVICE, busy[1]);
        JsonObject info = new JsonObject((String) busy[2]);
        assertEquals("P1", info.getString("projectID"));
        assertEquals(202, info.getInt("sensorID"));
        assertEquals(202L, server.sensorWithDevice(device).get("id"));

        assertEquals(0, client.retryLastInstall(info.getInt("sensorID")));
        Object[] forced = await(RequestType.INSTALL_DEVICE);
        assertEquals(ResultCode.SUCCESS, forced[1]);
        Map<String, Object> holder = server.sensorWithDevice(device);
        assertEquals(203L, holder.get("id"));
        assertEquals("Hydrophone", holder.get("SensorType"));
        for (Map<String, Object> s : server.items("sensors", "P1")) {
            if (s.get("id").equals(202L)) assertNull(s.get("DeviceID"));
        }
    }

    @Test
    public void unknownTokenIsRefused() throws Exception {
        start("stranger");
        client.poll();
        Object[] r = await(RequestType.PROJECTS);
        assertEquals(ResultCode.NOT_AUTHORIZED_ACTION, r[1]);
        assertTrue(client.getProjects().isEmpty());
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

    private void signIn(String uid) throws Exception {
        start(uid);
        pollUntil(() -> client.getProjects() != null && !client.getProjects().isEmpty());
    }

    private void openP1() {
        for (Envelope e : client.getProjects()) {
            if (e.key.equals("P1")) client.setProject(e);
        }
        assertNotNull(client.getProject());
        client.updateLocation(new GeoPoint(34.8, 32.1, 5f, System.currentTimeMillis()), false, true);
    }

    /** The next result for this request, skipping refusals while another action was pending. */
    private Object[] await(RequestType type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Object[] r = results.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("no result for " + type, r);
            if (r[0] == type && r[1] != ResultCode.ALREADY_IN_PROGRESS) return r;
        }
    }

    private void pollUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            client.poll();
            Thread.sleep(50);
        }
    }

    private Set<Integer> sopIds() {
        Set<Integer> ids = new HashSet<>();
        List<SopPoint> sops = client.getSops();
        if (sops != null) for (SopPoint s : sops) ids.add(s.m_nID);
        return ids;
    }

    private SopPoint find(String address) {
        List<SopPoint> sops = client.getSops();
        if (sops != null) for (SopPoint s : sops) if (address.equals(s.m_tStreetAddress)) return s;
        return null;
    }

    private static String keys(List<Envelope> projects) {
        List<String> keys = new ArrayList<>();
        for (Envelope e : projects) keys.add(e.key);
        return String.join(" ", keys);
    }

    private static Set<Integer> set(Integer... ids) {
        return new HashSet<>(java.util.Arrays.asList(ids));
    }
}
