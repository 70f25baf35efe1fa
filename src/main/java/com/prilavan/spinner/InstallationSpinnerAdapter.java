/*
 * A spinner adapter over a fixed array of TitledItem values that shows each item's title resource
 * in a TextView. getView uses spinner_text_view for the closed spinner and getDropDownView uses
 * spinner_text_view_drop_down for the list, both through inflateView, which reuses a recycled view
 * when one is given.
 */
package com.prilavan.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

// =============================================================================;
public class InstallationSpinnerAdapter<T extends TitledItem> extends BaseAdapter
{
    private T[]     items;
    private Context context;

    public InstallationSpinnerAdapter(Context context, T[] optionItems) {
        this.context = context;
        this.items = optionItems;
    }

    /**
     * Both layouts must have a TextView as root; otherwise the cast fails, the error is logged and
     * null comes back, so the caller's setText fails too and logs again.
     */
    private View inflateView(int layoutId, View convertView, ViewGroup parent) {
        TextView textView = null;
        try {
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) inflater.inflate
                        (layoutId, parent, false);
            } else {
                textView = (TextView) convertView;
            }
        }
        catch(Throwable thr) {
            AppGlobals.logError(thr);
        }
        return textView;
    }

    @Override
    public int getCount() {
        // Not guarded: a null array throws here.
        return items.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        try {
            T item = getItem(position);
            textView = (TextView) inflateView(R.layout.spinner_text_view_drop_down, convertView, parent);
            textView.setText(item.titleResId());
        }
        catch(Throwable thr) {
            AppGlobals.logError(thr);
        }
        return textView;
    }

    @Override
    public T getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        // Item ids are just positions.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        try {
            T item = getItem(position);
            textView = (TextView) inflateView(R.layout.spinner_text_view, convertView, parent);
            textView.setText(item.titleResId());
        }
        catch(Throwable thr) {
            AppGlobals.logError(thr);
        }
        return textView;
    }
}
