/*
 * Draws one list row per record, showing its time, its type as BIT or LOG, and a status icon.
 * setItems stores the caller's list reference, and every count, item and row lookup reads from it.
 * setItems must therefore be called before the list asks for rows. The date format and its time
 * zone are chosen once in the constructor.
 */
package com.prilavan.assembly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.telemetry.records.Record;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;

import java.text.DateFormat;
import java.util.List;
import java.util.TimeZone;

public class AssemblyResultAdapter extends BaseAdapter {

    private Context context;
    private List<Record> items;
    private DateFormat dateFormat;

    public AssemblyResultAdapter(Context context) {
        ProjectHost host = AppGlobals.getInstance().getLogger();

        this.context = context;
        this.dateFormat = DateFormat.getInstance();

        // Any time type other than 0 shows times in GMT; 0 keeps the device's default zone.
        if (host.getTimeType() != 0)
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public void setItems(List<Record> items)
    {
        this.items = items;
    }

    @Override
    public int getCount() {
        return(items.size());
    }

    @Override
    public Record getItem(int i) {
        return(items.get(i));
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return(i);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        Record record;
        View rootView;
        int ok;

        rootView = null;

        try {

            record = items.get(index);

            // A recycled row view is reused and only an empty slot inflates a new one. Every field
            // is set again below, so no value from a previous record remains.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.assembly_result_list_line, parent, false);
            }

            rootView = view;

            TextView textViewLineTime = rootView.findViewById(R.id.textViewAssemblyLineTime);
            TextView textViewLineType = rootView.findViewById(R.id.textViewAssemblyLineType);
            ImageView okIcon = rootView.findViewById(R.id.textViewAssemblyLineIsOK);

            // A corrupt record shows the corrupted-file icon whatever its OK state. Otherwise OK
            // shows the tick and not OK shows the cross.
            ok = record.isCorrupt() ? R.mipmap.ic_corrupted_file :
                    record.isOk() ? R.mipmap.ic_v : R.mipmap.ic_x;
            textViewLineTime.setText(dateFormat.format(record.getDate()));
            // Any type other than BIT is labelled "LOG".
            textViewLineType.setText(record.getType() == Record.RecordType.BIT ? "BIT" : "LOG");
            okIcon.setImageResource(ok);

        } catch (Throwable ex) {
            AppGlobals.logError(ex);
        }

        return(rootView);
    }
}
