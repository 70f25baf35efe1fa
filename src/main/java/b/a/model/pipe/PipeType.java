/*
 * Pipe materials, each with an id, a display name and five coefficients of a fourth-degree
 * polynomial that getVelocity evaluates in the diameter. The static table holds the built-in
 * materials, pipeTypeOfOrdinal finds one by id, and updateVelocity replaces an instance's
 * coefficients in place.
 */
package b.a.model.pipe;

import java.io.Serializable;

public class PipeType implements Serializable{
    public static PipeType m_acPipeType[];
    static{
        // Ids are not positions: MDPE has id 9 at index 6, and no entry has id 6. Steel and CI
        // share coefficients, as do PE and MDPE.
        m_acPipeType=new PipeType[]
                {
                        new PipeType(0,"Steel", 0.0008748495, -0.0763748401, 2.3529119233, -37.5816129848, 1407.2132138629),
                        new PipeType(1,"Ac", 0.0024508539, -0.2270318936, 7.1519088067, -88.6817706022, 1396.3295778267  ),
                        new PipeType(2,"CI", 0.0008748495, -0.0763748401, 2.3529119233, -37.5816129848, 1407.2132138629),
                        new PipeType(3,"DI", 0.0006794727, -0.0658896083, 2.3977348657, -45.2491727823, 1468.1065744501),
                        new PipeType(4,"PVC", 0.0000451355, -0.0040332097, 0.1199782076, -1.3469913069, 487.5347612915),
                        new PipeType(5,"PE", 0.0000632546, -0.0050725094, 0.1251385818, -0.9713887291, 376.4825346139),
                        new PipeType(9,"MDPE", 0.0000632546, -0.0050725094, 0.1251385818, -0.9713887291, 376.4825346139),
                        new PipeType(7,"Copper", 0.0011175562, -0.1041187251, 3.4195661744, -51.1216822453, 1317.1117146680),
                        new PipeType(8,"Lead", 0.0006689965, -0.0618515564, 1.9875593999, -29.0554783929, 1068.4530137331)
                };
    }

    private double m_nA;
    private double m_nB;
    private double m_nC;
    private double m_nD;
    private double m_nE;
    public String m_tDisplayName;
    public int m_nId;

    /**
     * All coefficients stay 0 and the name stays null, so getVelocity returns 0 until
     * updateVelocity is called.
     */
    public PipeType()
    {

    }
    public PipeType(int nId, String tDisplayName, double nA, double nB,double nC, double nD,double nE)
    {
        m_nId=nId;
        m_tDisplayName=tDisplayName;
        m_nA=nA;
        m_nB=nB;
        m_nC=nC;
        m_nD=nD;
        m_nE=nE;
    }
    public static PipeType pipeTypeOfOrdinal(int id)
    {
        // Matches on m_nId, not on array index; an unknown id such as 6 returns Steel, the first
        // entry.
        PipeType xResult=m_acPipeType[0];
        for(PipeType x:m_acPipeType)
        {
            if(x.m_nId==id)
            {
                xResult=x;
                break;
            }
        }
        return xResult;
    }

    /**
     * When called on an entry from m_acPipeType, this changes the coefficients for every caller
     * sharing that entry.
     */
    public int updateVelocity(double nA, double nB, double nC, double nD, double nE)
    {
        m_nA=nA;
        m_nB=nB;
        m_nC=nC;
        m_nD=nD;
        m_nE=nE;
        return 0;
    }

    // polynomial in the diameter, clamped to 1..40
    public double getVelocity(double nDiameter)
    {
        // For example, a diameter of 0.5 is evaluated at 1, where Steel gives the sum of its
        // coefficients, about 1371.91; a diameter of 55 is evaluated at 40.
        if(nDiameter>40)nDiameter=40;
        if(nDiameter<1)nDiameter=1;
        return m_nA*Math.pow(nDiameter,4)+m_nB*Math.pow(nDiameter,3)+m_nC*Math.pow(nDiameter,2)+m_nD*Math.pow(nDiameter,1)+m_nE;
    }

    @Override
    public String toString()
    {
        return m_tDisplayName;
    }
    
}
