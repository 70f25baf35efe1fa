package com.prilavan.globals.enums;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

/**
 * Chooses how sizes are shown. SI pairs millimeters with meters, and IMPERIAL pairs inches with
 * feet.
 */
public enum DiameterUnit {

    SI(25.4, 1.0, R.string.diameter_unit_millimeter, R.string.meter),
    IMPERIAL(1.0, 3.2808399, R.string.diameter_unit_inch, R.string.feet);

    public final double m_nFactorInchToMillimeter; // factor to turn input diameter in Inch to Millimeter.
    public final int m_nDiameterTitleResId; // shorten diameter name (eg. "inch" or "mm")
    public final double m_nFactorMeterToFeet; // factor to turn input diameter in Meters to feet or remain the same in the case of SI system.
    public final int m_nLargeUnitTitleResId; // unit name (eg. "meter" or "feet")

    private DiameterUnit(double factorInchToMillimeter, double factorMeterToFeet, int nUnitUpResId, int nUnitDownResId) {
        m_nFactorInchToMillimeter = factorInchToMillimeter;
        m_nDiameterTitleResId = nUnitUpResId;
        m_nFactorMeterToFeet = factorMeterToFeet;
        m_nLargeUnitTitleResId = nUnitDownResId;
    }

    /**
     * The lookup is by declaration position, so reordering the constants changes which stored
     * ordinal means which unit. Any ordinal other than 0 or 1 gives SI.
     */
    public static DiameterUnit getDiameterUnitOfOrdinal(int nOrdinal)
    {
        DiameterUnit unit = SI;
        for (DiameterUnit measurement : DiameterUnit.values()) {
            if (measurement.ordinal() == nOrdinal) {
                unit = measurement;
                break;
            }
        }
        return unit;
    }

    /***
     * Converts a dimension given in the current unit to inches.
     */
    public double getDimensionInInch(double nDimension)
    {
        double nValue = 0;
        try {
            // For SI, 25.4 becomes 1.0 inch. For IMPERIAL the factor is 1.0, so the input comes
            // back unchanged.
            nValue = nDimension / m_nFactorInchToMillimeter;
        }catch (Throwable t){
            AppGlobals.logError(t);
        }
        return nValue;
    }

    /***
     * Formats a diameter given in inches: whole millimeters for SI, inches with two decimals for IMPERIAL.
     */
    public String getValueInUnits(double nDimensionInInches)
    {
        String sResult = "";
        try {
            if(this == SI){ // common inch fractions map to rounded millimeter values
                int nNewValue = ((int) nDimensionInInches * 25);
                double nFraction = nDimensionInInches % 1;
                // A fraction of 0.1 or less keeps the whole-inch value. For example, 2.5 gives
                // 2*25 + 13 = 63, and 2.3 takes the last branch, giving (int) 58.42 = 58.
                if(nFraction > 0.1){
                    // The narrow windows still match quarter, half and three-quarter inches
                    // despite floating-point error.
                    if(nFraction < 0.2501 && nFraction > 0.2499){
                        nNewValue += 7;
                    }else if(nFraction < 0.5001 && nFraction > 0.4999){
                        nNewValue += 13;
                    }else if(nFraction < 0.7501 && nFraction > 0.7499){
                        nNewValue += 20;
                    }else{
                        nNewValue = ((int) (nDimensionInInches * 25.4));
                    }
                }
                sResult = String.format("%d", nNewValue);
            }
            else{
                // The input is printed unchanged with two decimals, so 1.5 gives "1.50" with the
                // default locale's separator.
                sResult = String.format("%.2f", nDimensionInInches);
            }
        }catch (Throwable t){
            AppGlobals.logError(t);
        }
        return sResult;
    }
}
