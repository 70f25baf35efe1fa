package com.prilavan.globals.enums;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

/**
 * Unit for distances and velocities. Conversions in both directions go through meters.
 */
public enum DistanceUnit {

    METER(1, R.string.distance_unit_meter, R.string.velocity_meter_per_second),
    FEET(3.2808399, R.string.distance_unit_feet, R.string.velocity_feet_per_second);

    public final double m_nFactorFromMeter; // factor to turn input from Meter to another system (if needed)
    public final int m_nDistanceTitleResId; // title for distance measurement.
    public final int m_nVelocityTitleResId; // title for velocity measurement.

    private DistanceUnit(double factorFromMeter, int distanceTitleResId, int velocityTitleResId) {
        m_nFactorFromMeter = factorFromMeter;
        m_nDistanceTitleResId = distanceTitleResId;
        m_nVelocityTitleResId = velocityTitleResId;
    }

    /**
     * The lookup is by declaration position, so reordering the constants changes stored values. An
     * unknown ordinal gives METER.
     */
    public static DistanceUnit getMeasurementUnitOfOrdinal(int nOrdinal)
    {
        DistanceUnit unit = METER;
        for (DistanceUnit measurement : DistanceUnit.values()) {
            if (measurement.ordinal() == nOrdinal) {
                unit = measurement;
                break;
            }
        }
        return unit;
    }

    /***
     * Converts a value given in the current unit to meters.
     */
    public double getDimensionInMeter(double nDimension)
    {
        double nValue = 0;
        try {
            // For example, 26.25 feet / 3.2808399 is about 8.0 meters. METER divides by 1 and
            // returns the input.
            nValue = nDimension / m_nFactorFromMeter;
        }catch (Throwable t){
            AppGlobals.logError(t);
        }
        return nValue;
    }

    /***
     * Converts meters to the current unit. example1: for METER, return 8 for 8 meters. example2: for FEET, return about 26.25 for 8 meters.
     */
    public double getValueInUnits(double nMeter)
    {
        double nValue = 0;
        try {
            nValue = nMeter * m_nFactorFromMeter;
        }catch (Throwable t){
            AppGlobals.logError(t);
        }
        return nValue;
    }

}
