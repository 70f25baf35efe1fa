/*
 * Converts JSON server responses into model objects, with one static method per response kind that
 * reads the parsed root object and writes its output into a ResultHolder. Every method looks for
 * the root's "data" member; when it is absent the holder is left as it was and 0 is still
 * returned. Rows are read field by field, and absent or null optional fields get fixed defaults
 * such as -1, 0, false, "" or null, while an unreadable required field ends the call in the outer
 * catch. Lists are built locally and stored in the holder only at the end, so a failed list parse
 * leaves any earlier list in place. parseAssembly alone turns a bad row into a placeholder record
 * instead of failing.
 */
package app.api;

import app.leak.model.Leak;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.sample.GeoPoint;
import app.telemetry.DeviceInfo;
import app.telemetry.Envelope;
import app.telemetry.ProjectInfo;
import app.telemetry.SignalReading;
import app.api.telemetry.records.BasicRecord;
import app.api.telemetry.records.BitG5Record;
import app.api.telemetry.records.BitRecord;
import app.api.telemetry.records.LogRecord;
import app.api.telemetry.records.Record;

import java.util.ArrayList;
import java.util.List;

// Every parser returns 0 on success and 44 when the response could not be parsed.
public class ResponseParser {

    /**
     * Joins the optional parts as "street number, city", adding each separator just before the
     * part it precedes. With streetName "Main", streetNumber "5" and city "Town" the result is
     * "Main 5, Town". With only city set it is ", Town", and with all three null it is the empty
     * string.
     */
    public static int parseAddress(JsonObject parser, ResultHolder<String> result) {
        try {
            if (parser.has("data")) {
                JsonObject data = parser.getObject("data");
                StringBuilder addressBuilder = new StringBuilder();
                if (!data.isNull("streetName")) {
                    addressBuilder.append(data.getString("streetName"));
                }
                if (!data.isNull("streetNumber")) {
                    addressBuilder.append(" ");
                    addressBuilder.append(data.getString("streetNumber"));
                }
                if (!data.isNull("city")) {
                    addressBuilder.append(", ");
                    addressBuilder.append(data.getString("city"));
                }
                // The holder is written only after every read has succeeded, so a failing read
                // reaches the catch with the holder untouched.
                result.value = addressBuilder.toString();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Fills two holders from one response: userResult from "data.userData" and projectsResult from
     * "data.rows". Either part may be absent on its own, and then its holder is not touched.
     */
    public static int parseProjects(JsonObject parser,
                                          ResultHolder<List<Envelope>> projectsResult,
                                          ResultHolder<ProjectInfo> userResult) {
        try {
            if (parser.has("data")) {
                JsonObject data = parser.getObject("data");
                // first - information about project and user
                if (data.has("userData")) {
                    // "userName" and "canRemoveSensor" are required. A missing one throws to the
                    // catch and returns 44 before any row is read.
                    JsonObject userInfo = data.getObject("userData");
                    String userName = userInfo.getString("userName");
                    boolean canRemoveSensor = userInfo.getBoolean("canRemoveSensor");
                    // The remaining flags are optional and default to false when their key is
                    // absent.
                    boolean isAssemblyLineUser = userInfo.has("assemblyLineUser") ? userInfo.getBoolean("assemblyLineUser") : false;
                    boolean isAQS = userInfo.has("isAQS") ? userInfo.getBoolean("isAQS") : false;
                    boolean isDistributor = userInfo.has("isDistributor") ? userInfo.getBoolean("isDistributor") : false;
                    boolean installerBle = userInfo.has("installerBle") ? userInfo.getBoolean("installerBle") : false;
                    boolean technicianAdvanced = userInfo.has("technicianAdvanced") ? userInfo.getBoolean("technicianAdvanced") : false;
                    // Argument order differs from read order: technicianAdvanced is passed before
                    // isDistributor and installerBle. userResult is set here, before the rows are
                    // parsed, so a later row failure returns 44 with userResult already replaced.
                    userResult.value = new ProjectInfo(userName, canRemoveSensor, isAssemblyLineUser, isAQS, technicianAdvanced, isDistributor, installerBle);
                }
                // second - projects
                if (data.has("rows")) {
                    JsonArray rows = data.getArray("rows");
                    int rowCount = rows.size();
                    List<Envelope> projects = new ArrayList<>(rowCount);
                    for (int index = 0; index < rowCount; ++index) {
                        JsonObject row = rows.getObject(index);
                        String ID = row.getString("ID");
                        int customerID = row.getInt("CustomerID");
                        String name = row.getString("Name");
                        // The reference point falls back to (0, 0) unless both coordinates are
                        // non-null. A row with only one of them still gets (0, 0). GeoPoint
                        // receives longitude first, then latitude.
                        double longitude = 0, latitude = 0;
                        if (!row.isNull("RefPointLng") && !row.isNull("RefPointLat")) {
                            longitude = row.getDouble("RefPointLng");
                            latitude = row.getDouble("RefPointLat");
                        }
                        GeoPoint geoPoint = new GeoPoint(longitude, latitude);
                        Envelope project = new Envelope(ID, customerID, name, geoPoint);
                        projects.add(project);
                    }
                    // The list is assigned only after every row parsed. Any bad row returns 44 and
                    // leaves projectsResult unchanged, unlike parseAssembly.
                    projectsResult.value = projects;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Builds one BitRecord per row, tagged with the caller's sensorID rather than a value read
     * from the row. "Time" and the four check flags are required, so one row missing any of them
     * fails the whole call.
     */
    public static int parseBitResults(JsonObject parser, String sensorID, ResultHolder<List<Record>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<Record> logs = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    JsonObject current = jsonArray.getObject(i);
                    long timeStamp = current.getLong("Time");
                    boolean isNoiseSyncOk = current.getBoolean("IsNoiseSyncOk");
                    boolean isNoiseSampleOk = current.getBoolean("IsNoiseSampleOk");
                    boolean isIntensitySampleOk = current.getBoolean("IsIntensitySampleOk");
                    boolean isSampleSizeOk = current.getBoolean("IsSampleSizeOk");
                    // "isAwake" and "FileUrl" are optional and default to false and null.
                    boolean isAwake = current.has("isAwake") ? current.getBoolean("isAwake") : false;
                    // The overall result is true only when all four checks pass. For example,
                    // flags true, true, false, true give false.
                    boolean isBITok = isNoiseSyncOk && isNoiseSampleOk && isIntensitySampleOk && isSampleSizeOk;
                    String fileUrl = current.has("FileUrl") ? current.getString("FileUrl") : null;
                    Record record = new BitRecord(sensorID, isBITok, timeStamp,
                            isNoiseSyncOk, isNoiseSampleOk, isIntensitySampleOk, isSampleSizeOk, isAwake, fileUrl);
                    logs.add(record);
                }
                // Assigned after the loop, so a failing row leaves the holder's previous list in
                // place.
                result.value = logs;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Each row is either a log record (IsLog true) or a BIT sample record, with its details in the
     * row's nested "data" object. Rows are parsed inside their own try, so a malformed row becomes
     * a placeholder record instead of failing the call. When the method returns 0, the list has
     * one entry per input row, in input order.
     */
    public static int parseAssembly(String deviceId, JsonObject parser, ResultHolder<List<Record>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<Record> logs = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    // Fetched outside the inner try so the catch can still read the row. An error
                    // here goes to the outer catch and returns 44.
                    JsonObject current = jsonArray.getObject(i);
                    try {
                        long timeStamp = current.getLong("Time");
                        boolean isLog = current.getBoolean("IsLog");
                        // "IsOK" is the overall pass flag, and it is handed to whichever record
                        // kind is built.
                        boolean isBuildOK = current.getBoolean("IsOK");
                        JsonObject data = current.getObject("data");
                        Record record;
                        if (isLog) {
                            String simCard = data.getString("SimNumber");
                            String HardVersion = data.getString("HardVersion");
                            String FirmwareVersion = data.getString("FirmwareVersion");
                            String ModemAntennaStrength = data.getString("ModemAtennaSignalStrength");
                            // Sentinels for null values: -1 for voltage and the three recording
                            // times, 0 for coordinates. The SIM number, versions, signal strength
                            // and the four check flags are required, and an unreadable one sends
                            // the row to the placeholder path.
                            double voltage = data.isNull("BatteryVoltage") ? -1 : data.getDouble("BatteryVoltage");
                            double longitude = data.isNull("Lng") ? 0 : data.getDouble("Lng");
                            double latitude = data.isNull("Lat") ? 0 : data.getDouble("Lat");
                            // "EndRecordTime" also uses -1 when null. Callers must treat -1 as
                            // "not reported" rather than a real time.
                            long endRecord = data.isNull("EndRecordTime") ? -1 : data.getLong("EndRecordTime");
                            long mtuStreamingTime = data.isNull("RecordingTime1") ? -1 : data.getLong("RecordingTime1");
                            long nbiotStreamingTime = data.isNull("RecordingTime2") ? -1 : data.getLong("RecordingTime2");
                            long bleStreamingTime = data.isNull("RecordingTime3") ? -1 : data.getLong("RecordingTime3");
                            boolean isFTPOK = data.getBoolean("IsFtpOk");
                            boolean isModemClosedOk = data.getBoolean("IsModemClosedOk");
                            boolean isCsqOk = data.getBoolean("IsCsqOk");
                            boolean isBatteryOk = data.getBoolean("IsBatteryOk");
                            // This constructor takes latitude before longitude, the reverse of the
                            // read order. The log path ignores "isAwake" and "FileUrl".
                            record = new LogRecord(isBuildOK, timeStamp,
                                    simCard, voltage, endRecord,
                                    mtuStreamingTime, nbiotStreamingTime, bleStreamingTime,
                                    latitude, longitude,
                                    HardVersion, FirmwareVersion, ModemAntennaStrength,
                                    isCsqOk, isBatteryOk, isFTPOK, isModemClosedOk);
                        } else {
                            // On the sample path the four flags come from "data", while "IsOK"
                            // from the row supplies the overall result. This path does not AND the
                            // flags together as parseBitResults does.
                            boolean isNoiseSyncOk = data.getBoolean("IsNoiseSyncOk");
                            boolean isNoiseSampleOk = data.getBoolean("IsNoiseSampleOk");
                            boolean isIntensitySampleOk = data.getBoolean("IsIntensitySampleOk");
                            boolean isSampleSizeOk = data.getBoolean("IsSampleSizeOk");
                            // Unlike parseBitResults, "isAwake" is required here and is read
                            // from the row itself, not from its "data" object. A missing value
                            // sends the row to the placeholder path.
                            boolean isAwake = current.getBoolean("isAwake");
                            // Raw measurements are required on this path. parseBitResults reads
                            // only the flags and uses the shorter BitRecord constructor.
                            double noiseSync = data.getDouble("NoiseSync");
                            double noiseSample = data.getDouble("NoiseSample");
                            double intensitySample = data.getDouble("IntensitySample");
                            int sampleSize = data.getInt("SampleSize");
                            // "FileUrl" is optional and is taken from the row, not from "data".
                            String fileUrl = current.has("FileUrl") ? current.getString("FileUrl") : null;
                            record = new BitRecord(deviceId, isBuildOK, timeStamp,
                                    isNoiseSyncOk, isNoiseSampleOk, isIntensitySampleOk, isSampleSizeOk, isAwake,
                                    noiseSync, noiseSample, intensitySample, sampleSize, fileUrl);
                        }
                        logs.add(record);
                    } catch (Throwable ex) {
                        // The error is only printed; the row is still represented by a placeholder
                        // built below.
                        System.out.println(ex.getMessage());
                        // The placeholder timestamp is 0 when the row has no "Time". If "Time" or
                        // "IsLog" exists but cannot be read, the exception leaves this catch, and
                        // the outer catch returns 44 with no list stored.
                        long timeStamp = 0;
                        if (current.has("Time")) timeStamp = current.getLong("Time");
                        Record record;
                        if (current.has("IsLog")) {
                            // add corrupted log/sample
                            boolean isLog = current.getBoolean("IsLog");
                            // The placeholder keeps the row's kind and carries false as its pass
                            // flag. Rows without "IsLog" become a generic CORRUPT record.
                            record = isLog ? new LogRecord(false, timeStamp) : new BitRecord(deviceId, false, timeStamp);
                        } else {
                            record = new BasicRecord(Record.RecordType.CORRUPT, timeStamp);
                        }
                        logs.add(record);
                    }
                }
                // Stored only after the loop, so an exception escaping a row's catch leaves the
                // holder's earlier list in place.
                result.value = logs;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Maps each row onto a new Leak by assigning its public fields directly. ID, ABC,
     * DetectionDateTime, AlertState, AlertType, Intensity and IsManual are required. The code
     * fields fall back to -1 when null.
     */
    public static int parseAlerts(JsonObject parser, ResultHolder<List<Leak>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<Leak> alerts = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    Leak leak = new Leak();
                    JsonObject current = jsonArray.getObject(i);
                    leak.m_nLeakID = current.getInt("ID");
                    leak.m_nPriorityABC = current.getInt("ABC");
                    leak.m_nDetectionDate = current.getLong("DetectionDateTime");
                    // A null repair date is stored as 0, unlike the -1 used for the code fields
                    // below.
                    leak.m_nRepairDate = current.isNull("fixDate") ? 0 : current.getLong("fixDate");
                    // AlertState is read twice: once mapped to the state enum and once kept as
                    // decimal text, so 4 becomes "4".
                    leak.m_eState = Leak.LeakState.getStateForValue(current.getInt("AlertState"));
                    leak.m_tLeakStatus = String.valueOf(current.getInt("AlertState"));
                    leak.m_nType = current.getInt("AlertType");
                    // Corrected coordinates win. FixLongitude and FixLatitude are used when
                    // non-null, otherwise Longitude and Latitude, with each axis chosen
                    // separately. The plain key is required only when its Fix key is null.
                    leak.m_nLongitude = current.isNull("FixLongitude") ? current.getDouble("Longitude") : current.getDouble("FixLongitude");
                    leak.m_nLatitude = current.isNull("FixLatitude") ? current.getDouble("Latitude") : current.getDouble("FixLatitude");
                    // Narrowed to 16 bits, so values above 32767 wrap. For example, 70000 is
                    // stored as 4464.
                    leak.m_nIntensity = (short) current.getInt("Intensity");
                    // A null CoupleID becomes -1.
                    leak.m_nCoupleID = current.isNull("CoupleID") ? -1 : current.getInt("CoupleID");

                    // Address and comment stay null when missing, not "".
                    leak.m_tAddress = current.isNull("Address") ? null : current.getString("Address");
                    leak.m_tComment = current.isNull("Comment") ? null : current.getString("Comment");
                    leak.m_bIsManual = current.getBoolean("IsManual");

                    leak.m_nNature = current.isNull("EventNatureOfBreakCode") ? -1 : current.getInt("EventNatureOfBreakCode");
                    leak.m_nCause = current.isNull("EventCauseOfBreakCode") ? -1 : current.getInt("EventCauseOfBreakCode");
                    leak.m_nPipeMaterial = current.isNull("PipeMaterialCode") ? -1 : current.getInt("PipeMaterialCode");
                    // Diameter is a double, so its -1 default is stored as -1.0.
                    leak.m_nPipeDiameter = current.isNull("PipeDiameterInch") ? -1 : current.getDouble("PipeDiameterInch");
                    leak.m_nPipeCoating = current.isNull("PipeCoating") ? -1 : current.getInt("PipeCoating");
                    leak.m_nRepairType = current.isNull("RepairType") ? -1 : current.getInt("RepairType");

                    // Only codes 1, 2 and 3 set the letter A, B or C. Any other code leaves m_tABC
                    // as the new Leak had it.
                    switch(leak.m_nPriorityABC) {
                        case 1:
                            leak.m_tABC = "A";
                            break;
                        case 2:
                            leak.m_tABC = "B";
                            break;
                        case 3:
                            leak.m_tABC = "C";
                            break;
                    }

                    // debug
                    System.out.println("RepairDate: " + leak.m_nRepairDate);

                    alerts.add(leak);

                }
                // Assigned only after every row is read, so one bad alert leaves the holder
                // unchanged.
                result.value = alerts;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * BIT results come from a single numeric response code per row. Unlike parseBitResults,
     * "FileUrl" is required here.
     */
    public static int parseSensorBitResults(JsonObject parser, String sensorID, ResultHolder<List<Record>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<Record> bitRecords = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    JsonObject current = jsonArray.getObject(i);
                    // The timestamp key here is "TimeStamp", not "Time" as in the other BIT
                    // parsers.
                    long timeStamp = current.getLong("TimeStamp");
                    // The single code sets every flag.
                    int bitResponseValue = current.getInt("BITResponseValue");
                    String fileUrl = current.getString("FileUrl");
                    // Only code 0 counts as overall OK.
                    boolean isOK = (bitResponseValue == 0);
                    boolean isSwOk = false, isHwOk = false;
                    // Code 0 passes both checks, 1 keeps only the hardware flag, 2 only the
                    // software flag, and any other value clears both. For example, code 2 gives
                    // isOK false, isSwOk true and isHwOk false.
                    switch(bitResponseValue) {
                        case 0: {
                            isSwOk = true;
                            isHwOk = true;
                            break;
                        }
                        case 1: {
                            isHwOk = true;
                            break;
                        }
                        case 2: {
                            isSwOk = true;
                            break;
                        }
                    }
                    // isOK and its negation go in as two separate arguments, so exactly one of
                    // them is true for each record.
                    Record record = new BitG5Record(sensorID, timeStamp, isOK, !isOK, isSwOk, isHwOk, fileUrl);
                    bitRecords.add(record);
                }
                result.value = bitRecords;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Each row is handed whole to the DeviceInfo constructor, which does the field reading. An
     * exception from it for any row fails the whole call with 44.
     */
    public static int parseBitData(JsonObject parser, ResultHolder<List<DeviceInfo>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<DeviceInfo> sensors = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    JsonObject current = jsonArray.getObject(i);
                    sensors.add(new DeviceInfo(current));
                }
                result.value = sensors;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Every pipe field is required and has no default, so one missing or mistyped key fails the
     * whole call.
     */
    public static int parsePipes(JsonObject parser, ResultHolder<List<Pipe>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<Pipe> pipes = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    JsonObject current = jsonArray.getObject(i);
                    Pipe pipe = new Pipe();
                    pipe.m_nPipeID = current.getInt("PipeID");
                    pipe.m_nID1 = current.getInt("ID1");
                    pipe.m_nID2 = current.getInt("ID2");
                    // Endpoints are stored with X as longitude and Y as latitude, for point 1 and
                    // then point 2.
                    pipe.m_nX1 = current.getDouble("Longitude1");
                    pipe.m_nY1 = current.getDouble("Latitude1");
                    pipe.m_nX2 = current.getDouble("Longitude2");
                    pipe.m_nY2 = current.getDouble("Latitude2");
                    pipe.m_nDiameterInch = current.getDouble("DiameterInch");
                    pipe.m_nPreasureArea = current.getInt("PreasureArea");
                    // CreationDate is read as an int, not as a long like the timestamps elsewhere
                    // in this class.
                    pipe.m_nCreationDate = current.getInt("CreationDate");
                    pipe.m_nLengthM = current.getDouble("LengthM");
                    pipe.m_nMaterial = current.getInt("Material");
                    pipes.add(pipe);
                }
                result.value = pipes;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Coordinates, ID, State, PointID, Stolen, AvizarCode and Meaning are required for each row.
     * The other fields have defaults.
     */
    public static int parseSops(JsonObject parser, ResultHolder<List<SopPoint>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<SopPoint> sopPoints = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    JsonObject current = jsonArray.getObject(i);
                    double longitude, latitude;
                    longitude = current.getDouble("Longitude");
                    latitude = current.getDouble("Latitude");

                    // ObjectID uses -1 when null, the street address and comment use "", and
                    // AssetID stays null, so each field has its own empty marker.
                    int objectID = current.isNull("ObjectID") ? -1 : current.getInt("ObjectID");
                    int sopPointID = current.getInt("ID");
                    int sopPointState = current.getInt("State");
                    int pointID = current.getInt("PointID");
                    int sopPointStolen = current.getInt("Stolen");
                    int avizarCode = current.getInt("AvizarCode");

                    // The key here is "isUnderGround" with a capital G. Only the value 1 means
                    // underground, and null or any other number ends as false, so 2 gives false.
                    Boolean isUnderGround = current.isNull("isUnderGround") ? null : (current.getInt("isUnderGround") == 1);

                    boolean underGround = (isUnderGround != null) && isUnderGround;

                    String streetAddress = (current.isNull("StreetAddress") ? "" : current.getString("StreetAddress"));
                    String sopPointComment = (current.isNull("Comment") ? "" : current.getString("Comment"));

                    String avizarName = current.getString("Meaning");

                    String sapCode = current.isNull("AssetID") ? null : current.getString("AssetID");

                    // The arguments are passed in a different order from the reads, with objectID
                    // before avizarCode and the IDs after them.
                    SopPoint point = new SopPoint(longitude, latitude, streetAddress, objectID, avizarCode, sopPointID, sopPointState, pointID, sopPointComment, sopPointStolen, avizarName, sapCode);
                    // The underground flag is not among the constructor arguments used here, so it
                    // is set on the field afterwards.
                    point.m_bIsUnderGround = underGround;
                    sopPoints.add(point);
                }
                result.value = sopPoints;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Builds one Sensor per row, each holding a SopPoint built from the row's location, IDs and
     * address. id, PointID, SOPointID, Latitude and Longitude are required, and the other fields
     * default to -1, "" or false.
     */
    public static int parseSensors(JsonObject parser, ResultHolder<List<Sensor>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<Sensor> sensors = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    JsonObject current = jsonArray.getObject(i);

                    int sensorID = current.getInt("id");
                    int pointID = current.getInt("PointID");
                    int sopPointID = current.getInt("SOPointID");
                    current.getInt("DaysInactive");

                    double latitude, longitude;

                    latitude = current.getDouble("Latitude");
                    longitude = current.getDouble("Longitude");

                    // Missing times are stored as -1.
                    long lastActiveTime = current.isNull("LastActiveTime") ? -1 : current.getLong("LastActiveTime");
                    long lastCommunicationTime = current.isNull("LastCommunicationTime") ? -1 : current.getLong("LastCommunicationTime");
                    long deviceInstallDate = current.isNull("DeviceInstallationDate") ? -1 : current.getLong("DeviceInstallationDate");
                    long sensorInstallDate = current.isNull("SensorInstallationDate") ? -1 : current.getLong("SensorInstallationDate");

                    // Text fields use "" when null. For status, type and sync method, that "" is
                    // what the name lookups below receive.
                    String sampleTime1 = current.isNull("SampleTime1") ? "" : current.getString("SampleTime1");
                    String sampleTime2 = current.isNull("SampleTime2") ? "" : current.getString("SampleTime2");
                    String sampleTime3 = current.isNull("SampleTime3") ? "" : current.getString("SampleTime3");

                    String modemSN = current.isNull("DeviceID") ? "" : current.getString("DeviceID");
                    String streetAddress = current.isNull("StreetAddress") ? "" : current.getString("StreetAddress");

                    String sensorConfig = current.isNull("TemplateName") ? "" : current.getString("TemplateName");
                    String currentConfigVersion = current.isNull("CurrentConfigVersion") ? "" : current.getString("CurrentConfigVersion");

                    String sensorStatus = current.isNull("SensorStatus") ? "" : current.getString("SensorStatus");
                    String sensorType = current.isNull("SensorType") ? "" : current.getString("SensorType");
                    String nComSync = current.isNull("SyncMethod") ? "" : current.getString("SyncMethod");

                    // The key is "isUnderground" with a lowercase g, unlike parseSops. The
                    // three-state Boolean goes to the installation-type lookup, so null reaches it
                    // as null, while the SopPoint gets the collapsed false.
                    Boolean isUnderGround = current.isNull("isUnderground") ? null : (current.getInt("isUnderground") == 1);
                    boolean isUnderground = (isUnderGround != null) && isUnderGround;

                    // A null pressure flag is stored as false.
                    boolean pressurized = current.isNull("IsPressure") ? false : current.getBoolean("IsPressure");

                    Sensor.SensorStatus sensorGrouping = Sensor.SensorStatus.getStatusForName(sensorStatus);
                    Sensor.SensorType nSensorType = Sensor.SensorType.getTypeForName(sensorType);
                    Sensor.SyncType nSyncMethod = Sensor.SyncType.getSyncTypeForName(nComSync);

                    Sensor.InstallationType nInstallationType = Sensor.InstallationType.getInstallationType(isUnderGround);

                    // Point fields that this response does not supply are filled with fixed
                    // values: 0, "", false, true and null.
                    SopPoint sopPoint = new SopPoint(longitude, latitude, streetAddress, 0, 0, sopPointID, 0, pointID, "", 0, false, true, isUnderground, "", null);
                    // The three -1 arguments fill the positions after the sample times, for which
                    // this response carries no values.
                    Sensor sensor = new Sensor(sensorID, sopPointID, deviceInstallDate, sensorInstallDate,
                            sampleTime1, sampleTime2, sampleTime3, -1, -1, -1, lastActiveTime, lastCommunicationTime,
                            modemSN, currentConfigVersion, sensorConfig, sopPoint,
                            nSensorType, nInstallationType, nSyncMethod, sensorGrouping);
                    // The pressure flag is set on the field after construction rather than passed
                    // to the constructor.
                    sensor.m_bIsPressure = pressurized;

                    sensors.add(sensor);
                }
                result.value = sensors;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * "data" is a single object here, not an array, and it is handed whole to the SignalReading
     * constructor.
     */
    public static int parseStatusMessage(JsonObject parser, ResultHolder<SignalReading> result) {
        try {
            if (parser.has("data")) {
                JsonObject data = parser.getObject("data");
                result.value = new SignalReading(data);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }

    /**
     * Copies the string array under "data" in order. An element that cannot be read as a string
     * fails the whole call.
     */
    public static int parseTemplates(JsonObject parser, ResultHolder<List<String>> result) {
        try {
            if (parser.has("data")) {
                JsonArray jsonArray = parser.getArray("data");
                int size = jsonArray.size();
                List<String> allData = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    allData.add(jsonArray.getString(i));
                }
                result.value = allData;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 44;
        }
        return 0;
    }
}
