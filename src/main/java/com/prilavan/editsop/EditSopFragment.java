/*
 * Android fragment for editing one SOP point: it shows type and state spinners, address and
 * comment fields, and sight and change-position buttons. It forwards the user's taps to an
 * EditSopPresenter and implements EditSopView so the presenter can push values and visibility
 * back. newInstance pairs the fragment with its presenter. onViewCreated looks up the views and
 * fills the spinners from the presenter's option lists; onResume then attaches the click listeners
 * and asks the presenter to bind the stored point. Most methods catch any Throwable and log it
 * through AppGlobals.logError, so a call made before the views exist is logged instead of
 * crashing.
 */
package com.prilavan.editsop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.leak.model.SopPoint;
import app.options.OptionItem;

import com.prilavan.R;
import com.prilavan.spinner.OptionSpinnerAdapter;
import com.prilavan.globals.AppGlobals;
import com.prilavan.leak.infowindow.SopMarker;

import java.util.List;

/**
 * The presenter is assigned only in newInstance. A fragment created through its no-argument
 * constructor has no presenter; count and handleBack check for that, and other calls log the
 * resulting exception.
 */
public class EditSopFragment extends Fragment implements EditSopView, View.OnClickListener {

    /**
     * The adapters map spinner positions to OptionItem entries and map stored codes back to
     * positions through findPositionByCode. They stay null until loadAdapters succeeds.
     */
    private OptionSpinnerAdapter typeAdapter;
    private OptionSpinnerAdapter stateAdapter;
    private ImageView backButton;
    private ImageView saveButton;
    private Spinner typeSpinner;
    private Spinner stateSpinner;
    private EditText addressField;
    private EditText commentField;
    private TextView sightTitleView;
    private TextView titleView;
    private ImageView changePositionButton;
    private EditSopPresenter presenter = null;
    private ImageView sightButton;
    private ImageView autoAddressButton;
    /**
     * Holds the last toast shown, so selectName can cancel it before showing the next message.
     */
    private Toast toast = null;


