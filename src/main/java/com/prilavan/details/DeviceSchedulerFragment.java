/*
 * Shows one device's scheduler status and lets the user ask for a fresh copy. onCreateView reads
 * the device id and project config from the arguments and inflates the layout. onViewCreated then
 * looks up the fields, shows the noise and transmit rows only when config.noiseSupported is set,
 * and wires the refresh button, so config must be read before the view is built. A status is
 * pushed in from outside through updateStatus and written by updateViews, which also runs at the
 * end of onViewCreated so that a status that arrived earlier still appears.
 */
package com.prilavan.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.telemetry.ProjectInfo;
import app.telemetry.ScheduleStatus;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceSchedulerFragment extends Fragment
{

    /**
     * Read from the arguments in onCreateView and sent with each refresh request.
     */
    private String      deviceId;
    private ProjectInfo config;
    /**
     * Null until updateStatus is first called; updateViews writes nothing while it is null.
     */
    private ScheduleStatus status;

    //
    // Layout views
    //
    private TextView updatedAtView;

    private TextView refTimeView;

    private TextView corrNumSamplesView;

    private TextView corrIntervalView;

    /**
     * Stays null without noise support, because onViewCreated looks up this view and the two below
     * only under config.noiseSupported.
     */
    private TextView noiseNumSamplesView;

    private TextView noiseIntervalView;

    private TextView txTimeView;

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment; state arrives
     * through the arguments set by newInstance.
     */
    public DeviceSchedulerFragment()
    {
    }

    /**
     * Blanks the shown values after a refresh request, so old numbers are not taken for the
     * answer; any exception is logged, not thrown.
     */
    private void clearViews() {
        try {
            updatedAtView.setText("");
            refTimeView.setText("");
            corrNumSamplesView.setText("");
            corrIntervalView.setText("");
            // The noise and transmit views exist only when config reports noise support.
            if (config.noiseSupported) {
                noiseNumSamplesView.setText("");
                noiseIntervalView.setText("");
                txTimeView.setText("");
            }
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

    /**
     * Leaves the views untouched until a status has been received and the view exists. The noise
     * and transmit fields are written under the same flag that decides whether their views were
     * looked up.
     */
    private void updateViews() {

        if (status != null && getView() != null) {

            // Date-only format in the device locale and time zone, so the time part of updatedAt
            // is not shown.
            final DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT );
            // 24-hour time with seconds. With UTC set below, a reference time one hour, two
            // minutes and three seconds past midnight UTC shows as 01:02:03 in any device time
            // zone.
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

            // Be sure to use UTC timezone in SimpleDateFormat
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            updatedAtView.setText(dateFormat.format(status.updatedAt) );
            refTimeView.setText(timeFormat.format(status.referenceTime));

            // Counts and intervals are shown as plain numbers, with no units.
            corrNumSamplesView.setText(String.valueOf(status.correlationNumSamples));
            corrIntervalView.setText(String.valueOf(status.correlationInterval));

            if (config.noiseSupported) {
                noiseNumSamplesView.setText(String.valueOf(status.noiseNumSamples));
                noiseIntervalView.setText(String.valueOf(status.noiseInterval));
                txTimeView.setText(String.valueOf(status.txTime));
            }
        }

    }

    /**
     * deviceId and config are kept in the arguments, so a fragment that the system recreates has
     * them too. config must be non-null, because onViewCreated and updateViews both read
     * config.noiseSupported.
     */
    public static DeviceSchedulerFragment newInstance(String deviceId, ProjectInfo config)
    {
        final DeviceSchedulerFragment fragment = new DeviceSchedulerFragment();
        final Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putSerializable("config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept as the result if reading the arguments or inflating throws.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // getArguments is null when the fragment was built without newInstance; the exception
            // is caught below and config stays null.
            deviceId = getArguments().getString("deviceId");
            config = (ProjectInfo) getArguments().getSerializable("config");
            view = inflater.inflate(R.layout.g5_device_scheduler_configuration_dialog, container, false);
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
            updatedAtView = view.findViewById(R.id.g5_device_scheduler_updated_at);
            refTimeView = view.findViewById(R.id.g5_device_scheduler_ref_time);

            corrNumSamplesView = view.findViewById(R.id.g5_device_scheduler_corr_num_samples);
            corrIntervalView = view.findViewById(R.id.g5_device_scheduler_corr_interval);

            // Rows are only switched to visible here; without noise support they keep the
            // visibility the layout gives them.
            if (config.noiseSupported) {
                //
                // Noise and transmit rows are only shown when supported
                //
                TableRow rowNoiseNumSamples = view.findViewById(R.id.g5_device_scheduler_row_noise_num_samples);
                TableRow rowNoiseInterval = view.findViewById(R.id.g5_device_scheduler_row_noise_interval);
                TableRow rowTxTime = view.findViewById(R.id.g5_device_scheduler_row_tx_time);

                rowNoiseNumSamples.setVisibility(View.VISIBLE);
                rowNoiseInterval.setVisibility(View.VISIBLE);
                rowTxTime.setVisibility(View.VISIBLE);

                noiseNumSamplesView = view.findViewById(R.id.g5_device_scheduler_noise_num_samples);
                noiseIntervalView = view.findViewById(R.id.g5_device_scheduler_noise_interval);
                txTimeView = view.findViewById(R.id.g5_device_scheduler_tx_time);
            }

            //
            // Refresh button
            //
            final Button button = view.findViewById(R.id.g5_device_scheduler_refresh_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only sends the request; the fields fill again when updateStatus is next
                    // called.
                    AppGlobals.getInstance().getLogger().fetchSchedulerConfig( deviceId );
                    clearViews();
                }
            });

            // Shows a status that arrived through updateStatus before the view existed.
            updateViews();
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

    /**
     * Stores any status, even before the view exists; a null status makes updateViews skip, so the
     * fields keep their last values.
     */
    public void  updateStatus(String deviceId, ScheduleStatus status) {
        this.status = status;
        updateViews();
    }

}
