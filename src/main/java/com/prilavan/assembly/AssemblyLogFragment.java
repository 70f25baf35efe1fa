package com.prilavan.assembly;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.api.telemetry.records.LogRecord;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Detail dialog for one LogRecord, filled in once the view is created.
 */
public class AssemblyLogFragment extends DialogFragment {

    private LogRecord logRecord;

    public AssemblyLogFragment() {
        // Required empty public constructor
    }

    public static AssemblyLogFragment newInstance(LogRecord record) {
        AssemblyLogFragment fragment = new AssemblyLogFragment();
        // The record is kept in the arguments Bundle, so a dialog that the system recreates has
        // it too.
        Bundle args = new Bundle();
        args.putSerializable("record", record);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null gives "--". A history depth of exactly 1 formats in GMT, otherwise the device time zone
     * is used. On an error the empty string is returned.
     */
    private String formatTime(Date time)
    {
        ProjectHost host = AppGlobals.getInstance().getLogger();
        String res = "";

        try {

            if (time == null) {
                res = "--";
            } else {
                TimeZone tz = host.getTimeType() == 1 ?
                        TimeZone.getTimeZone("GMT") : TimeZone.getDefault();
                DateFormat dateFormat = DateFormat.getInstance();
                dateFormat.setTimeZone(tz);
                res = dateFormat.format(time);
            }
        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }

        return(res);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logRecord = (LogRecord) getArguments().getSerializable("record");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_assembly_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            TextView time = view.findViewById(R.id.assemblyLogTime);
            TextView battery = view.findViewById(R.id.assemblyLogBattery);
            TextView csq = view.findViewById(R.id.assemblyLogCSQ);

            TextView sim = view.findViewById(R.id.assemblyLogSIM);
            TextView endRecord = view.findViewById(R.id.assemblyLogEndRecordTime);
            TextView startRecord1 = view.findViewById(R.id.assemblyLogRecordTime1);
            TextView startRecord2 = view.findViewById(R.id.assemblyLogRecordTime2);
            TextView startRecord3 = view.findViewById(R.id.assemblyLogRecordTime3);
            TextView location = view.findViewById(R.id.assemblyLogPosition);

            TextView hardVersion = view.findViewById(R.id.assemblyLogHardVersion);
            TextView firmwareVersion = view.findViewById(R.id.assemblyLogFirmwareVersion);

            ImageView ftp = view.findViewById(R.id.assemblyLogFtp);
            ImageView modem = view.findViewById(R.id.assemblyLogModem);
            ImageView csqStatus = view.findViewById(R.id.assemblyLogCsqIcon);
            ImageView batteryStatus = view.findViewById(R.id.assemblyLogBatteryIcon);

            String signal = logRecord.modemSignal;

            // Example: "a:12,3" gives "12". Without a ':' the index is out of range, the error is
            // logged and the whole modem signal text is shown. A null or empty one is shown as is.
            try {
                // Take the value after the first ':' up to the next ','
                if (logRecord.modemSignal != null && !logRecord.modemSignal.isEmpty())
                    signal = logRecord.modemSignal.split(":")[1].split(",")[0];
            } catch(Throwable ex) {
                AppGlobals.logError(ex);
            }

            // Fields are filled in this order and one exception stops the rest. A recordingTimes array
            // shorter than three, or a null position, leaves the later fields unset.
            time.setText(formatTime(logRecord.getDate()));
            battery.setText(String.valueOf(logRecord.batteryVoltage));

            csq.setText(signal);

            sim.setText(logRecord.simNumber);
            endRecord.setText(formatTime(logRecord.endRecordTime));
            startRecord1.setText(logRecord.recordingTimes[0].toString());
            startRecord2.setText(logRecord.recordingTimes[1].toString());
            startRecord3.setText(logRecord.recordingTimes[2].toString());
            location.setText(logRecord.location.m_nLatitude + "," + logRecord.location.m_nLongitude);
            hardVersion.setText(logRecord.hardVersion);
            firmwareVersion.setText(logRecord.firmwareVersion);

            // Each flag shows ic_v when true and ic_x when false.
            ftp.setImageResource(logRecord.ftpOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            modem.setImageResource(logRecord.modemClosedOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            batteryStatus.setImageResource(logRecord.batteryOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            csqStatus.setImageResource(logRecord.csqOk ? R.mipmap.ic_v : R.mipmap.ic_x);

        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }

    }



}
