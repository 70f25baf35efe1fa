/*
 * Supplies the rows of the location service spinner, one for each LocationProviderType constant in
 * declaration order. A row's position equals the constant's ordinal, which is how the settings
 * dialog converts between selections and provider types. Each row is a RelativeLayout holding a
 * padded TextView that shows the constant's name.
 */
package com.prilavan.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.rentatro.location.LocationProviderType;

public class LocationServiceAdapter extends BaseAdapter {

    private Context context;
    private LocationProviderType[] locationServices;

    public LocationServiceAdapter(Context context) {
        this.context = context;
        // The array is fixed at construction, so the row count and order follow the enum.
        locationServices = LocationProviderType.values();
    }

    /**
     * Builds a fresh row on each call and leaves convertView unused; on an error it logs and
     * returns null.
     */
    private View createItemView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rlAdapter = null;

        try {
            rlAdapter = new RelativeLayout(context);
            TextView tvItem = new TextView(context);

            rlAdapter.addView(tvItem);

            int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

            tvItem.setPadding(padding, padding, padding, padding);
            // Shows the enum constant's name() as the row text.
            tvItem.setText(locationServices[position].name());
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }

        return rlAdapter;
    }

    @Override
    public int getCount() {
        return locationServices.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's default drop-down view is produced by getView, so drop-down rows look the
        // same as the closed spinner row.
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public LocationProviderType getItem(int position) {
        return locationServices[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);    }
}
