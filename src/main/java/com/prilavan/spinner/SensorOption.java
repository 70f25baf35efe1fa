/*
 * Lists the sensor types a spinner offers, each bound to its model SensorType and to a title
 * string resource that adapters show through titleResId.
 */
package com.prilavan.spinner;

import app.leak.model.Sensor;
import app.leak.model.Sensor.SensorType;
import com.prilavan.R;

// =============================================================================;
public enum SensorOption implements TitledItem
{
    // -------------------------------------------------------------------------
    ACCELEROMETER(Sensor.SensorType.ACCELEROMETER, R.string.accelerometer),
    HYDROPHONE(SensorType.HYDROPHONE, R.string.hydrophone),;
    // =========================================================================;
    private SensorType m_eType;
    private int        m_nTitleResId;
    // -------------------------------------------------------------------------
    private SensorOption(SensorType type, int titleResId)
    {
        m_eType = type;
        m_nTitleResId = titleResId;
    }
    // -------------------------------------------------------------------------
    public SensorType getType()
    {
        // Returns the model SensorType bound to this option, so a spinner selection maps back to
        // the model.
        return m_eType;
    }
    // -------------------------------------------------------------------------
    @Override
    public int titleResId()
    {
        return m_nTitleResId;
    }
}
