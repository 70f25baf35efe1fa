/*
 * Shows the latest status reading of one device and lets the user request a new one. The device id
 * comes from the arguments in onCreateView, and onViewCreated looks up the value fields and wires
 * the refresh button. Readings are pushed in from outside through showMessage. A reading that
 * arrives before onViewCreated meets null views: the exception is logged and the reading is not
 * kept.
 */
package com.prilavan.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.telemetry.SignalReading;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

import java.text.DateFormat;
import java.util.Locale;

public class DeviceStatusMessageFragment extends Fragment
{

    private String deviceId;

    /**
     * Shown by showMessage for a null reading and hidden for any other; clearViews leaves it
     * alone.
     */
    private TextView noDataView;

    private TextView dateView;

    private TextView rsrpView;

    private TextView accessTechView;

    private TextView fmChannelView;

    private TextView batteryView;

    private TextView batteryPostView;

    /**
     * Blanks the six value fields after a refresh request; the no-data label keeps its state.
     */
    private void clearViews() {
        try {
            dateView.setText("");
            rsrpView.setText("");
            accessTechView.setText("");
            fmChannelView.setText("");
            batteryView.setText("");
            batteryPostView.setText("");
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

    public DeviceStatusMessageFragment()
    {
    }

    public static DeviceStatusMessageFragment newInstance(String deviceId)
    {
        final DeviceStatusMessageFragment fragment = new DeviceStatusMessageFragment();
        // Kept in the arguments, so a fragment that the system recreates has it too.
        final Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Missing arguments throw here and are logged, leaving deviceId null and the
            // base-class view as the result.
            deviceId = getArguments().getString("deviceId");
            view = inflater.inflate(R.layout.g5_device_status_message_dialog, container, false);
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try {

            noDataView = view.findViewById(R.id.textViewG5StatusNoData);

            dateView = view.findViewById(R.id.deviceStatusMsgDate);
            rsrpView = view.findViewById(R.id.deviceStatusMsgRsrp);
            accessTechView = view.findViewById(R.id.deviceStatusMsgAccessTechnology);
            fmChannelView = view.findViewById(R.id.deviceStatusMsgFmChannel);
            batteryView = view.findViewById(R.id.deviceStatusMsgBattery);
            batteryPostView = view.findViewById(R.id.deviceStatusMsgBatteryPost);

            //
            // Refresh button
            //
            final Button button = view.findViewById(R.id.deviceStatusMsgRefreshButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Only requests the status; the fields refill when showMessage is next
                        // called. Blanking comes after the call, so a failing request leaves the
                        // old values shown.
                        AppGlobals.getInstance().getLogger().fetchDeviceStatus(deviceId);
                        clearViews();
                    }
                    catch (Throwable err) {
                        AppGlobals.logError(err);
                    }
                }
            });

        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

    /**
     * A null reading only reveals the no-data label, which a later reading hides again. The other
     * fields keep whatever they showed before.
     */
    public void showMessage(String deviceId, SignalReading info) {
        try {
            if (info == null) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.GONE);
                // Date only, in the device locale and time zone.
                final DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT );
                dateView.setText( dateFormat.format(info.timeStamp) );
                // For rsrpMeaning "good" and rsrpDbm -95 this shows "good [-95]"; %d needs a
                // whole-number type.
                rsrpView.setText( String.format(Locale.getDefault(), "%s [%d]", info.rsrpMeaning, info.rsrpDbm) );
                // A null access technology throws here, so the remaining fields keep their old
                // text and the exception is logged.
                accessTechView.setText( info.accessTechnology.displayName() );
                // Two decimals in the device locale: a channel of 98.5 shows as 98.50, or as 98,50
                // where the comma is the decimal mark.
                fmChannelView.setText( String.format(Locale.getDefault(), "%.2f", info.fmChannel) );

                // -1.0 marks a missing level and shows "--". Otherwise a level of 3.6 with
                // batteryOk set shows 3.600 followed by a check mark in brackets, and a cross when
                // the flag is not set.
                if (info.batteryLevel != -1.0) {
                    batteryView.setText( String.format(Locale.getDefault(), "%.3f [%s]", info.batteryLevel, info.batteryOk ? "\u2713" : "\u2718" ) );
                } else {
                    batteryView.setText( "--" );
                }

                // Same rule for batteryLevelPost with batteryPostOk.
                if (info.batteryLevelPost != -1.0) {
                    batteryPostView.setText( String.format(Locale.getDefault(), "%.3f [%s]", info.batteryLevelPost, info.batteryPostOk ? "\u2713" : "\u2718" ) );
                } else {
                    batteryPostView.setText( "--" );
                }
            }
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }
}
