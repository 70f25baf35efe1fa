/*
 * Drives an expandable list of three filter groups, each with one checkbox row per child. All
 * state lives in checked[group][child]: rows follow FilterGroup ordinals and columns follow the
 * order of the child enums. Child toggles write single cells. The tri-state group box is
 * recomputed from its children on each bind, and ticking it writes the whole row through
 * setGroupChecked. Callers load rows with setGroupFilters and read them back with getAllFilters
 * (copies) or getGroupFilters (live).
 */
package com.prilavan.ui.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.ui.filter.option.FilterGroup;
import com.buildware.widget.indeterm.IndeterminateCheckBox;

import java.util.Arrays;

public class FilterExpandableAdapter extends BaseExpandableListAdapter
{
	private Context 		context			= null;
	/**
	 * Row order must match the FilterGroup ordinals, because setGroupFilters indexes checked by
	 * group.ordinal().
	 */
	private int[]			groupTitles		= new int[] { 
												FilterGroup.ALERTS.titleId(),
												FilterGroup.SENSORS.titleId(),
												FilterGroup.SOPS.titleId() };
	private int[][]			childTitles		= new int[][] {
			 									FilterGroup.ALERTS.childrenTitlesIds(),
			 									FilterGroup.SENSORS.childrenTitlesIds(),
			 									FilterGroup.SOPS.childrenTitlesIds() };
	/**
	 * Each row is sized from childTitles in the constructor and starts all false.
	 */
	private boolean[][]		checked			;
	
	private void setGroupChecked(int groupPosition, boolean value)
	{
		try {
			for (int nNdx = 0; nNdx < checked[groupPosition].length; ++nNdx) {
				checked[groupPosition][nNdx] = value;
			}
			// Notifying redraws the group views, so the tri-state box picks up the new child
			// values.
			notifyDataSetChanged();
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	public FilterExpandableAdapter(Context context)
	{
		super();
		this.context	= context;
		checked			= new boolean[groupTitles.length][];
		for (int nNdx = 0; nNdx < checked.length; ++nNdx) {
			checked[nNdx]	= new boolean[childTitles[nNdx].length];
		}
	}

	/**
	 * The caller's array itself is stored, not copied, so later writes to it change the filters. A
	 * length mismatch leaves the row unchanged yet still returns true; false comes only from an
	 * exception, such as a null array.
	 */
	public boolean setGroupFilters(FilterGroup group, boolean[] value)
	{
		boolean		bResult	= false;
		
		try {
			if (checked[group.ordinal()].length == value.length) {
				checked[group.ordinal()] = value;
			}
			notifyDataSetChanged();
			bResult = true;
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (bResult);
	}
	
	/**
	 * Returns the live array, so writes by the caller change the adapter's state. getAllFilters
	 * returns copies instead.
	 */
	public boolean[] getGroupFilters(int group)
	{
		boolean[]		bResult	= null;
		
		try {
			bResult = checked[group];
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (bResult);
	}
	
	public boolean[][] getAllFilters()
	{
		boolean[][] 	bResult	= null;
		
		try {
			// Each row is copied, so callers can edit the result without touching the adapter.
			bResult = new boolean[checked.length][];
			for (int nNdx = 0; nNdx < checked.length; ++nNdx) {
				bResult[nNdx]	= Arrays.copyOf(checked[nNdx], checked[nNdx].length);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (bResult);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return (childTitles[groupPosition][childPosition]);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Ids are plain positions; the group and child lists are fixed, which matches hasStableIds
		// returning true.
		return (childPosition);
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, 
							 View convertView, ViewGroup parent)
	{
		CheckBox checkBox = null;
		
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			checkBox = (CheckBox)inflater.inflate(R.layout.filter_row_child, parent, false);
		}
		else { 
			checkBox = (CheckBox)convertView; 
		}
		checkBox.setText(childTitles[groupPosition][childPosition]);
		// The listener is replaced before setChecked below. When a recycled box changes state, the
		// fired listener then writes this row's cell with the value just read, rather than writing
		// into the row the view showed before.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				checked[groupPosition][childPosition] = isChecked;
				notifyDataSetChanged();
			}
		});
		checkBox.setChecked(checked[groupPosition][childPosition]);
		
		return (checkBox);
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return (childTitles[groupPosition].length);
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return (groupTitles[groupPosition]);
	}

	@Override
	public int getGroupCount()
	{
		return (groupTitles.length);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return (groupPosition);
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		boolean[]			groupChecked	= checked[groupPosition];
		LinearLayout		groupLayout		= null;
		
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.filter_row_group, parent, false);
		}
		groupLayout = (LinearLayout)convertView;
		
		IndeterminateCheckBox 				checkBox 		= (IndeterminateCheckBox)groupLayout.findViewById(R.id.indeterminateCheckBoxFilter);
		TextView							titleTextView	= (TextView)groupLayout.findViewById(R.id.textViewGroupFilter);
		
		
		/*
			Setup views
		 */
		
		titleTextView.setText(groupTitles[groupPosition]);
		// A null value is the indeterminate state and changes nothing. If the setChecked calls
		// below fire this listener, it only rewrites the value the children already hold.
		checkBox.setOnStateChangedListener(new IndeterminateCheckBox.OnStateChangedListener() {
			
			@Override
			public void onStateChanged(IndeterminateCheckBox check, Boolean value)
			{
				if ((null != value) && (checked[groupPosition].length > 0)) {
					setGroupChecked(groupPosition, value);
				}
			}
		});
		
		/*
			Group check box state follows its children: none, all or some checked
		 */
		
		int						nChecked		= 0;
		
		// For example, a group with 10 children and 3 checked shows indeterminate. An empty group
		// counts 0 and shows unchecked.
		for (boolean checkedValue : groupChecked) {
			if (checkedValue) { ++nChecked; } 
		}
		
		if (0 == nChecked) {
			checkBox.setChecked(false);
		}
		else if (nChecked == groupChecked.length) {
			checkBox.setChecked(true);
		}
		else {
			checkBox.setIndeterminate(true);	
		}
		
		return (groupLayout);
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return (true);
	}
}
