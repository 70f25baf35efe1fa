/*
 * Terrain choices for a spinner, each bound to a Sensor.InstallationType and a title string
 * resource.
 */
package com.prilavan.spinner;

import app.leak.model.Sensor;
import app.leak.model.Sensor.InstallationType;
import com.prilavan.R;

// =============================================================================;
public enum TerrainOption implements TitledItem
{
    // -------------------------------------------------------------------------
    OVER_GROUND(Sensor.InstallationType.OVER_GROUND, R.string.overground),
    UNDER_GROUND(InstallationType.UNDER_GROUND, R.string.underground),;
    // =========================================================================
    private Sensor.InstallationType m_eType;
    private int m_nTitleResId;
    // -------------------------------------------------------------------------
    private TerrainOption(InstallationType type, int titleResId)
    {
        m_eType = type;
        m_nTitleResId = titleResId;
    }
    // -------------------------------------------------------------------------
    public InstallationType getType()
    {
        return m_eType;
    }
    // -------------------------------------------------------------------------
    @Override
    public int titleResId()
    {
        return m_nTitleResId;
    }
}
