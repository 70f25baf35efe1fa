/*
 * Applies the settings dialog's choices to the host by comparing them with a stored snapshot.
 * loadState stores the view's filter states as that snapshot. applyAndClose later reads the view's
 * pipes box and filter states, pushes filter lists to the host when something changed, updates the
 * pipes setting and stores the new snapshot. On its first call, count() only records whether a
 * host exists.
 */
package com.prilavan.settings;

import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;
import com.prilavan.ui.filter.option.DeviceFilter;
import com.prilavan.ui.filter.option.StatusFilter;

import java.util.Arrays;
import java.util.List;

public class SettingsPresenterImpl implements SettingsPresenter
{
    /**
     * False until a count() call finds a host; after that, counts go to refreshSession instead.
     */
    private boolean initialized = false;
    private SettingsView view;
    /**
     * Baseline set by loadState and replaced on each apply.
     */
    private boolean[][] lastFilterStates;

    public SettingsPresenterImpl(SettingsView view)
        { this.view = view; }

    @Override
    public int count()
    {
        // Returns 0, or 39 if anything threw.
        int nResult = 0;
        try
        {
            if(!initialized)
                initialized = hasHost();
            else
            {
                ProjectHost host = AppGlobals.getInstance().getLogger();
                if(host != null)
                    refreshSession();
            }
        }
        // Could happen anywhere
        catch(Throwable e)
        {
            AppGlobals.logError(e);
            nResult = 39;
        }

        return nResult;
    }
    @Override
    public boolean hasHost()
    {
        boolean hasHost = false;
        try
        {
            ProjectHost host = AppGlobals.getInstance().getLogger();

            if (host != null)
                hasHost = true;
        }
        // Could happen anywhere
        catch(Throwable e) { AppGlobals.logError(e); }
        return hasHost;
    }
    @Override
    public void openAdvanced()
    {
        try
            { AppGlobals.getInstance().getActivity().showAdvancedSettings(); }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
    @Override
    public void applyAndClose()
    {
        try
        {
            ProjectHost host = AppGlobals.getInstance().getLogger();
            boolean isPipesChecked = view.isPipesChecked();
            boolean wasPipesShown = host.isPipesEnabled();
            boolean pipesChanged = isPipesChecked != wasPipesShown;
            boolean settingsChanged = false;

            boolean[][] filterStates = view.getFilterStates();

            // One differing group is enough; the loop stops at the first row that differs from the
            // snapshot.
            for(int i = 0; i < filterStates.length; i++)
                if(!Arrays.equals(filterStates[i], lastFilterStates[i]))
                {
                    settingsChanged = true;
                    break;
                }

            // Turning pipes on forces a list update even with unchanged filters. If pipes were off
            // and are now checked, pipesChanged and isPipesChecked are both true, so updateLists
            // runs before setPipesEnabled(true). Turning pipes off with no filter change skips
            // updateLists.
            if(settingsChanged
                    || pipesChanged && isPipesChecked)
            {
                List<StatusFilter> alertsFilter = view.getAlertFilters();
                List<DeviceFilter> sensorFilters = view.getSensorFilters();
                // A filter list may be null when its group has nothing checked, since the view
                // returns null for empty groups.
                host.updateLists(true, alertsFilter, view.getSopFilters(), sensorFilters);
            }
            // Stored whether or not the update ran, so the next apply compares against what was
            // just applied.
            lastFilterStates = filterStates;

            if(pipesChanged)
                host.setPipesEnabled(isPipesChecked);
            // With pipes unchecked, every apply hides the pipes, even when nothing changed.
            if(!isPipesChecked)
                hidePipes();
            // The map presenter's count runs last, after the host lists and pipes state are
            // updated.
            AppGlobals.getInstance().getActivity().getMapPresenter().count();
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
    @Override
    public void loadState()
    {
        try
        {
            // Must run before applyAndClose, because its comparison loop reads lastFilterStates
            // row by row.
            lastFilterStates = view.getFilterStates();
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }

    private void hidePipes()
    {
        try
            { AppGlobals.getInstance().getActivity().hidePipes(); }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
    private void refreshSession()
    {
        try
        {
            AppGlobals.getInstance().getLogger();
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
}
