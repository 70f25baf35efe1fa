/*
 * Sensor types, each with a display name and an integer low-pass parameter, plus a lookup from a
 * stored ordinal.
 */
package b.a.model;

import java.io.Serializable;

public enum SensorType implements Serializable {

    ACCELEROMETER("Accelerometer",1900),
    LISTENING_STICK("Listening stick",1900),
    GROUND("Ground",900),
    WALL("Wall",1900),
    HYDROPHONE("Hydrophone",1900),
    ;

    private String m_tDisplayName;
    /**
     * This is 900 for GROUND and 1900 for every other type.
     */
    private int m_nLowPassParam;
    SensorType(String tDisplayName,int nLowPassParam){m_tDisplayName =tDisplayName;m_nLowPassParam=nLowPassParam;};

    public static SensorType sensorTypeOfOrdinal(int ordinal)
    {
        // An ordinal outside 0..4 yields ACCELEROMETER.
        SensorType xResult=SensorType.ACCELEROMETER;
        for(SensorType x:SensorType.values())
        {
            if(x.ordinal()==ordinal)
            {
                xResult=x;
                break;
            }
        }
        return xResult;
    }
    public String DisplayName(){return m_tDisplayName;}
    public int getLowPassParam(){return m_nLowPassParam;}
}
