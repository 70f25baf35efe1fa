/*
 * Holds one sensor's identity, install and activity times, sample time settings and classification
 * as a serializable record of public fields, with its site kept as a SopPoint. Fields start at
 * fixed defaults, -1 for numbers and null for strings, until a constructor or caller sets them.
 * Each nested enum converts between its constants and a stored string or integer. Every lookup
 * falls back to a fixed constant instead of returning null, so callers never receive a missing
 * enum. Only the constructor that takes a SopPoint also derives the sensor generation from the
 * device ID.
 */
package app.leak.model;

import java.io.Serializable;

public class Sensor implements Serializable {
    /**
     * -1 marks an ID that was never assigned; every constructor except the no-argument one
     * overwrites it.
     */
    public int m_nID = -1;

    public int m_nDaysInactive = -1;

    public long m_nDeviceInstallationDateInMillis;
    public long m_nSensorInstallationDateInMillis;

    public String m_nSampleTime1 = null;
    public String m_nSampleTime2 = null;
    public String m_nSampleTime3 = null;

    /**
     * Start dates use -1 as the unset marker, while their matching sample time strings use null.
     */
    public long m_nSampleTime1StartDate = -1L;
    public long m_nSampleTime2StartDate = -1L;
    public long m_nSampleTime3StartDate = -1L;

    public long m_nLastActiveTime = -1L;
    public long m_nLastCommunicationTime = -1L;

    public boolean m_bIsPressure = false;

    public String m_tDeviceID = null;
    public String m_tTemplateFileName = null;
    public String m_tCurrentConfigVersion = null;

    public SopPoint m_cSOP = null;

    /**
     * These defaults remain when the no-argument or two-argument constructor is used.
     */
    public SensorType m_eType = SensorType.ACCELEROMETER;
    public InstallationType m_eInstallationType = InstallationType.OVER_GROUND;
    public SyncType m_eSyncType = SyncType.GPS;
    public SensorStatus m_eStatus = SensorStatus.INACTIVE;
    /**
     * Only the constructor taking a SopPoint changes this, setting G5 when the device ID starts
     * with "000".
     */
    public SensorGeneration m_eGeneration = SensorGeneration.G4;

    public Sensor() {}

    public Sensor(int nID,
                  SopPoint sop) {
        m_nID = nID;
        m_cSOP = sop;
    }

    /**
     * Builds the SopPoint itself from the trailing site arguments and passes a null asset ID. It
     * leaves m_eGeneration at G4 whatever the device ID is.
     */
    public Sensor(int id, int daysInactive, long deviceInstallationDateInMillis,
                  long sensorInstallationDateInMillis, String sampleTime1, String sampleTime2, String sampleTime3,
                  long sampleTime1StartDate, long sampleTime2StartDate, long sampleTime3StartDate, long lastActiveTime,
                  long lastCommunicationTime, String deviceID, String currentConfigVersion, String templateFileName,
                  SensorType eType, InstallationType eInstallationType, SyncType eSyncType, SensorStatus status,
                  double nLongitude, double nLatitude, String streetAddress, int objectID, int SOPtype, int SOPid,
                  int nStateValue, int PointID, String Comment, int Stolen, boolean bIsCorporationResponsibility, boolean bIsSOP,
                  boolean bIsUnderGround, String avizarName) {
        m_nID = id;
        m_nDaysInactive = daysInactive;
        m_nDeviceInstallationDateInMillis = deviceInstallationDateInMillis;
        m_nSensorInstallationDateInMillis = sensorInstallationDateInMillis;
        m_nSampleTime1 = sampleTime1;
        m_nSampleTime2 = sampleTime2;
        m_nSampleTime3 = sampleTime3;
        m_nSampleTime1StartDate = sampleTime1StartDate;
        m_nSampleTime2StartDate = sampleTime2StartDate;
        m_nSampleTime3StartDate = sampleTime3StartDate;

        m_nLastActiveTime = lastActiveTime;
        m_nLastCommunicationTime = lastCommunicationTime;

        m_tDeviceID = deviceID;
        m_tCurrentConfigVersion = currentConfigVersion;
        m_tTemplateFileName = templateFileName;
        m_eType = eType;
        m_eInstallationType = eInstallationType;
        m_eSyncType = eSyncType;
        m_eStatus = status;

         // The SopPoint constructor derives the point's state enum from nStateValue, so the
         // integer and enum fields of the site stay consistent.
         m_cSOP = new SopPoint(nLongitude, nLatitude, streetAddress, objectID, SOPtype, SOPid, nStateValue, PointID, Comment,
                Stolen, bIsCorporationResponsibility, bIsSOP, bIsUnderGround, avizarName, null);
    }

