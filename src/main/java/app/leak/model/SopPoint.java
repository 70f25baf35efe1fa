/*
 * Holds one installation point's position, address, identifiers, comment and flags as a
 * serializable record, with its numeric state also decoded into a SopState. Both constructors fill
 * every field. The shorter one delegates with fixed flag values, and the full one derives m_eState
 * from the integer state.
 */
package app.leak.model;

import java.io.Serializable;

public class SopPoint implements Serializable {
    public double m_nLongitude;
    public double m_nLatitude;
    public String m_tStreetAddress;
    public int m_nObjectID;
    public int m_nSOPtype;
    public int m_nID;
    public int m_nStateValue;
    public SopState m_eState;
    public int m_nPointID;
    public String m_tComment;
    public int m_nStolen;
    public boolean m_bIsCorporationResponsibility;
    public boolean m_bIsSOP;
    public boolean m_bIsUnderGround;
    public String m_tAvizarName;
    public String m_tAssetId;

    public SopPoint() {}

    /**
     * Fixes the flags as not corporation responsibility, SOP and under ground; callers cannot set
     * them through this constructor.
     */
    public SopPoint(double longtitude, double latitude,
                    String tStreetAddress, int nObjectID, int nSOPtype,
                    int nID, int nStateValue, int nPointID, String tComment, int nStolen,

                    String tAvizarName, String tAssetId) {
        this(longtitude, latitude, tStreetAddress, nObjectID, nSOPtype, nID, nStateValue, nPointID, tComment,
                nStolen, false/*bIsCorporationResponsibility*/,true /*bIsSOP*/, true/*bIsUnderGround*/, tAvizarName, tAssetId);
    }

    public SopPoint(double longtitude, double latitude,
                    String tStreetAddress, int nObjectID, int nSOPtype,
                    int nID, int nStateValue, int nPointID, String tComment, int nStolen,
                    boolean bIsCorporationResponsibility, boolean bIsSOP, boolean bIsUnderGround,
                    String tAvizarName, String tAssetId) {

        m_nLongitude = longtitude;
        m_nLatitude = latitude;
        m_tStreetAddress = tStreetAddress;
        m_nObjectID = nObjectID;
        m_nSOPtype = nSOPtype;
        m_nID = nID;
        m_nStateValue = nStateValue;
        // Kept beside m_nStateValue so that both the raw integer and the enum are available; an
        // unmatched value yields EnumNone.
        m_eState = SopState.GetStateEnumFromInt(nStateValue);
        m_nPointID = nPointID;
        m_tComment = tComment;
        m_nStolen = nStolen;
        m_bIsCorporationResponsibility = bIsCorporationResponsibility;
        m_bIsSOP = bIsSOP;
        m_bIsUnderGround = bIsUnderGround;
        m_tAvizarName = tAvizarName;
        m_tAssetId = tAssetId;
    }

    public enum SopState implements Serializable {

        NotScan(0),
        OK(1),
        NoCommunication(2),
        Short(3),
        LowCommunication(4),
        Vegetation(5),
        Other(6),
        Unusable(7),
        CandidatAccelerometer(8),
        CandidatHydrophone(9),
        CandidatUninstall(10),
        Stolen(11),
        EnumNone(-1);

        private int m_nCode;

        SopState(int nCode) {
            m_nCode = nCode;
        }

        /**
         * Matches on declaration position through ordinal(), not on m_nCode. Positions and codes
         * agree for 0 to 11, so 3 gives Short. 12 matches EnumNone by position, and -1 or 20 fall
         * back to EnumNone.
         */
        public static SopState GetStateEnumFromInt(int nValue) {
            SopState result = EnumNone;
            for (SopState state : SopState.values()) {
                if (state.ordinal() == nValue) {
                    result = state;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns the declared code, so EnumNone gives -1 even though its position is 12.
         */
        public int getCode() {
            return m_nCode;
        }
    }
}
