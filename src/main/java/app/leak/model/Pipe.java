/*
 * Holds one pipe segment between two end points, with its diameter, length, material and type, and
 * derives display values from those fields. Diameters below 2 inches are raised to fixed values,
 * the material code selects a color string, and toString formats both end points.
 */
package app.leak.model;

import b.a.model.pipe.PipeType;
import java.io.Serializable;

public class Pipe implements Serializable {

    public double m_nX1;
    public double m_nX2;
    public double m_nY1;
    public double m_nY2;
    public double m_nDiameterInch;
    public double m_nLengthM;
    public int m_nMaterial;
    public int m_nPreasureArea;
    public int m_nPipeID;
    public int m_nID1;
    public int m_nID2;
    public long m_nCreationDate;

    public PipeType m_ePipeType;

    public double getDiameterInch() {

        // very small (missing) diameters fall back to default values
        if (m_nDiameterInch < 0.5)
            return 6.0;

        // A diameter from 0.5 up to but not including 2.0 is raised to 2.0, so 1.2 reads as 2.0
        // while 3.5 passes through unchanged.
        if (m_nDiameterInch < 2.0)
            return 2.0;

        return m_nDiameterInch;
    }

    public String getColor() {

        // Codes 1 to 14 each select a fixed string; any other code, including 0 or a negative
        // value, gets the default string.
        switch (m_nMaterial) {

            case 1:
                return "#00ccff";
            case 2:
                return "#00ff00";
            case 3:
                return "#FF9900";
            case 5:
                return "#00CCFF";
            case 6:
                return "#8F2F41";
            case 7:
                return "#00FFFF";
            case 8:
                return "#00FF00";
            case 9:
                return "#542700";
            case 10:
                return "#660000";
            case 11:
                return "#7808AF";
            case 12:
                return "#FF0000";
            case 13:
                return "#ADA211";
            case 14:
                return "#FFFFBF";
            case 4:
                return "#0c9100";
            default:
                return "#000000";
        }
    }

    @Override
    public String toString() {
        // Prints each end point as Y then X, with the raw diameter rather than getDiameterInch. A
        // null m_ePipeType throws inside the try, and the method then returns the "Failed: " text.
        try {
            return String.format("[%.4f, %.4f],[%.4f, %.4f] - d:%.1f, pType: %s", m_nY1, m_nX1, m_nY2, m_nX2, m_nDiameterInch, m_ePipeType.m_tDisplayName);
        } catch (Throwable e) {
            return "Failed: " + e.getMessage();
        }
    }
}
