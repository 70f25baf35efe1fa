/*
 * Shows a read-only dialog listing device telemetry values such as SIM identifiers, signal
 * quality, battery level, firmware revision, time zone and APN. newInstance stores the DeviceInfo
 * as a serializable argument. onCreateView reads it back, and onViewCreated copies each field into
 * its text view.
 */
package com.prilavan.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import app.telemetry.DeviceInfo;
import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

public class BitDataDialog extends DialogFragment {
    private TextView iccidText;
    private TextView channelText;
    private TextView rsrqText;
    private TextView rsrpText;
    private TextView accessTechnologyText;
    private TextView batteryLevelText;
    private TextView firmwareRevisionText;
    private TextView timeZoneText;
    private TextView apnText;
    private TextView imsiText;

    /**
     * Read from the arguments in onCreateView and used in onViewCreated. It stays null if the
     * arguments are missing.
     */
    private DeviceInfo data;

    public static BitDataDialog newInstance(DeviceInfo data) {
        final BitDataDialog dlg = new BitDataDialog();
        // The data is kept in the arguments Bundle, so a dialog that the system recreates has it
        // too.
        final Bundle args = new Bundle();
        args.putSerializable("data", data);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // If the arguments or the entry are missing, the error is logged and the view returned
            // by super is used.
            data = (DeviceInfo) getArguments().getSerializable("data");
            view = inflater.inflate(R.layout.dialog_bit_data, container, false);
        }
        catch (Throwable err) { AppGlobals.logError(err); }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            iccidText = view.findViewById(R.id.textViewBitDataICCID);
            channelText = view.findViewById(R.id.textViewBitDataFmChannel);
            rsrqText = view.findViewById(R.id.textViewBitDataRSRQ);
            rsrpText = view.findViewById(R.id.textViewBitDataRSRP);
            accessTechnologyText = view.findViewById(R.id.textViewBitDataAccessTechnology);
            batteryLevelText = view.findViewById(R.id.textViewBitDataBatteryLevel);
            firmwareRevisionText = view.findViewById(R.id.textViewBitDataFirmwareRevision);
            timeZoneText = view.findViewById(R.id.textViewBitDataTimeZone);
            apnText = view.findViewById(R.id.textViewBitDataAPN);
            imsiText = view.findViewById(R.id.textViewBitDataIMSI);

            // Numeric values go through String.valueOf first. Passing an int straight to setText
            // would be treated as a string resource ID. A null data object makes the first line
            // throw, so the error is logged and the fields stay blank.
            iccidText.setText(data.iccid);
            channelText.setText(String.valueOf(data.fmChannel));
            rsrqText.setText(String.valueOf(data.rsrq));
            rsrpText.setText(String.valueOf(data.rsrpDbm));
            accessTechnologyText.setText(String.valueOf(data.accessTechnology));
            batteryLevelText.setText(String.valueOf(data.batteryLevel));
            firmwareRevisionText.setText(data.firmwareRevision);
            timeZoneText.setText(data.timeZone);
            apnText.setText(data.apn);
            imsiText.setText(data.imsi);
        }
        catch (Throwable err) { AppGlobals.logError(err); }
    }
}
