/*
 * Shows the settings dialog as the view half of a view/presenter pair. It owns the widgets and the
 * filter adapter, while SettingsPresenterImpl, created in onCreate with this fragment, decides
 * what to apply. Setup runs in three steps: onCreate, then onViewCreated (find widgets, build
 * filters, attach click listeners), then onResume (sync the pipes box, route dismissal to
 * applyAndClose, snapshot filter states through loadState). When applying, the presenter reads
 * back the user's choices through isPipesChecked, getFilterStates and the get*Filters methods.
 * selectName and stop share notificationShown, notificationHideTime and hideNotificationTask to
 * slide a message line in and out.
 */
package com.prilavan.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainActivity;
import com.prilavan.globals.ProjectHost;
import com.prilavan.ui.filter.FilterExpandableAdapter;
import com.prilavan.ui.filter.option.AssetFilter;
import com.prilavan.ui.filter.option.DeviceFilter;
import com.prilavan.ui.filter.option.FilterGroup;
import com.prilavan.ui.filter.option.StatusFilter;

import app.leak.model.SqlValued;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings dialog with a pipes toggle, an expandable list of alert, SOP and sensor filters, and a
 * sliding notification line. Every entry point catches Throwable and hands it to
 * AppGlobals.logError, so a failure leaves fields at their defaults instead of propagating.
 */
public class SettingsFragment extends DialogFragment implements SettingsView, View.OnClickListener
{
    private CheckBox pipesCheckBox;
    private ExpandableListView filtersList;
    private View advancedButton;
    private View doneButton;
    private View logoutButton;
    private TextView notificationView;
    /**
     * True from the slide-in in selectName until stop() runs, so back-to-back messages do not
     * replay the in-animation.
     */
    private boolean notificationShown;
    /**
     * Wall-clock deadline in milliseconds read by hideNotificationTask; only set for timed
     * messages.
     */
    private long notificationHideTime;
    private SettingsPresenter presenter;
    /**
     * Null until loadFilters finds a host; while it is null, getFilterStates and the get*Filters
     * methods return null.
     */
    private FilterExpandableAdapter filtersAdapter;
    // Hides the notification once its display time has passed, otherwise checks again later
    private Runnable hideNotificationTask = new Runnable()
    {
        @Override
        public void run()
        {
            // A later timed message can push the deadline out while this task is already queued,
            // so it re-posts itself for the remaining time instead of hiding early.
            if (System.currentTimeMillis() > notificationHideTime)
                SettingsFragment.this.stop();
            else
                notificationView.postDelayed(this, notificationHideTime - System.currentTimeMillis());
        }
    };

    @Override
    public boolean handleBack()
    {
        return false;
    }
    @Override
    public boolean isPlaying()
    {
        return true;
    }

    @Override
    public int count()
    {
        // Refreshes the host's data and layers, then runs the presenter's own count. It returns
        // the presenter's result, or 0 when there is no host or anything throws.
        int nResult = 0;

        try
        {
            ProjectHost host = AppGlobals.getInstance().getLogger();
            if (host != null)
            {
                host.update();
                host.updateLayers();
                nResult = presenter.count();

                // loadFilters does nothing without a host, so a dialog created before the host
                // existed gets its filter list built on the first count that finds one.
                if(filtersAdapter == null)
                    loadFilters();
            }
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }

        return nResult;
    }
    @Override
    public void selectIndex(int nTitle, boolean enableTimeout, boolean bExtended)
    {
        // Resolves the string resource, then shows the text through selectName with the same
        // timeout and extended flags.
        try { selectName(getString(nTitle), enableTimeout, bExtended); }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
    @Override
    public void selectName(String strTitle, boolean enableTimeout, boolean bExtended)
    {
        // These animation and padding calls run before the try block, so a failure here reaches
        // the caller instead of logError.
        Animation ainTrans = AnimationUtils.makeInAnimation(getContext(), true);
        Animation aoutTrans = AnimationUtils.makeOutAnimation(getContext(), false);

        notificationView.setPadding(getResources().getDimensionPixelSize(R.dimen.notification_padding),
                getResources().getDimensionPixelSize(R.dimen.notification_padding),
                getResources().getDimensionPixelSize(R.dimen.notification_bottom_padding),
                getResources().getDimensionPixelSize(R.dimen.notification_bottom_padding));

        try
        {
            // The view must be made visible when the slide-in starts, because stop() leaves it
            // GONE.
            ainTrans.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                    { notificationView.setVisibility(View.VISIBLE); }
                @Override
                public void onAnimationEnd(Animation animation) { }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            aoutTrans.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation)
                    { notificationView.setVisibility(View.GONE); }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // A second message while one is already shown only swaps the text, so the line does
            // not slide in twice.
            if(!notificationShown)
            {
                notificationView.startAnimation(ainTrans);
                notificationShown = true;
            }

            notificationView.setText(strTitle);

            // A timed message can be tapped away and hides itself after 4000 ms. An untimed one
            // stays until stop() is called.
            if(enableTimeout)
            {
                notificationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                        { stop(); }
                });
                // The deadline and the delay must use the same 4000 ms. A second timed call moves
                // the deadline and posts another task, and each run re-checks the deadline.
                notificationHideTime = System.currentTimeMillis() + 4000;
                notificationView.postDelayed(hideNotificationTask, 4000);
            }
            else
            {
                // Keeps a timer left over from an earlier timed message from hiding this
                // untimed text.
                notificationView.removeCallbacks(hideNotificationTask);
                notificationView.setOnClickListener(null);
            }
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
    /**
     * Does nothing when no notification is shown. The flag is cleared first so the next selectName
     * slides in again. If getContext() returns null, only the flag is cleared; the view, its click
     * listener and any pending hide task stay as they are.
     */
    @Override
    public void stop()
    {
        if(notificationShown)
        {
            notificationShown = false;

            Context context = getContext();
            if(context != null)
            {
                // The out-animation's listener sets GONE only when the slide ends, so the text
                // stays visible while it moves out.
                Animation aoutTrans = AnimationUtils.makeOutAnimation(context, false);

                aoutTrans.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation)
                        { notificationView.setVisibility(View.GONE); }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                notificationView.startAnimation(aoutTrans);
                notificationView.setOnClickListener(null);
                // Cancels any queued deadline check, so it cannot call stop() on a message shown
                // later by selectName.
                notificationView.removeCallbacks(hideNotificationTask);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Starts the box from the host's current pipes state, so applyAndClose sees
            // pipesChanged only if the user toggled it.
            boolean isShowingPipes = AppGlobals.getInstance().getLogger().isPipesEnabled();
            pipesCheckBox.setChecked(isShowingPipes);

            // Any dismissal of the dialog applies the settings through the presenter, not only the
            // Done button.
            getDialog().setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                    { presenter.applyAndClose(); }
            });

