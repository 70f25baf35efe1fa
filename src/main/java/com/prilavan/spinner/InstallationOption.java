/*
 * Pairs each installation generation mode with an integer code and a title string resource for
 * spinners, and maps a stored code back to its constant.
 */
package com.prilavan.spinner;

import com.prilavan.R;

public enum InstallationOption implements TitledItem
{
    G4(0, R.string.generation_4_mode),
    G5(1, R.string.generation_5_mode),
    ;
    // -------------------------------------------------------------------------
    // instance attribute values
    // -------------------------------------------------------------------------
    int       m_nValue;
    /**
     * Both fields are package-visible, so getInstallationMode reads m_nValue directly.
     */
    int       m_nTitleRes;
    // =========================================================================;
    // non-static code
    // -------------------------------------------------------------------------
    InstallationOption(int value, int titleRes)
    {
        m_nValue     = value;
        m_nTitleRes  = titleRes;
    }
    // -------------------------------------------------------------------------
    @Override
    public int titleResId()
    {
        return m_nTitleRes;
    }
    // -------------------------------------------------------------------------
    public int value()
    {
        return m_nValue;
    }
    // -------------------------------------------------------------------------
    public static InstallationOption getInstallationMode(int installationMode)
    {
        InstallationOption result;
        result = G4;
        for (int i = 0; i < values().length; i++)
        {
            if (values()[i].m_nValue == installationMode)
            {
                result = values()[i];
                break;
            }
        }
        return result;
    }
}
