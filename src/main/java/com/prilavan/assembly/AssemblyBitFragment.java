/*
 * Shows one BIT record in a dialog. newInstance stores the record in the arguments, onCreateView
 * reads it back into bitRecord, and onViewCreated fills the time, the measured values and one
 * status icon per check from it.
 */
package com.prilavan.assembly;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.api.telemetry.records.BitRecord;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class AssemblyBitFragment extends DialogFragment {

    /**
     * Null until onCreateView reads the arguments; onViewCreated runs after that and depends on it
     * being set.
     */
    private BitRecord bitRecord;

    public AssemblyBitFragment() {
        // Required empty public constructor
    }

    public static AssemblyBitFragment newInstance(BitRecord record) {
        AssemblyBitFragment fragment = new AssemblyBitFragment();
        // The record is kept in the arguments Bundle, so a dialog that the system recreates has
        // it too.
        Bundle args = new Bundle();
        args.putSerializable("record", record);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments exist only when the fragment was built through newInstance, and the cast
        // requires the stored object to be a BitRecord.
        bitRecord = (BitRecord) getArguments().getSerializable("record");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_assembly_bit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            ProjectHost host = AppGlobals.getInstance().getLogger();
            // A time type of 1 shows the time in GMT; any other value uses the device's own zone.
            TimeZone tz = host.getTimeType() == 1 ?
                    TimeZone.getTimeZone("GMT") : TimeZone.getDefault();
            DateFormat dateFormat = DateFormat.getInstance();
            dateFormat.setTimeZone(tz);

            TextView time = view.findViewById(R.id.assemblyBitTime);
            TextView noiseSync = view.findViewById(R.id.assemblyBitSyncTextView);
            TextView noiseSample = view.findViewById(R.id.assemblyBitSampleTextView);
            TextView intensitySample = view.findViewById(R.id.assemblyBitIntensityTextView);
            TextView sampleSize = view.findViewById(R.id.assemblyBitSizeTextView);

            ImageView sync = view.findViewById(R.id.assemblyBitSync);
            ImageView sample = view.findViewById(R.id.assemblyBitSample);
            ImageView intensity = view.findViewById(R.id.assemblyBitIntensity);
            ImageView size = view.findViewById(R.id.assemblyBitSize);

            time.setText(dateFormat.format(bitRecord.getDate()));
            // Values are rounded to two decimals in the user's locale, e.g. 3.14159 shows as
            // "3.14", or "3,14" where a comma is the decimal mark.
            noiseSync.setText(String.format(Locale.getDefault(), "%.2f", bitRecord.noiseSync));
            noiseSample.setText(String.format(Locale.getDefault(), "%.2f", bitRecord.noiseSample));
            intensitySample.setText(String.format(Locale.getDefault(), "%.2f", bitRecord.intensitySample));
            sampleSize.setText(String.valueOf(bitRecord.sampleSize));

            // Each check flag selects the tick icon when true and the cross icon when false.
            sync.setImageResource(bitRecord.noiseSyncOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            sample.setImageResource(bitRecord.noiseSampleOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            intensity.setImageResource(bitRecord.intensitySampleOk ? R.mipmap.ic_v : R.mipmap.ic_x);
            size.setImageResource(bitRecord.sampleSizeOk ? R.mipmap.ic_v : R.mipmap.ic_x);

        } catch(Throwable ex) {
            // Any failure, such as a missing view or a null record, is logged here, and the fields
            // after the failing line keep what the layout defines.
            AppGlobals.logError(ex);
        }

    }
}
