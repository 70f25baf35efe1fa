package com.prilavan.details;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.telemetry.ProjectInfo;
import app.telemetry.ScheduleStatus;
import app.telemetry.SignalReading;
import app.api.telemetry.records.Record;

import com.prilavan.globals.AppGlobals;

import java.util.List;

/**
 * Pager with the BIT results tab and, for devices whose ID starts with "000",
 * the status message and scheduler tabs.
 */
@SuppressWarnings("all")
public class BitAndStatusPagerAdapter extends FragmentPagerAdapter {

    private BitResultsFragment              bitResultsFragment;
    private ProjectInfo                     deviceStatus;
    private DeviceStatusMessageFragment     statusMessageFragment;
    private DeviceSchedulerFragment         schedulerFragment;
    private String                          deviceId;

    public BitAndStatusPagerAdapter(FragmentManager fragmentManager, int behavior, String deviceId, ProjectInfo deviceInfo) {
        super(fragmentManager, behavior);

        this.deviceId       = deviceId;
        this.deviceStatus   = deviceInfo;

        // The BIT results fragment is always created, so position 0 is never null.
        bitResultsFragment  = BitResultsFragment.newInstance(this.deviceId);

        // The status and scheduler fragments exist only for IDs starting with "000". Otherwise
        // they stay null and their add calls do nothing.
        if(this.deviceId != null && this.deviceId.startsWith("000")) {
            statusMessageFragment  = DeviceStatusMessageFragment.newInstance(this.deviceId);
            schedulerFragment  = DeviceSchedulerFragment.newInstance(this.deviceId, this.deviceStatus);
        }
    }

    @Override
    public int getCount() {
        // The page count must match the fragments built in the constructor: 3 for "000" IDs,
        // otherwise 1.
        return deviceId != null && deviceId.startsWith("000") ? 3 : 1;
    }

    /**
     * Show a signal reading on the status message tab
     *
     * @param deviceId           device ID
     * @param reading            signal reading to display
     */
    public void addStatusMessage(String deviceId, SignalReading reading) {
        try {
            if (statusMessageFragment != null) {
                statusMessageFragment.showMessage(deviceId, reading);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Show scheduler state on the scheduler tab
     *
     * @param deviceId           device ID
     * @param status             scheduler status to display
     */
    public void addSchedulerStatus(String deviceId, ScheduleStatus status) {
        try {
            if (schedulerFragment != null) {
                schedulerFragment.updateStatus(deviceId, status);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Pass all BIT results to result tab
     *
     * @param deviceId     device ID
     * @param newResults   list of BIT records
     */
    public void addResults(String deviceId, List<Record> newResults) {
        // Results reach the fragment through updateResults, which replaces the rows of its table.
        if(bitResultsFragment != null) {
            bitResultsFragment.updateResults(deviceId, newResults);
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment _fragment;

        switch(position) {
            // Positions 1 and 2 are requested only when getCount() is 3. Any other position gets the BIT
            // results fragment.
            case 1: { _fragment     = statusMessageFragment; break; }
            case 2: { _fragment     = schedulerFragment;   break; }
            default:{ _fragment     = bitResultsFragment;  break; }
        }

        return _fragment;
    }
}
