/*
 * Read-side contract the presenter uses to pull the pipes choice and the checked alert, SOP and
 * sensor filters from the settings dialog.
 */
package com.prilavan.settings;

import com.prilavan.globals.PlaybackControl;
import com.prilavan.ui.filter.option.AssetFilter;
import com.prilavan.ui.filter.option.DeviceFilter;
import com.prilavan.ui.filter.option.StatusFilter;

import java.util.List;

public interface SettingsView extends PlaybackControl
{
    boolean isPipesChecked();
    boolean[][] getFilterStates();
    List<AssetFilter> getSopFilters();
    List<DeviceFilter> getSensorFilters();
    List<StatusFilter> getAlertFilters();
}
