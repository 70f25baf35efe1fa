package com.prilavan.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.telemetry.ProjectInfo;
import app.telemetry.ScheduleStatus;
import app.telemetry.SignalReading;
import app.api.telemetry.records.Record;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

import java.util.List;

public class BitAndStatusDialog extends DialogFragment implements View.OnClickListener {

    BitAndStatusPagerAdapter    pagerAdapter;
    ViewPager                   pager;
    private LinearLayout        buttonsBar;
    private Button              nextButton;
    private Button              backButton;
    private Button              closeButton;
    private String              deviceId;
    private ProjectInfo         deviceStatus;

    /**
     * Create a new instance of BitAndStatusDialog and pass device ID
     *
     * @param deviceId          device ID
     * @param deviceInfo        device project information
     * @return                  instance of BitAndStatusDialog
     */
    public static BitAndStatusDialog newInstance(String deviceId, ProjectInfo deviceInfo) {
        BitAndStatusDialog _instance    = new BitAndStatusDialog();

        // deviceId and deviceStatus are kept in the fragment arguments, so a dialog that the
        // system recreates has them too.
        Bundle _args    = new Bundle();

        _args.putString("deviceId", deviceId);
        _args.putSerializable("deviceStatus", deviceInfo);
        _instance.setArguments(_args);


        return _instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Window _window  = getDialog().getWindow();

        deviceId        = getArguments().getString("deviceId");
        deviceStatus    = (ProjectInfo) getArguments().getSerializable("deviceStatus");

        if (_window != null) {
            // requestFeature must run before the dialog's content is set, so the title bar is
            // removed before the layout is inflated.
            _window.requestFeature(Window.FEATURE_NO_TITLE);            // hiding title bar of this dialog
            _window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return inflater.inflate(R.layout.dialog_device_bit_and_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The pager adapter exists only from here on. addStatusMessage, addSchedulerStatus and addResults must
        // not be called before onViewCreated.
        pagerAdapter    = new BitAndStatusPagerAdapter(getChildFragmentManager(), BitAndStatusPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, deviceId, deviceStatus);

        pager   = view.findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}
            @Override
            public void onPageScrollStateChanged(int i) {}
            @Override
            public void onPageSelected(int i) {
                // For page i of getCount(): with 3 pages, i=0 enables next, disables back and hides
                // close, while i=2 disables next, enables back and shows close. With 1 page, i=0
                // is also the last page.
                int closeButtonVisibility   = i == pagerAdapter.getCount() - 1 ? View.VISIBLE : View.GONE;
                boolean nextEnabled         = i < pagerAdapter.getCount() - 1;
                boolean backEnabled         = i > 0;

                nextButton.setEnabled(nextEnabled);
                backButton.setEnabled(backEnabled);
                closeButton.setVisibility(closeButtonVisibility);
            }
        });

        buttonsBar      = view.findViewById(R.id.deviceBitAndStatusButtonsBar);
        nextButton      = view.findViewById(R.id.deviceBitAndStatusNextButton);
        backButton      = view.findViewById(R.id.deviceBitAndStatusBackButton);
        closeButton     = view.findViewById(R.id.deviceBitAndStatusCloseButton);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // navigation buttons are shown only for devices whose ID starts with "000"
        int _visibility  = deviceId.startsWith("000") ? View.VISIBLE : View.GONE;

        // Without the bar, a single-page dialog shows none of next, back or close.
        buttonsBar.setVisibility(_visibility);
    }

    /**
     * Pass a signal reading to the status message tab
     *
     * @param deviceId         device ID
     * @param reading          signal reading to display
     */
    public void addStatusMessage(String deviceId, SignalReading reading) {
       pagerAdapter.addStatusMessage(deviceId, reading);
    }

    /**
     * Pass a scheduler status to the scheduler tab
     *
     * @param deviceId         device ID
     * @param status           scheduler status to display
     */
    public void addSchedulerStatus(String deviceId, ScheduleStatus status) {
        pagerAdapter.addSchedulerStatus(deviceId, status);
    }

    /**
     * Pass all BIT results to result tab
     *
     * @param deviceId     device ID
     * @param newResults   list of BIT records
     */
    public void addResults(String deviceId, List<Record> newResults) {
        pagerAdapter.addResults(deviceId, newResults);
    }

    @Override
    public void onClick(View view) {
        int index;

        try {
            switch (view.getId()) {
                case R.id.deviceBitAndStatusBackButton: {
                    // Back and Next move one page with a smooth scroll. ViewPager clamps an index
                    // outside 0..count-1 to the nearest page.
                    index       = pager.getCurrentItem() - 1;
                    break;
                }
                case R.id.deviceBitAndStatusNextButton: {
                    index       = pager.getCurrentItem() + 1;
                    break;
                }
                // Close dismisses and returns early, skipping the page change below.
                case R.id.deviceBitAndStatusCloseButton: { dismiss();
                                                                    return;
                }
                default : return;
            }

            pager.setCurrentItem(index, true);

        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }
}
