package com.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.options.OptionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One layer of the layers manager: a title and a check box per option of a filter group.
 * All options start checked; getFilters returns the group with the checked options only.
 */
public class LayersManagerFiltersContainer extends LinearLayout {

    /**
     * A named list of options.
     */
    public static class FilterGroup {
        private final String name;
        private final OptionItem[] options;

        public FilterGroup(String name, OptionItem[] options) {
            this.name = name;
            this.options = options;
        }

        public String getName() {
            return name;
        }

        public OptionItem[] getOptions() {
            return options;
        }
    }

    /**
     * The group shown; its options match checkBoxes by index.
     */
    private FilterGroup group;
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    public LayersManagerFiltersContainer(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LayersManagerFiltersContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the group's name and one checked box per option, replacing what was shown.
     */
    public void setFilterGroup(FilterGroup filters) {
        group = filters;
        removeAllViews();
        checkBoxes.clear();
        TextView title = new TextView(getContext());
        title.setText(filters.getName());
        title.setTextSize(18);
        addView(title);
        for (OptionItem option : filters.getOptions()) {
            CheckBox box = new CheckBox(getContext());
            box.setText(option.getDisplayName());
            box.setChecked(true);
            checkBoxes.add(box);
            addView(box);
        }
    }

    /**
     * The group's name with the options whose boxes are checked; null before any group is set.
     */
    public FilterGroup getFilters() {
        if (group == null) {
            return null;
        }
        List<OptionItem> chosen = new ArrayList<>();
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                chosen.add(group.getOptions()[i]);
            }
        }
        return new FilterGroup(group.getName(), chosen.toArray(new OptionItem[0]));
    }
}