    /**
     * Asks the presenter to look up a street address for the marker or the stored location; the
     * presenter shows a toast when neither exists.
     */
    private void onAutoAddress() {
        try {
            presenter.requestAddress();
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    /**
     * Only the state is read from its spinner here. The type reaches saveSop through the
     * presenter's selectedSop, which syncView copies from getSelectedSopType.
     */
    private void onSave() {
        try {
            OptionItem selectedState = stateAdapter.getItem(stateSpinner.getSelectedItemPosition());
            String address = addressField.getText().toString();
            String comment = commentField.getText().toString();
            presenter.saveSop(selectedState, address, comment);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    /**
     * Flips the presenter's sight flag. The sight controls appear or disappear only on the next
     * syncView, which count triggers.
     */
    private void onChangePosition() {
        try {
            presenter.toggleSight();
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    /**
     * The presenter gets this fragment as its view, so presenter callbacks land on the setters
     * below.
     */
    public static EditSopFragment newInstance(SopPoint sop) {
        EditSopFragment f = new EditSopFragment();
        f.presenter = new EditSopPresenter(f, sop);
        return f;
    }

    /**
     * Each null check tests the other list.
     */
    private void loadAdapters(Context context) {
        try {
            // If a lookup fails, the presenter logs it and returns null. A failure in this block
            // leaves an adapter null, so later getItem or findPositionByCode calls on it throw and
            // are logged.
            List<OptionItem> statuses = presenter.getSopStatuses();
            List<OptionItem> types = presenter.getSopTypes();

            if (statuses != null) {
                typeAdapter = new OptionSpinnerAdapter(context, types);
                typeSpinner.setAdapter(typeAdapter);
            }
            if (types != null) {
                stateAdapter = new OptionSpinnerAdapter(context, statuses);
                stateSpinner.setAdapter(stateAdapter);
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_edit_sop, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The views found in onViewCreated are already set, since the lifecycle runs
            // onViewCreated before onResume. For an existing point, bindSop resets the fields to
            // the stored values on each resume.
            backButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            changePositionButton.setOnClickListener(this);
            sightButton.setOnClickListener(this);
            autoAddressButton.setOnClickListener(this);
            presenter.bindSop();
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public OptionItem getSelectedSopType() {
        OptionItem result=null;
        try {
            // Returns null when the adapter is missing or the lookup throws. syncView compares
            // this result by reference to spot a type change.
            result = typeAdapter.getItem(typeSpinner.getSelectedItemPosition());
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
        return result;
    }

    @Override
    public boolean isChangePositionVisible() {
        boolean result=false;
        try {
            result = changePositionButton.getVisibility() == View.VISIBLE;
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
        return result;
    }

    @Override
    public void selectIndex(int resId, boolean retry, boolean showInDialog) {
        // Resolves the string resource and hands it to selectName, whose toast uses only the text.
        selectName(getString(resId), retry, showInDialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            backButton = view.findViewById(R.id.buttonEditSopBack);
            saveButton = view.findViewById(R.id.buttonEditSopSave);
            typeSpinner = view.findViewById(R.id.spinnerEditSopType);
            stateSpinner = view.findViewById(R.id.spinnerEditSopState);
            addressField = view.findViewById(R.id.editTextEditSopAddress);
            commentField = view.findViewById(R.id.editTextEditSopComment);
            sightTitleView = view.findViewById(R.id.textViewSightTitle);
            titleView = view.findViewById(R.id.textViewEditSopTitle);
            changePositionButton = view.findViewById(R.id.imageViewChangePosition);
            sightButton = view.findViewById(R.id.imageViewSopSight);
            autoAddressButton = (ImageView) view.
                    findViewById(R.id.imageViewEditSopGetAutoAddress);
            // Runs after the lookups above because loadAdapters sets adapters on the spinner
            // fields found here.
            loadAdapters(view.getContext());
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public void setSopType(SopMarker.SopType type) {
        try {
            // The type's SQL code is mapped to a spinner position. A null type throws inside the
            // try, so the error is logged and the selection stays as it was.
            int pos = typeAdapter.findPositionByCode(type.sqlValue());
            typeSpinner.setSelection(pos);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public void selectName(String name, boolean retry, boolean showInDialog) {
        // Cancelling first makes the new message replace the one on screen instead of waiting
        // behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), name, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public boolean isPlaying() {
        // Playback is reported as the fragment's visibility.
        return isVisible();
    }

    @Override
    public int count() {
        // Each call has the presenter reconcile the cached type and the control visibility with
        // the screen. The count returned is 0 in every case.
        try {
            if (presenter != null) {
                presenter.syncView();
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
        return 0;
    }

    @Override
    public void setSightVisible(boolean isChecked) {
        // GONE rather than INVISIBLE makes the button and its title give up their layout space.
        // Both change together, and isSightVisible reads only the button.
        int visible=isChecked?View.VISIBLE:View.GONE;
        try {
            sightButton.setVisibility(visible);
            sightTitleView.setVisibility(visible);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public boolean isSightVisible() {
        boolean result=false;
        try {
            result = sightButton.getVisibility() == View.VISIBLE;
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
        return result;
    }

    @Override
    public void setSelectedState(int stateCode) {
        try {
            // The stored state code is converted to a position through the adapter.
            int value = stateAdapter.findPositionByCode(stateCode);
            stateSpinner.setSelection(value);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public void showSaveDialog(boolean hasChanges) {
        // hasChanges picks the positive label: true offers save_and_close, false offers resume.
        int ok = hasChanges ? R.string.save_and_close : R.string.resume;
        try {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.save_before_close_title).
                    setMessage(R.string.save_before_close_message).
                    setNegativeButton(R.string.do_not_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes without saving: the presenter removes any temporary marker
                            // and asks the main screen to close the edit view.
                            presenter.dismissMarker(false);
                        }
                    }).
                    setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    }).show();
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public void stop() {
        //nothing
    }



    @Override
    public void setComment(String tComment) {
        try {
            commentField.setText(tComment);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    /**
     * Removes the temporary marker from the map without closing the editor. This method is not
     * part of EditSopView.
     */
    public void clearMarker() {
        try{
            presenter.removeMarker();
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public void setChangePositionVisible(boolean visible) {
        int vis=visible?View.VISIBLE:View.GONE;
        try {
            changePositionButton.setVisibility(vis);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Each button id is routed to its handler; an id not listed matches no case and does
            // nothing.
            switch (v.getId()) {
                case R.id.buttonEditSopBack:
                    // Back goes through the presenter's onBack via handleBack.
                    handleBack();
                    break;
                case R.id.buttonEditSopSave:
                    onSave();
                    break;
                case R.id.imageViewChangePosition:
                    onChangePosition();
                    break;
                case R.id.imageViewEditSopGetAutoAddress:
                    onAutoAddress();
                    break;
                case R.id.imageViewSopSight:
                    // Both spinner selections are passed along with the placement point.
                    int selectedSopPos = typeSpinner.getSelectedItemPosition();
                    int selectedStatePos = stateSpinner.getSelectedItemPosition();
                    OptionItem selectedSopType = typeAdapter.getItem(selectedSopPos);
                    OptionItem selectedState = stateAdapter.getItem(selectedStatePos);
                    // The anchor is the horizontal centre of the sight button's top edge in screen
                    // coordinates. For a visible rect from (100,400) to (180,480), the point is
                    // (140,400).
                    Rect rect = new Rect();
                    sightButton.getGlobalVisibleRect(rect);
                    Point loc = new Point(rect.centerX(), rect.top);
                    presenter.placeSightMarker(loc, selectedSopType, selectedState);
                    break;

            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public boolean handleBack() {
        // Returns true only when there is no presenter. Otherwise it returns presenter.onBack,
        // which is false after showing the dialog or closing.
        return presenter != null ? presenter.onBack() : true;
    }

    @Override
    public void setAddress(String streetAddress) {
        try {
            addressField.setText(streetAddress);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public void setTitle(int sopId) {
        try {
            // The point id fills the format argument of edit_sop_id_title.
            String titleText = getString(R.string.edit_sop_id_title, sopId);
            titleView.setText(titleText);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    @Override
    public Object getCurrentItem() {
        // The presenter itself is reported as the current item.
        return presenter;
    }
}
