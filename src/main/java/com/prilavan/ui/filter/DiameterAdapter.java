/*
 * Backs a spinner with a fixed, ascending list of fifteen diameters, showing each in whatever
 * diameter unit the host reports when the row is drawn. getView and getDropDownView both go
 * through createView and differ only in the row layout they inflate. nearestIndex turns any stored
 * diameter into the spinner position to select. Errors are logged and swallowed, so a view method
 * can return null.
 */
package com.prilavan.ui.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;
import com.prilavan.globals.enums.DiameterUnit;

import java.util.Locale;

public class DiameterAdapter extends BaseAdapter
{
	private Context 					context;
	private double[]					diameters;

	
	
	private View createView(int position, View convertView, ViewGroup parent, boolean isDropDown)
	{
		View 			nResult = null;
		// The unit is read again on every bind, so a unit change shows up the next time rows are
		// redrawn.
		ProjectHost 	host 	= AppGlobals.getInstance().getLogger();
		
		try {
			// A recycled row is reused as is; only a missing one is inflated, from the drop-down
			// or closed layout.
			if (null == convertView) {
				int 				nItemLayoutId		= (isDropDown ? R.layout.drop_down_spinner_item : R.layout.spinner_item);
				LayoutInflater 		inflater 			= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = inflater.inflate(nItemLayoutId, parent, false);
			}
			
			nResult = (LinearLayout)convertView;
			
			/*
				Create view
			 */
			
			TextView nTextView = nResult.findViewById(R.id.spinnerItemTextView);
			
			DiameterUnit 	nDiameterUnit	= host.getDiameterUnit();
			
			// The converted value and the unit title are joined with no separator between them.
			nTextView.setText(String.format("%s%s", nDiameterUnit.getValueInUnits(diameters[position]), 
											context.getString(nDiameterUnit.m_nDiameterTitleResId)));
			
			// Java reports Hebrew under the legacy code "iw", so this forces right-to-left text
			// for a Hebrew default locale.
			if (Locale.getDefault().getLanguage().equals("iw")) {
				nTextView.setTextDirection(View.TEXT_DIRECTION_RTL);
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (nResult);
	}
	
	public DiameterAdapter(Context context)
	{
		try {
			this.context 	= context;
			// Array order is the display order, and it is the index space that nearestIndex
			// returns.
			diameters		= new double[] { 1d, 1.25d, 2d, 2.5d, 3d, 
					4d, 5d, 6d, 8d, 10d, 12d, 16d, 20d, 30d, 40d };
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
	}

	/**
	 * An exact match wins first. Otherwise a linear scan keeps the smallest absolute difference,
	 * and the strict < keeps the earlier index on ties: 2.25 is 0.25 from both 2 and 2.5, so it
	 * returns index 2. NaN matches nothing and yields 0.
	 */
	public int nearestIndex(double value)
	{
		int		nResult	= -1;
		
		try {
			for (int nNdx = 0; nNdx < diameters.length; ++nNdx) {
				if (diameters[nNdx] == value) {
					nResult = nNdx;
					break;
				}
			}
			if (-1 == nResult)  {
				int nNearest	= 0;
				double dMinDiff	= Math.abs(diameters[nNearest] - value);
				
				for (int nNdx = 1; nNdx < diameters.length; ++nNdx) {
					double 	dDiff = Math.abs(diameters[nNdx] - value);
					
					if (dDiff < dMinDiff) {
						nNearest = nNdx; dMinDiff = dDiff;
					}
				}
				nResult = nNearest;
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (nResult);
	}
	

	@Override
	public int getCount()
	{
		return (diameters.length);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View		nResult	= null;
		
		try {
			nResult = createView(position, convertView, parent, true);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (nResult);
	}

	@Override
	public Double getItem(int position)
	{
		return (diameters[position]);
	}

	@Override
	public long getItemId(int position)
	{
		// The id truncates the value, so 1 and 1.25 both get id 1.
		return ((long)diameters[position]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View		nResult	= null;
		
		try {
			nResult = createView(position, convertView, parent, false);
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (nResult);
	}

}
