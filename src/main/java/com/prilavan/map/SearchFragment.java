/*
 * Shows a search bar that looks up either an address or a sensor ID through the project host and
 * can send the activity to navigate to a selected point. newInstance sets the first SearchType;
 * onViewCreated finds the text field and both buttons, and onResume then attaches this fragment as
 * their click listener, so clicks work only after both have run. count(), the repeating refresh
 * from PlaybackControl, keeps the navigate button enabled only while a selection is set and
 * switches the hint and keyboard type to match the search type. The selection is set from outside
 * with setSelectedItem and cleared by setSearchType.
 */
package com.prilavan.map;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.sample.GeoPoint;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.prilavan.globals.PlaybackControl;
import com.prilavan.globals.ProjectHost;

public class SearchFragment extends Fragment implements PlaybackControl, View.OnClickListener {
    private SearchType searchType;
    private EditText addressInput;
    private GeoPoint selectedItem = null;
    private ImageView searchButton;
    private ImageView navigateButton;

    public static SearchFragment newInstance(SearchType typeLocation) {
        SearchFragment searchFragment = new SearchFragment();
        // The type lives only in this field; if it is null, the switches in count() and
        // submitSearch throw NullPointerException, which is caught and logged.
        searchFragment.searchType = typeLocation;
        return searchFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The buttons are looked up in onViewCreated. If they are still null, this throws
            // and is logged, and no listener is attached.
            searchButton.setOnClickListener(this);
            navigateButton.setOnClickListener(this);
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    public SearchType getSearchType() {
        return searchType;
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isPlaying() {
        // Counts as playing exactly while the fragment is visible.
        return isVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        try {
            addressInput = v.findViewById(R.id.editTextSearchAddress);
            searchButton = v.findViewById(R.id.imageViewSearch);
            navigateButton = v.findViewById(R.id.imageViewNavigate);
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public void selectIndex(int resId, boolean showTerminator, boolean showTitle) {

    }

    @Override
    public void selectName(String name, boolean showTerminator, boolean showTitle) {

    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            // Clicks on any view other than the two buttons are ignored.
            switch (id) {
                case R.id.imageViewSearch:
                    submitSearch();
                    break;
                case R.id.imageViewNavigate:
                    navigateToSelected();
                    break;
            }

        } catch (Throwable e) {
            AppGlobals.logError( e );
        }

    }

    @Override
    public boolean handleBack() {
        try {
            // Returns false after asking the activity to close the search, also when that call
            // throws.
            AppGlobals.getInstance().getActivity().closeSearch();
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
        return false;
    }

    @Override
    public Object getCurrentItem() {
        return null;
    }

    public void setSearchType(SearchType type) {
        try {
            // Type and selection change before the text is cleared, so if the view is not yet
            // created the NullPointerException from addressInput is logged but the new type still
            // applies.
            searchType = type;
            selectedItem = null;
            addressInput.setText( "" );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public int count() {
        int nRetVal = 0;
        try {
            if(navigateButton != null) {
                // The navigate button follows selectedItem, so after setSelectedItem it is enabled
                // on the next pass.
                boolean enabled = selectedItem != null;
                navigateButton.setEnabled(enabled);
            }
            // These defaults serve ADDRESS: text input with auto-complete and the address hint;
            // SENSOR_ID replaces both with phone-class input and the sensor hint.
            int hintType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
            int messageID = R.string.search_address;
            switch (searchType) {
                case ADDRESS:
                  break;
                case SENSOR_ID:
                    hintType = InputType.TYPE_CLASS_PHONE;
                    messageID = R.string.search_sensor_device;
                    break;
            }
            String hint = getString( messageID );
            // Hint and input type are set only when they differ, so repeated passes leave the
            // field alone; switching from ADDRESS to SENSOR_ID changes both once, and later passes
            // change nothing.
            if(!addressInput.getHint().equals( hint )) {
                addressInput.setHint( messageID );
            }
            if(addressInput.getInputType() != hintType) {
                addressInput.setInputType(hintType);
            }
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
        return nRetVal;
    }

    public void setSelectedItem(GeoPoint well) {
        // Accepts null, which disables navigation on the next count().
        selectedItem = well;
    }

    private void submitSearch() {
        try {
            ProjectHost project = AppGlobals.getInstance().getLogger();
            String targetStr = addressInput.getText().toString();
            // An empty field sends no search.
            if(targetStr == null || targetStr.isEmpty()) {
                return;
            }
            // Address text goes to searchAddress; sensor ID text goes to searchSensor.
            switch (searchType) {
                case ADDRESS:
                    project.searchAddress(targetStr);
                    break;
                case SENSOR_ID:
                    project.searchSensor(targetStr);
                    break;
            }
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    private void navigateToSelected() {
        try {
            // With no selection the navigate click does nothing.
            if(selectedItem != null) {
                MainScreenController main = AppGlobals.getInstance().getActivity();
                main.navigateTo( selectedItem );
            }
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }


    /**
     * Type of search
     *
     */
    public enum SearchType {
        /**
         * Address hint and text keyboard; the text is passed to searchAddress.
         */
        ADDRESS,
        /**
         * Sensor hint and phone-class keyboard; the text is passed to searchSensor.
         */
        SENSOR_ID
    }
}