    public Sensor(int id, int daysInactive, long deviceInstallationDateInMillis,
                  long sensorInstallationDateInMillis, String sampleTime1, String sampleTime2, String sampleTime3,
                  long sampleTime1StartDate, long sampleTime2StartDate, long sampleTime3StartDate, long lastActiveTime,
                  long lastCommunicationTime, String deviceID, String currentConfigVersion, String templateFileName,
                  SopPoint point,SensorType eType, InstallationType eInstallationType, SyncType eSyncType, SensorStatus status) {
        // Chaining to the two-argument constructor sets the ID and stores the given SopPoint
        // object itself as the site.
        this(id, point);
        m_nDaysInactive = daysInactive;
        m_nDeviceInstallationDateInMillis = deviceInstallationDateInMillis;
        m_nSensorInstallationDateInMillis = sensorInstallationDateInMillis;
        m_nSampleTime1 = sampleTime1;
        m_nSampleTime2 = sampleTime2;
        m_nSampleTime3 = sampleTime3;
        m_nSampleTime1StartDate = sampleTime1StartDate;
        m_nSampleTime2StartDate = sampleTime2StartDate;
        m_nSampleTime3StartDate = sampleTime3StartDate;

        m_nLastActiveTime = lastActiveTime;
        m_nLastCommunicationTime = lastCommunicationTime;

        m_tDeviceID = deviceID;
        m_tCurrentConfigVersion = currentConfigVersion;
        m_tTemplateFileName = templateFileName;
        m_eType = eType;
        m_eInstallationType = eInstallationType;
        m_eSyncType = eSyncType;
        m_eStatus = status;

        // device IDs starting with "000" belong to G5 sensors
        if (deviceID != null && deviceID.startsWith("000")) {
            m_eGeneration = SensorGeneration.G5;
        }
    }

    /**
     * G4 and G5 keep their stored values "0" and "1" as strings, whereas the other enums here keep
     * an int or a label.
     */
    public enum SensorGeneration implements Serializable, SqlValued {
        G4("0"),
        G5("1");

        private String m_tSqlValue;

        SensorGeneration(String nSqlValue) {
            m_tSqlValue = nSqlValue;
        }


        /**
         * Compares the argument with each stored string, "0" or "1". "1" gives G5, and anything
         * else, including null, gives G4, because equals returns false for a null argument.
         */
        public static SensorGeneration getGenerationType(String tSqlValue) {
            SensorGeneration result = G4;
            for (SensorGeneration s : values()) {
                if (s.m_tSqlValue.equals(tSqlValue)) {
                    result = s;
                    break;
                }
            }

            return result;
        }

        @Override
        public String sqlValue() {
            return m_tSqlValue;
        }
    }

    public enum SensorStatus implements Serializable, SqlValued {
        UNINSTALLED("Not Installed"),
        READY("Ready"),
        ACTIVE("Active"),
        INACTIVE("Non Active");

        public final static String KEY_FIELD = "SensorStatus";
        private String m_tStatus;

        SensorStatus(String tStatus) {
            m_tStatus = tStatus;
        }

        /**
         * Matches the display label exactly and case-sensitively, so "Active" gives ACTIVE while
         * "active", null or an unknown label gives INACTIVE.
         */
        public static SensorStatus getStatusForName(String tName) {
            SensorStatus result = INACTIVE;
            for (SensorStatus s : values()) {
                if (s.m_tStatus.equals(tName)) {
                    result = s;
                    break;
                }
            }

            return result;
        }

        @Override
        public String sqlValue() {
            // Returns the label, so getStatusForName(s.sqlValue()) gives back s for every
            // constant.
            return m_tStatus;
        }
    }

