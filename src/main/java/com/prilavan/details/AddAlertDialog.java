/*
 * Shows a full-screen form for creating a new alert or editing an existing one, then hands the
 * entered values to the project host. The form is built in a fixed order. newInstance sets the
 * option lists, the leak and the position. onCreateView inflates the layout. onViewCreated binds
 * the views, attaches the listeners and adapters, and then calls fillForm, which selects spinner
 * entries and fills the text fields from the leak. A null leak means a new alert, which affects
 * the title, the visible buttons, the allowed priorities and statuses, and the record number sent
 * on save. The map flow can update the position later through setLeakPosition, and the address
 * through setAddress.
 */
package com.prilavan.details;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import app.options.OptionItem;
import app.options.OptionsManager;
import app.sample.GeoPoint;
import com.prilavan.R;
import com.prilavan.spinner.OptionSpinnerAdapter;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.prilavan.globals.ProjectHost;
import com.prilavan.leak.infowindow.LeakInfoMarker;
import com.prilavan.ui.filter.DiameterAdapter;
import com.views.AQSSpinnerEx;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddAlertDialog extends DialogFragment {
    private View cancelButton;
    private View saveButton;
    private View setLeakPositionButton;
    private TextView title;
    private AQSSpinnerEx prioritySpinner;
    private AQSSpinnerEx typeSpinner;
    private AQSSpinnerEx diameterSpinner;
    private AQSSpinnerEx statusSpinner;
    private AQSSpinnerEx natureSpinner;
    private AQSSpinnerEx causeSpinner;
    private AQSSpinnerEx materialSpinner;
    private AQSSpinnerEx coatingSpinner;
    private AQSSpinnerEx repairSpinner;
    private OptionSpinnerAdapter priorityAdapter;
    private OptionSpinnerAdapter typeAdapter;
    private OptionSpinnerAdapter statusAdapter;
    private OptionSpinnerAdapter natureAdapter;
    private OptionSpinnerAdapter causeAdapter;
    private OptionSpinnerAdapter materialAdapter;
    private OptionSpinnerAdapter coatingAdapter;
    private OptionSpinnerAdapter repairAdapter;
    private DiameterAdapter diameterAdapter;
    /**
     * Only newInstance assigns these lists. Each one feeds one spinner adapter and the index
     * lookups in fillForm, so a dialog created with the no-argument constructor leaves them null.
     */
    private List<OptionItem> priorities;
    private List<OptionItem> types;
    private List<OptionItem> statuses;
    private List<OptionItem> natures;
    private List<OptionItem> causes;
    private List<OptionItem> pipeMaterials;
    private List<OptionItem> pipeCoatings;
    private List<OptionItem> repairTypes;
    private EditText detectedDateEdit;
    private EditText repairDateEdit;
    /**
     * Both calendars start at the time the dialog object is created, and the pickers change only
     * year, month and day. The time of day saved with a date is therefore either the creation time
     * or the time stored on the leak.
     */
    private final Calendar detectedCalendar = Calendar.getInstance();
    private final Calendar repairCalendar = Calendar.getInstance();
    private EditText addressEdit;
    private EditText commentEdit;
    private View openGalleryButton;
    private ImageView navigateImage;
    private ImageView autoAddressImage;
    private LeakInfoMarker leak;
    /**
     * The point sent to addAlert on save. It may be null. newInstance sets it, and setLeakPosition
     * replaces it with a converted point.
     */
    private GeoPoint position;


    /**
     * Must run only after the adapters are attached in onViewCreated, because setSelection needs
     * the adapter's items to select an index.
     */
    private void fillForm() {

        try {

            final Dialog dlg = getDialog();

            // Stretches the dialog window to the full screen. When the dialog is absent, the
            // window is not resized.
            if(dlg != null)
                dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            int idxPriority = 0;
            int idxType = 0;
            int idxStatus = 0;
            int idxNature = 0;
            int idxCause = 0;
            // A new alert starts with material and coating at their second entry and every other
            // spinner at its first. For an existing leak, these defaults are overwritten by the
            // lookups below.
            int idxMaterial = 1;
            int idxCoating = 1;
            int idxRepair = 0;

            if(leak == null) {
                title.setText(R.string.title_new_alert);
                openGalleryButton.setVisibility(View.GONE);
                navigateImage.setVisibility(View.GONE);
            }
            else {
                openGalleryButton.setVisibility(View.VISIBLE);

                title.setText(getString(R.string.alert_id, leak.leak.m_nLeakID));

                final DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);

                // Priority is matched by display name and the others by code. For example, m_nType
                // 3 becomes "3", which selects the first item whose value prints as "3".
                idxPriority = indexOfPriority(leak.leak.m_tABC);
                idxType = indexOfCode(types, String.valueOf(leak.leak.m_nType));
                idxStatus = indexOfCode(statuses, leak.leak.m_tLeakStatus);
                idxNature = indexOfCode(natures, String.valueOf(leak.leak.m_nNature));
                idxCause = indexOfCode(causes, String.valueOf(leak.leak.m_nCause));
                idxMaterial = indexOfCode(pipeMaterials, String.valueOf(leak.leak.m_nPipeMaterial));
                idxCoating = indexOfCode(pipeCoatings, String.valueOf(leak.leak.m_nPipeCoating));
                idxRepair = indexOfCode(repairTypes, String.valueOf(leak.leak.m_nRepairType));

                prioritySpinner.setSelection(idxPriority);
                typeSpinner.setSelection(idxType);
                statusSpinner.setSelection(idxStatus);
                natureSpinner.setSelection(idxNature);
                causeSpinner.setSelection(idxCause);
                repairSpinner.setSelection(idxRepair);

                // A diameter of -1 means none is stored, so the spinner keeps the adapter's
                // initial choice. Any other value selects the closest entry that nearestIndex
                // finds.
                if (leak.leak.m_nPipeDiameter != -1) {
                    diameterSpinner.setSelection(diameterAdapter.nearestIndex(leak.leak.m_nPipeDiameter));
                }

                if(leak.leak.m_tAddress != null) {
                    addressEdit.setText(leak.leak.m_tAddress);
                }

                if(leak.leak.m_tComment != null) {
                    commentEdit.setText(leak.leak.m_tComment);
                }

                // A zero date means it was never set. The calendar then keeps its construction
                // time and the field stays empty, so save will still require a detection date.
                if(leak.leak.m_nDetectionDate != 0) {
                    Date date = new Date(leak.leak.m_nDetectionDate);
                    detectedCalendar.setTime(date);
                    detectedDateEdit.setText(df.format(date));
                }

                if(leak.leak.m_nRepairDate != 0) {
                    Date date = new Date(leak.leak.m_nRepairDate);
                    repairCalendar.setTime(date);
                    repairDateEdit.setText(df.format(date));
                }
            }

            // Applied in both branches, so a new alert also gets its index-1 defaults for material
            // and coating.
            materialSpinner.setSelection(idxMaterial);
            coatingSpinner.setSelection(idxCoating);
        }
        catch (Throwable err) { AppGlobals.logError(err); }
    }

    /**
     * Returns the first index whose value, printed as a string, equals code. It returns 0 when
     * nothing matches, and also when the list is null or an error is logged. For example, values
     * 1, 2, 5 with code "5" give 2, and code "9" gives 0.
     */
    private int indexOfCode(List<OptionItem> list, String code) {
        try {
            for(int i = 0; i < list.size(); ++i) {
                final OptionItem opt = list.get(i);
                if(String.valueOf(opt.getValue()).equals(code))
                    return i;
            }
        }
        catch (Throwable err) { AppGlobals.logError(err); }
        return 0;
    }

    /**
     * The state and priority lists are copied into new ArrayLists before they are trimmed, so
     * removing entries here does not alter the lists held by the options manager. The other lists
     * are passed on unchanged.
     */
    public static AddAlertDialog newInstance(LeakInfoMarker leak, GeoPoint position, OptionsManager options) {
        final AddAlertDialog dlg = new AddAlertDialog();

        List<OptionItem> alertStates = new ArrayList<>(options.getAlertStates());
        List<OptionItem> alertPriorities = new ArrayList<>(options.getAlertPriorities());

        if(leak == null) {
            // A new alert cannot take the last priority. indexOfPriority runs only for an existing
            // leak, so its last-index fallback always works on the full list.
            alertPriorities.remove(alertPriorities.size() - 1);

            List<OptionItem> statuses = new ArrayList<>();

            // a new alert may only take status 6 or 10
            for(OptionItem status : alertStates) {
                if(status.getValue() == 6 || status.getValue() == 10)
                    statuses.add(status);
            }

            alertStates = statuses;
        }

        dlg.priorities = alertPriorities;
        dlg.types = options.getAlertTypes();
        dlg.statuses = alertStates;
        dlg.natures = options.getNatureOfBreakCodes();
        dlg.causes = options.getCauseOfBreakCodes();
        dlg.pipeMaterials = options.getMaterials();
        dlg.pipeCoatings = options.getPipeCoatingCodes();
        dlg.repairTypes = options.getRepairCodes();

        dlg.leak = leak;
        dlg.position = position;

        return dlg;
    }

    /**
     * Closes the soft keyboard attached to the window that holds view. It does nothing if the
     * input method service is unavailable.
     */
    public static void hideKeyboard(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // falls back to the last priority when no name matches
    private int indexOfPriority(String abc) {
        // The fallback is also used if the loop throws. For example, with four priorities, an
        // unknown name gives index 3.
        final int none = priorities.size() - 1;

        try {
            for(int i = 0; i < priorities.size(); ++i) {
                final OptionItem item = priorities.get(i);
                if(item.getDisplayName().equals(abc))
                    return i;
            }
        }
        catch (Throwable err) { AppGlobals.logError(err); }

        return none;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation or window setup throws, the error is logged and the view from super is
        // returned instead.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        try {
            view = inflater.inflate(R.layout.dialog_add_alert, container, false);

            // requestFeature has to run before the dialog's content is set, which is why it is
            // called during view creation. The transparent background removes the window's default
            // backdrop.
            final Window window = getDialog().getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        catch (Throwable err) { AppGlobals.logError(err); }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            title = view.findViewById(R.id.addAlertTitle);
            prioritySpinner = view.findViewById(R.id.addAlertPriority);
            typeSpinner = view.findViewById(R.id.addAlertType);
            statusSpinner = view.findViewById(R.id.addAlertStatus);
            natureSpinner = view.findViewById(R.id.addAlertNature);
            causeSpinner = view.findViewById(R.id.addAlertCause);
            materialSpinner = view.findViewById(R.id.addAlertMaterial);
            coatingSpinner = view.findViewById(R.id.addAlertCoating);
            repairSpinner = view.findViewById(R.id.addAlertRepair);
            diameterSpinner = view.findViewById(R.id.addAlertDiameter);
            addressEdit = view.findViewById(R.id.addAlertAddress);
            commentEdit = view.findViewById(R.id.addAlertComment);
            detectedDateEdit = view.findViewById(R.id.calendarViewDetected);
            cancelButton = view.findViewById(R.id.addAlertButtonCancel);
            saveButton = view.findViewById(R.id.addAlertButtonSave);
            setLeakPositionButton = view.findViewById(R.id.addAlertButtonSetLeakPosition);
            openGalleryButton = view.findViewById(R.id.addAlertButtonOpenGallery);
            navigateImage = view.findViewById(R.id.addAlertNavigate);
            autoAddressImage = view.findViewById(R.id.addAlertAutoAddressImageView);

            navigateImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (leak == null)
                            AppGlobals.log("Leak dialog without Leak");
                        else {
                            // Copies the leak's longitude and latitude into a new GeoPoint, which
                            // the activity then navigates to.
                            final GeoPoint position = new GeoPoint(leak.getPosition().m_nLongitude, leak.getPosition().m_nLatitude);
                            AppGlobals.getInstance().getActivity().navigateTo(position);
                        }
                    } catch (Throwable err) {
                        AppGlobals.logError(err);
                    }
                }
            });

            autoAddressImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final ProjectHost host = AppGlobals.getInstance().getLogger();
                        final GeoPoint pos;

                        // An explicitly set position always wins. Without one, an existing leak
                        // uses its own position and a new alert asks the host for an estimated
                        // location.
                        if(leak == null) {
                            if(position == null)
                                pos = host.estimateLocation();
                            else
                                pos = position;
                        }
                        else {
                            if(position == null)
                                pos = leak.getPosition();
                            else
                                pos = position;
                        }

                        // If no point could be determined, the address lookup is skipped.
                        if(pos != null)
                            host.fetchAddress(pos);
                    } catch (Throwable err) {
                        AppGlobals.logError(err);
                    }
                }
            });

            detectedDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens at the date the calendar currently holds. Calendar and
                    // DatePickerDialog both count months from zero, so the month passes through
                    // without adjustment.
                    final int year = detectedCalendar.get(Calendar.YEAR);
                    final int month = detectedCalendar.get(Calendar.MONTH);
                    final int day = detectedCalendar.get(Calendar.DAY_OF_MONTH);

                    final DatePickerDialog dialog = new DatePickerDialog(AddAlertDialog.this.getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    hideKeyboard(AddAlertDialog.this.getActivity(), detectedDateEdit);

                                    // Only the date fields change. The time of day already in
                                    // detectedCalendar is kept for save.
                                    detectedCalendar.set(Calendar.YEAR, year);
                                    detectedCalendar.set(Calendar.MONTH, month);
                                    detectedCalendar.set(Calendar.DAY_OF_MONTH, day);

                                    final DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
                                    detectedDateEdit.setText(df.format(detectedCalendar.getTime()));
                                }
                            }, year, month, day);
                    dialog.show();
                }
            });

            // This view is bound here, separately from the others, but still before its click
            // listener is attached.
            repairDateEdit = view.findViewById(R.id.calendarViewRepair);

            repairDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int year = repairCalendar.get(Calendar.YEAR);
                    final int month = repairCalendar.get(Calendar.MONTH);
                    final int day = repairCalendar.get(Calendar.DAY_OF_MONTH);

                    final DatePickerDialog dialog = new DatePickerDialog(AddAlertDialog.this.getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    hideKeyboard(AddAlertDialog.this.getActivity(), repairDateEdit);

                                    // Works like the detection picker, but updates repairCalendar
                                    // and the repair field.
                                    repairCalendar.set(Calendar.YEAR, year);
                                    repairCalendar.set(Calendar.MONTH, month);
                                    repairCalendar.set(Calendar.DAY_OF_MONTH, day);

                                    final DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
                                    repairDateEdit.setText(df.format(repairCalendar.getTime()));
                                }
                            }, year, month, day);
                    dialog.show();
                }
            });

            // One adapter per list from newInstance. The diameter adapter builds its own entries
            // from the activity.
            diameterAdapter = new DiameterAdapter(getActivity());
            priorityAdapter = new OptionSpinnerAdapter(getActivity(), priorities);
            typeAdapter = new OptionSpinnerAdapter(getActivity(), types);
            statusAdapter = new OptionSpinnerAdapter(getActivity(), statuses);
            natureAdapter = new OptionSpinnerAdapter(getActivity(), natures);
            causeAdapter = new OptionSpinnerAdapter(getActivity(), causes);
            materialAdapter = new OptionSpinnerAdapter(getActivity(), pipeMaterials);
            coatingAdapter = new OptionSpinnerAdapter(getActivity(), pipeCoatings);
            repairAdapter = new OptionSpinnerAdapter(getActivity(), repairTypes);

            prioritySpinner.setAdapter(priorityAdapter);
            typeSpinner.setAdapter(typeAdapter);
            diameterSpinner.setAdapter(diameterAdapter);
            statusSpinner.setAdapter(statusAdapter);
            natureSpinner.setAdapter(natureAdapter);
            causeSpinner.setAdapter(causeAdapter);
            materialSpinner.setAdapter(materialAdapter);
            coatingSpinner.setAdapter(coatingAdapter);
            repairSpinner.setAdapter(repairAdapter);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Closes the dialog through the activity rather than calling dismiss
                        // directly.
                        AppGlobals.getInstance().getActivity().dismissAddAlert();
                    }
                    catch (Throwable err) { AppGlobals.logError(err); }
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        final CharSequence requireFieldMsg = getString(R.string.require_field_msg);
                        final String detectedDate = detectedDateEdit.getText().toString();

                        // The detection date is the only required field. An empty field shows an
                        // error on that input and stops the save, so the dialog stays open.
                        if(detectedDate.isEmpty()) {
                            detectedDateEdit.setError(requireFieldMsg);
                            return;
                        }

                        final ProjectHost host = AppGlobals.getInstance().getLogger();
                        // -1 marks a new record. Otherwise the existing leak's ID is sent.
                        final int recordNum = leak == null ? -1 : leak.leak.m_nLeakID;

                        final OptionItem priority = (OptionItem) prioritySpinner.getSelectedItem();
                        final OptionItem type = (OptionItem) typeSpinner.getSelectedItem();
                        final OptionItem status = (OptionItem) statusSpinner.getSelectedItem();
                        final OptionItem nature = (OptionItem) natureSpinner.getSelectedItem();
                        final OptionItem cause = (OptionItem) causeSpinner.getSelectedItem();
                        final OptionItem material = (OptionItem) materialSpinner.getSelectedItem();
                        final OptionItem coating = (OptionItem) coatingSpinner.getSelectedItem();
                        final OptionItem repair = (OptionItem) repairSpinner.getSelectedItem();
                        final String address = addressEdit.getText().toString();
                        final String comment = commentEdit.getText().toString();
                        final String repairDate = repairDateEdit.getText().toString();

                        // The cast assumes the diameter adapter supplies Double items, which are
                        // unboxed here.
                        final double diameter = (double)diameterSpinner.getSelectedItem();
                        final Date detectDate = detectedCalendar.getTime();
                        // An empty repair field sends null even though repairCalendar always holds
                        // a date. The detection date always comes from its calendar.
                        final Date _repairDate = repairDate.isEmpty() ? null : repairCalendar.getTime();

                        if(position != null)
                            AppGlobals.log(position.toString());

                        host.addAlert(recordNum, position, priority, type, status, nature, cause, material, coating,
                                repair, diameter, detectDate, _repairDate, address, comment);

                        // Reached only when addAlert returns normally. Any exception keeps the
                        // dialog open.
                        AddAlertDialog.this.dismiss();
                    }
                    catch (Throwable err) { AppGlobals.logError(err); }
                }
            });

            openGalleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The upload screen is tied to an existing leak ID, so the button does
                        // nothing for a new alert, where fillForm also hides it.
                        if (leak != null)
                            AppGlobals.getInstance().getActivity().showImageUpload("alert", leak.leak.m_nLeakID);
                    } catch (Throwable err) {
                        AppGlobals.logError(err);
                    }
                }
            });

            setLeakPositionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final MainScreenController screen = AppGlobals.getInstance().getActivity();
                        // The listener is added before showLeakPosition, so this dialog is registered
                        // by the time the leak position panel appears.
                        screen.hideDialog(AddAlertDialog.this);
                        screen.showLeakPosition();
                    }
                    catch (Throwable err) {
                        AppGlobals.logError(err);
                    }
                }
            });

            // Called last, once every view, listener and adapter is in place.
            fillForm();
        }
        catch (Throwable err) { AppGlobals.logError(err); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the result of host.toWgs84, not the raw point. Save and the auto-address button
     * both use it. If the lookup throws, the previous position is kept.
     */
    public void setLeakPosition(GeoPoint position) {
        try {
            final ProjectHost host = AppGlobals.getInstance().getLogger();
            this.position = host.toWgs84(position);
        }
        catch (Throwable err) { AppGlobals.logError(err); }
    }

    /**
     * Replaces the address text. If called before onViewCreated, addressEdit is still null, so the
     * error is logged and the text is lost.
     */
    public void setAddress(String address) {
        try {
            addressEdit.setText(address);
        }
        catch (Throwable err) { AppGlobals.logError(err); }
    }
}
