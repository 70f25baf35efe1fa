/*
 * A spinner adapter over a list of strings that shows a shortened form of each. trimmedText cuts a
 * fixed prefix and suffix before the text is set on a recycled or newly inflated TextView. getItem
 * still returns the full string, so a selection handler sees the untrimmed value.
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

import java.util.List;

// -----------------------------------------------------------------------------
public class StringSpinnerAdapter extends BaseAdapter
{
    /**
     * The number of trailing characters trimmedText removes from every item.
     */
    private static final int   SUFFIX_LENGTH = 7;
    private List<String>       items;
    private Context            context;
    // -------------------------------------------------------------------------
    public StringSpinnerAdapter(Context context, List<String> optionItems)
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
    @Override
    public int getCount()
    {
        // Not guarded: a null list throws here.
        return items.size();
    }
    // -------------------------------------------------------------------------
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView textView = null;
        try
        {
            String text = trimmedText(position);
            textView = (TextView) inflateView(R.layout.spinner_text_view_drop_down, convertView, parent);
            textView.setText(text);
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return textView;
    }
    // -------------------------------------------------------------------------
    @Override
    public String getItem(int i)
    {
        return items.get(i);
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
            String text = trimmedText(position);
            textView = (TextView) inflateView(R.layout.spinner_text_view, convertView, parent);
            textView.setText(text);
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return textView;
    }
    // -------------------------------------------------------------------------
    // drops the first 16 characters and the trailing suffix
    private String trimmedText(int position)
    {
        String result = null;
        try
        {
            String item = items.get(position);
            result = item.substring(16, item.length() - SUFFIX_LENGTH);
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return result;
    }
}