    public enum SyncType implements Serializable, SqlValued {
        RADIO("Radio", 1),
        GPS("GPS", 0);

        public final static String KEY_FIELD = "SyncMethod";
        private String m_tSyncMethod;
        private int m_nSqlValue;

        SyncType(String tType, int nSqlValue) {
            m_tSyncMethod = tType;
            m_nSqlValue = nSqlValue;
        }

        /**
         * An unknown or null name falls back to RADIO here, while getSyncTypeForValue falls back
         * to GPS. The defaults therefore differ: "gps" gives RADIO, but 5 gives GPS.
         */
        public static SyncType getSyncTypeForName(String tType) {
            SyncType result = RADIO;
            for (SyncType s : values()) {
                if (s.m_tSyncMethod.equals(tType)) {
                    result = s;
                    break;
                }
            }

            return result;
        }

        public static SyncType getSyncTypeForValue(int nType) {
            SyncType result = GPS;
            for (SyncType s : values()) {
                if (s.m_nSqlValue == nType) {
                    result = s;
                    break;
                }
            }

            return result;
        }

        @Override
        public String sqlValue() {
            // sqlValue gives the label, "Radio" or "GPS", and val gives the number as text, "1" or
            // "0". Pair each one with the lookup that reads the same form.
            return m_tSyncMethod;
        }

        public String val() {
            return String.valueOf(m_nSqlValue);
        }
    }

    public enum SensorType implements Serializable, SqlValued {
        ACCELEROMETER("Accelerometer", 0),
        HYDROPHONE("Hydrophone", 1);

        public final static String KEY_FIELD = "SensorType";

        private String m_tSQLName;
        private int m_nSqlValue;

        SensorType(String tType, int nValue) {
            m_tSQLName = tType;
            m_nSqlValue = nValue;
        }

        /**
         * Exact, case-sensitive label match; any other string or null gives ACCELEROMETER, the
         * same default that getTypeValue uses.
         */
        public static SensorType getTypeForName(String tName) {
            SensorType result = ACCELEROMETER;
            for (int i = 0; i < SensorType.values().length; i++) {
                SensorType eType = SensorType.values()[i];
                if (eType.m_tSQLName.equals(tName)) {
                    result = eType;
                    break;
                }
            }

            return result;
        }

        /**
         * Matches the numeric code, so 1 gives HYDROPHONE and 0 or any other number gives
         * ACCELEROMETER.
         */
        public static SensorType getTypeValue(int nValue) {
            SensorType result = ACCELEROMETER;
            for (int i = 0; i < SensorType.values().length; i++) {
                SensorType eType = SensorType.values()[i];
                if (eType.m_nSqlValue == nValue) {
                    result = eType;
                    break;
                }
            }

            return result;
        }

        @Override
        public String sqlValue() {
            return m_tSQLName;
        }

        public String val() {
            return String.valueOf(m_nSqlValue);
        }
    }

    public enum InstallationType implements Serializable, SqlValued {
        OVER_GROUND(0),
        UNDER_GROUND(1);

        private int m_nSqlValue;

        InstallationType(int nSqlValue) {
            m_nSqlValue = nSqlValue;
        }

        /**
         * A null argument keeps OVER_GROUND; otherwise true maps to UNDER_GROUND and false to
         * OVER_GROUND.
         */
        public static InstallationType getInstallationType(Boolean isUnderGround) {
            InstallationType result = OVER_GROUND;
            try {
                if (isUnderGround != null) {
                    result = isUnderGround ? UNDER_GROUND : OVER_GROUND;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * Compares the argument with each constant's sqlValue, "0" or "1", and returns on the
         * first match. "1" gives UNDER_GROUND, while "true" or null gives OVER_GROUND.
         */
        public static InstallationType getInstallationType(String isUnderGroundNumericValue) {
            InstallationType result = OVER_GROUND;
            try {
                for (int i = 0; i < values().length; i++) {
                    InstallationType l = values()[i];
                    if (l.sqlValue().equals(isUnderGroundNumericValue)) {
                        return l;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        public String sqlValue() {
            // Returns the numeric code as text, which the String overload of getInstallationType
            // compares against.
            return String.valueOf(m_nSqlValue);
        }
    }
}
