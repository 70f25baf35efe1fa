/*
 * Holds one detected leak as a serializable record of public fields, with its workflow state kept
 * as a LeakState constant. LeakState gives each constant an integer code. It turns a stored
 * integer back into a constant, and a constant into that integer's decimal string through the
 * SqlValued interface.
 */
package app.leak.model;

import java.io.Serializable;

public class Leak implements Serializable {
    public int m_nLeakID;
    public int m_nCoupleID;
    public double m_nX;
    public double m_nY;
    public double m_nLatitude;
    public double m_nLongitude;
    public LeakState m_eState;
    public long m_nDetectionDate;
    public String m_tProjectName;
    public short m_nIntensity;

    public short m_nProbability;
    public int m_nPipeMaterial;
    public double m_nPipeDiameter;
    public int m_nPriorityABC;
    public boolean m_bABCuserSET;
    public String m_tABC;
    public int m_nCause;
    public int m_nNature;
    public String m_tLeakStatus;
    public String m_tSAPNumber;
    public long m_nRepairDate;
    public int m_nRepairType;
    public String m_tComment;
    public long m_nCommentDate;
    public String m_tAddress;
    public double m_nDistance;
    public short m_nQuality;
    public String m_tAlgoStatus;
    public String m_tUserFollowStatus;
    public String m_tSupervisorFollowStatus;
    public String m_tKavMaim;
    public int m_nType;
    public boolean m_bIsManual;
    public int m_nPipeCoating;

    public enum LeakState implements Serializable, SqlValued {
        SUSPECTED("Suspected", 0),
        NEW("New", 1),
        TO_BE_LOCATED("To Be Located", 2),
        LOCATED("Located", 3),
        EXTERNAL("External", 4),
        CLOSED("Closed", 5),
        FIXED("Fixed", 6),
        NOT_DETECTED("Not Detected", 7),
        SHADOW("Shadow", 8),
        FALSE_PATH("False Path", 9),
        TO_BE_FIXED("To Be Fixed", 10),
        DUPLICATE("Duplicate", 11),
        REOPEN("Reopen", 12);

        public final static String KEY_FIELD = "AlertState";

        private String m_tName;
        /**
         * Here the codes run 0 to 12 in declaration order, but lookups compare this field and
         * never call ordinal().
         */
        private int m_nSqlValue;

        LeakState(String tName, int nSqlValue) {
            m_tName = tName;
            m_nSqlValue = nSqlValue;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code equals the
         * argument. A value with no match returns NEW, never null, so 12 gives REOPEN while 13 or
         * -1 gives NEW.
         */
        public static LeakState getStateForValue(int nIntValue) {
            LeakState eResult = NEW;
            for (int i = 0; i < LeakState.values().length; i++) {
                LeakState eState = LeakState.values()[i];
                if (eState.m_nSqlValue == nIntValue) {
                    eResult = eState;
                    break;
                }
            }

            return eResult;
        }

        @Override
        public String sqlValue() {
            // Gives the integer code as a decimal string, so FIXED yields "6"; parsed back to an
            // int, getStateForValue returns FIXED.
            return String.valueOf(m_nSqlValue);
        }
    }
}