            // Taken after loadFilters built the adapter in onViewCreated, so applyAndClose can
            // tell which groups the user changed while the dialog was open.
            presenter.loadState();
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // If construction throws, presenter stays null and every later presenter call fails into
        // logError.
        try{ presenter = new SettingsPresenterImpl(this); }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View vResult = super.onCreateView(inflater, container, savedInstanceState);

        // If inflation throws, the view from the superclass is returned instead.
        try{ vResult = inflater.inflate(R.layout.layout_settings, container, false); }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }

        return vResult;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            pipesCheckBox = (CheckBox)view.findViewById(R.id.checkboxShowPipes);
            filtersList = (ExpandableListView) view.findViewById(R.id.expandableListFilters);
            advancedButton = view.findViewById(R.id.buttonSettingsAdvanced);
            notificationView = (TextView) view.findViewById(R.id.textViewSettingsNotification);
            doneButton = view.findViewById(R.id.buttonSettingsDone);
            logoutButton = view.findViewById(R.id.imageViewLogout);

            // If no host exists yet, the list stays without an adapter until count() retries.
            loadFilters();

            setClickListeners();

            presenter.hasHost();
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
    @Override
    public Object getCurrentItem()
    {
        return presenter;
    }
    @Override
    public boolean isPipesChecked()
    {
        // Returns false if the checkbox was never found or reading it throws.
        boolean isPipesChecked = false;
        try
        {
            isPipesChecked = pipesCheckBox.isChecked();
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
        return isPipesChecked;
    }
    public int setClickListeners()
    {
        // Returns 0 once all three buttons route to onClick, or 39 if any assignment threw.
        // Listeners set before the throw stay in place.
        int nResult = 0;
        try
        {
            advancedButton.setOnClickListener(this);
            logoutButton.setOnClickListener(this);
            doneButton.setOnClickListener(this);
        }
        // Could happen anywhere
        catch (Throwable e)
        {
            AppGlobals.logError(e);
            nResult = 39;
        }
        return nResult;
    }
    @Override
    public List<StatusFilter> getAlertFilters()
    {
        // Returns null, not an empty list, when no alert filter is checked or the adapter is
        // missing. Index i of the adapter's group array stands for the enum constant with ordinal
        // i, the same mapping loadFilters uses. For example, fvals {false, true, true} gives a
        // list holding values[1] and values[2].
        List<StatusFilter> result = null;
        try
        {
            boolean[] fvals = filtersAdapter.getGroupFilters(FilterGroup.ALERTS.ordinal());
            StatusFilter[] values = StatusFilter.values();

            int i = 0, length = fvals.length;
            for (; i < length; i++)
                if(fvals[i])
                {
                    if(result == null)
                        result = new ArrayList<>();
                    result.add(values[i]);
                }
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
        return result;
    }
    @Override
    public List<AssetFilter> getSopFilters()
    {
        // Uses the same ordinal mapping and null-for-none rule as getAlertFilters, over the SOP
        // group and AssetFilter constants.
        List<AssetFilter> result = null;
        try
        {
            boolean[] fvals = filtersAdapter.getGroupFilters(FilterGroup.SOPS.ordinal());
            AssetFilter[] values = AssetFilter.values();

            int i = 0, length = fvals.length;
            for (; i < length; i++)
                if(fvals[i])
                {
                    if(result == null)
                        result = new ArrayList<>();
                    result.add(values[i]);
                }
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
        return result;
    }
    @Override
    public List<DeviceFilter> getSensorFilters()
    {
        // Uses the same ordinal mapping and null-for-none rule as getAlertFilters, over the sensor
        // group and DeviceFilter constants.
        List<DeviceFilter> result = null;
        try
        {
            boolean[] fvals = filtersAdapter.getGroupFilters(FilterGroup.SENSORS.ordinal());
            DeviceFilter[] values = DeviceFilter.values();

            int i = 0, length = fvals.length;
            for (; i < length; i++)
                if(fvals[i])
                {
                    if(result == null)
                        result = new ArrayList<>();
                    result.add(values[i]);
                }
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
        return result;
    }
    @Override
    public boolean[][] getFilterStates()
    {
        // Returns null when loadFilters has not yet attached an adapter; the presenter stores and
        // compares whatever this returns.
        boolean[][] result = null;
        try
            { if(filtersAdapter != null) result = filtersAdapter.getAllFilters(); }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
        return result;
    }

    /**
     * Replaces the adapter on each call, so checkbox states already in the list are dropped and
     * rebuilt from the host's current values. Each host value is mapped through getFilter to its
     * enum constant, whose ordinal marks a slot true. For example, with four StatusFilter
     * constants and alert values mapping to ordinals 0 and 2, alertFilters becomes {true, false,
     * true, false}. A null list leaves its group all false, and a repeated value sets the same
     * slot again.
     */
    private void loadFilters()
    {
        try
        {
            ProjectHost host = AppGlobals.getInstance().getLogger();

            if(host != null)
            {
                List<SqlValued> alertLayers = host.getAlertFilterValues();
                List<SqlValued> sopLayers = host.getSopFilterValues();
                List<SqlValued> sensorLayers = host.getSensorFilterValues();

                boolean[] alertFilters = new boolean[StatusFilter.values().length];
                boolean[] sopFilters = new boolean[AssetFilter.values().length];
                boolean[] sensorFilters = new boolean[DeviceFilter.values().length];

                filtersAdapter = new FilterExpandableAdapter(getContext());
                // The adapter is attached before any group state is set, so if mapping a value
                // throws, the list keeps a new adapter with no states applied.
                filtersList.setAdapter(filtersAdapter);

                int i = 0;
                if(alertLayers != null)
                    for (; i < alertLayers.size(); i++)
                        alertFilters[StatusFilter.getFilter(alertLayers.get(i)).ordinal()] = true;
                if(sopLayers != null)
                    for (i = 0; i < sopLayers.size(); i++)
                        sopFilters[AssetFilter.getFilter(sopLayers.get(i)).ordinal()] = true;
                if(sensorLayers != null)
                    for (i = 0; i < sensorLayers.size(); i++)
                        sensorFilters[DeviceFilter.getFilter(sensorLayers.get(i)).ordinal()] = true;

                filtersAdapter.setGroupFilters(FilterGroup.ALERTS, alertFilters);
                filtersAdapter.setGroupFilters(FilterGroup.SENSORS, sensorFilters);
                filtersAdapter.setGroupFilters(FilterGroup.SOPS, sopFilters);
            }
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }

    /**
     * Asks before logging out. Yes logs the host out and then calls dismiss() on this fragment; No only
     * closes the prompt.
     */
    private void confirmLogout()
    {
        try
        {
            // The prompt is built on the activity held by AppGlobals rather than on this
            // fragment's context.
            MainActivity activity = AppGlobals.getInstance().getActivity();

            new AlertDialog.Builder(activity)
                .setTitle(R.string.logout)
                .setMessage(R.string.message_logout)
                .setPositiveButton(R.string.selection_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            ProjectHost host = AppGlobals.getInstance().getLogger();
                            MainActivity activity = AppGlobals.getInstance().getActivity();

                            // If signOut throws, dismiss is skipped and the settings dialog stays
                            // open.
                            host.signOut();
                            SettingsFragment.this.dismiss();
                        } catch (Throwable e) { AppGlobals.logError(e); }
                    }
                })
                .setNegativeButton(R.string.selection_no, null)
                .create().show();
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            // Done dismisses first and then applies. applyAndClose is also attached to the
            // dialog's dismiss listener in onResume.
            switch (view.getId())
            {
                case R.id.imageViewLogout:
                    confirmLogout();
                    break;
                case R.id.buttonSettingsDone:
                    dismiss();
                    presenter.applyAndClose();
                    break;
                case R.id.buttonSettingsAdvanced:
                    presenter.openAdvanced();
                    break;
            }
        }
        // Could happen anywhere
        catch (Throwable e) { AppGlobals.logError(e); }
    }
}
