/*
 * Shows a dialog listing envelopes by their value text, with a search box that filters the list
 * case-insensitively. Tapping an entry hands it to the project host for selection and closes the
 * dialog. onViewCreated finds the views and wires the search box, and onResume then builds a fresh
 * adapter over the task list each time, which also drops any earlier filter result. Typed text is
 * passed to the adapter's filter, whose output replaces the list being shown.
 */
package com.prilavan;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.telemetry.Envelope;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TaskListDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Shared directly with the adapter, and filtered results hold the same envelope objects.
     */
    private List<Envelope> tasks;
    private EditText searchEdit;
    private ListView taskListView;
    private TaskAdapter adapter;

    public static TaskListDialogFragment newInstance(List<Envelope> taskItems) {
        TaskListDialogFragment f = new TaskListDialogFragment();
        f.tasks = taskItems;
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Needs taskListView already set by onViewCreated; otherwise the exception is logged
            // and no adapter is attached.
            adapter = new TaskAdapter(tasks);
            taskListView.setAdapter(adapter);
            taskListView.setOnItemClickListener(this);
        } catch (Throwable tr) {
            AppGlobals.logError(tr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features have to be requested before content is added, which is why this runs
        // ahead of the inflate.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Makes the window background transparent, so only the inflated layout draws a background.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return inflater.inflate(R.layout.dialog_projects_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            searchEdit = view.findViewById(R.id.editTextSearchTask);
            taskListView = view.findViewById(R.id.listViewTasks);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Before the first onResume there is no adapter, so text typed then does
                        // not filter anything.
                        if (adapter != null)
                            adapter.getFilter().filter(s);
                    } catch (Throwable tr) {
                        AppGlobals.logError(tr);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // The search icon is shown only while the box is empty.
                        if (s.length() == 0) {
                            searchEdit.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search,
                                    0, 0, 0);
                        } else {
                            searchEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } catch (Throwable tr) {
                        AppGlobals.logError(tr);
                    }

                }
            });
        } catch (Throwable tr) {
            AppGlobals.logError(tr);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ProjectHost host = AppGlobals.getInstance().getLogger();
            // getItem returns null for a failed lookup. A nonzero result is logged, and dismiss()
            // runs either way.
            int i = host.selectProject(adapter.getItem(position));
            // A nonzero result from selectProject is treated as an error code and logged.
            if (i != 0) {
                host.logMessage("ChooseTask error " + i);
            }
            dismiss();
        } catch (Throwable tr) {
            AppGlobals.logError(tr);
        }
    }

    private class TaskAdapter extends BaseAdapter implements Filterable {
        private List<Envelope> taskItems;
        /**
         * Null means no filter result has been published yet; the count, item and view methods
         * then read the full taskItems list.
         */
        private List<Envelope> filteredTasks;
        // One filter for the adapter, so a new search cancels the pending one.
        private Filter filter;

        public TaskAdapter(List<Envelope> taskItems) {
            this.taskItems = taskItems;
            new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        }

        @Override
        public int getCount() {
            int count = 0;
            try {
                // A null task list throws here, is caught and logged, and the list shows zero
                // rows.
                count = filteredTasks == null ? taskItems.size() : filteredTasks.size();
            } catch (Throwable tr) {
                AppGlobals.logError(tr);
            }
            return count;
        }

        @Override
        public Envelope getItem(int i) {
            Envelope item = null;
            try {
                // An out-of-range index is logged and gives null, which then reaches
                // selectProject.
                item = filteredTasks == null ? taskItems.get(i) : filteredTasks.get(i);
            } catch (Throwable tr) {
                AppGlobals.logError(tr);
            }
            return item;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View optionView, ViewGroup parent) {
            TextView v = null;
            Activity ctx = AppGlobals.getInstance().getActivity();
            try {
                int textSize = ctx.getResources().getDimensionPixelSize(R.dimen.text_size_item_details);
                int padding = ctx.getResources().getDimensionPixelSize(R.dimen.padding_details_content);
                // Reuses the recycled view when there is one; only TextViews are ever created
                // here, so the cast holds.
                if (optionView == null) {
                    v = new TextView(ctx);
                } else {
                    v = (TextView) optionView;
                }
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                v.setPadding(padding, padding, padding, padding);
                // Reads from the same list that getCount used, so positions line up with the row
                // count.
                String taskName = filteredTasks == null ? taskItems.get(i).value : filteredTasks.get(i).value;
                v.setText(taskName);
            } catch (Throwable tr) {
                AppGlobals.logError(tr);
            }
            return v;
        }

        @Override
        public Filter getFilter() {
            try {
                // Created once and reused, so the filter keeps state across searches.
                if (filter == null) filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = null;
                        try {
                            results = new FilterResults();
                            // An empty query publishes taskItems itself. A null query throws here,
                            // leaving results with null values, so the full list is shown as well.
                            if (constraint.length() == 0) {
                                results.count = taskItems.size();
                                results.values = taskItems;
                            } else {
                                List<Envelope> filterdTasks = new ArrayList<>();
                                // Both sides are lower-cased with the default locale; the query
                                // "PU" matches a task named "Pump".
                                constraint = constraint.toString().toLowerCase();
                                for (int i = 0; i < taskItems.size(); i++) {
                                    Envelope envelope = taskItems.get(i);
                                    // An envelope with a null value throws here, and the caught
                                    // error leaves values null, so the full list is shown instead
                                    // of a partial match.
                                    if (envelope.value.toLowerCase().contains(constraint.toString())) {
                                        filterdTasks.add(envelope);
                                    }
                                }
                                results.count = filterdTasks.size();
                                results.values = filterdTasks;
                            }
                        } catch (Throwable tr) {
                            AppGlobals.logError(tr);
                        }
                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        try {
                            filteredTasks = (List<Envelope>) results.values;
                            // Makes the list view ask again for count and rows from the new
                            // filteredTasks.
                            notifyDataSetChanged();
                        } catch (Throwable tr) {
                            AppGlobals.logError(tr);
                        }

                    }
                };

            } catch (Throwable tr) {
                AppGlobals.logError(tr);
            }
            return filter;
        }
    }
}
