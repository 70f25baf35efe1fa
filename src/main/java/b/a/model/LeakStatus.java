/*
 * Enumerates leak statuses with display names, lists the names that are shown, and maps a stored
 * ordinal back to a status.
 */
package b.a.model;

import java.io.Serializable;

    public enum LeakStatus implements Serializable
    {
        DETECTED("Detected"),
        SUSPECTED("Suspected"),
        CONFIRMED("Confirmed"),
        NO_LEAK("No Leak"),
        INTERFERENCE("Interference"),
        NEED_ASSISTANCE("Need assistance"),
        EMPTY(""),
        DELETED("Deleted"),
        UNKNOWN("unknown");

    public String m_tDisplayName;

    LeakStatus(String tDisplayName)
    {
        m_tDisplayName=tDisplayName;
    }

    public static String[] getVisibleStatuses()
    {
        // Takes the first values().length-2 constants, which are the 7 from DETECTED through
        // EMPTY, so DELETED and UNKNOWN are excluded; this depends on those two being declared
        // last.
        String atResult[]=new String[values().length-2];
        for(int i=0;i<atResult.length;++i)
        {
            atResult[i]=values()[i].m_tDisplayName;
        }
        return atResult;
    }
    public static LeakStatus sampleStatusOfOrdinal(int ordinal)
    {
        // Any ordinal outside 0..8 falls back to UNKNOWN.
        LeakStatus xResult=LeakStatus.UNKNOWN;
        for(LeakStatus x:LeakStatus.values())
        {
            if(x.ordinal()==ordinal)
            {
                xResult=x;
                break;
            }
        }
        return xResult;
    }
    }
