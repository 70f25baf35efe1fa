/*
 * A spinner adapter over a list of OptionItem objects that shows each item's display name, with
 * separate layouts for the closed spinner and its drop-down rows. findPositionByCode maps an
 * item's numeric value to its list position, so a stored value can be preselected. Most methods
 * catch and log any failure and return 0 or null in its place.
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

import app.options.OptionItem;

import java.util.List;

// -----------------------------------------------------------------------------
public class OptionSpinnerAdapter extends BaseAdapter
{
    private List<OptionItem>   items;
    private Context            context;
    // -------------------------------------------------------------------------
    public OptionSpinnerAdapter(Context context, List<OptionItem> optionItems)
    {
        this.context         = context;
        this.items           = optionItems;
    }
    // -------------------------------------------------------------------------
    private View inflateView(int layoutId, View convertView, ViewGroup parent)
    {
        TextView textView = null;
        try
        {
            if (convertView == null)
            {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) inflater.inflate
                        (layoutId, parent, false);
            }
            else
            {
                textView = (TextView) convertView;
            }
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return textView;
    }
    // -------------------------------------------------------------------------
    public int findPositionByCode(int code)
    {
        int result = 0;
        try
        {
            OptionItem item;
            for (int i = 0; i < items.size(); i++)
            {
                item = items.get(i);
                if(item.getValue() == code)
                {
                    result = i;
                    break;
                }
            }
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return result;
    }
    // -------------------------------------------------------------------------
    @Override
    public int getCount()
    {
        int result = 0;
        try
        {
            result = items.size();
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return result;
    }
    // -------------------------------------------------------------------------
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView textView = null;
        try
        {
            OptionItem item = items.get(position);
            textView = (TextView) inflateView(R.layout.spinner_text_view_drop_down, convertView, parent);
            textView.setText(item.getDisplayName());
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return textView;
    }
    // -------------------------------------------------------------------------
    @Override
    public OptionItem getItem(int i)
    {
        OptionItem item = null;
        try
        {
            if(items!=null)
            {
                item = items.get(i);
            }
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return item;
    }
    // -------------------------------------------------------------------------
    @Override
    public long getItemId(int i)
    {
        return i;
    }
    // -------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView textView = null;
        try
        {
            OptionItem item = items.get(position);
            textView = (TextView) inflateView(R.layout.spinner_text_view, convertView, parent);
            textView.setText(item.getDisplayName());
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return textView;
    }
}
