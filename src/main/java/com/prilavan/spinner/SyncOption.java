/*
 * Synchronization methods a spinner offers, each tied to a model SyncType and a title string
 * resource for display.
 */
package com.prilavan.spinner;

import app.leak.model.Sensor.SyncType;
import com.prilavan.R;

// =============================================================================;
public enum SyncOption implements TitledItem
{
    // -------------------------------------------------------------------------
    RADIO(SyncType.RADIO, R.string.sync_radio),
    GPS(SyncType.GPS, R.string.sync_gps),;
    // =========================================================================;
    private SyncType m_eType;
    private int m_nTitleResId;
    // -------------------------------------------------------------------------
    private SyncOption(SyncType type, int titleResId)
    {
        m_eType = type;
        m_nTitleResId = titleResId;
    }
    // -------------------------------------------------------------------------
    public SyncType getType()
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
