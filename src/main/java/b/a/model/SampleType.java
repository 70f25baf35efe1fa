/*
 * Sample types with display names, plus a lookup from a stored ordinal.
 */
package b.a.model;

import java.io.Serializable;

public enum SampleType implements Serializable {
    SURVEY("Survey"),
    PIPE_LISTENER("Pipe Listener"),
    CORRELATION("Correlation"),
    ;

    public String m_tDisplayName;
    SampleType(String tDisplayName){
        m_tDisplayName=tDisplayName;
    }

    public static SampleType sampleTypeOfOrdinal(int ordinal)
    {
        // An unmatched ordinal, such as 5, returns SURVEY rather than null.
        SampleType xResult=SampleType.SURVEY;
        for(SampleType x:SampleType.values())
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
