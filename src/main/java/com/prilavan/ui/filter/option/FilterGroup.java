/*
 * Names the three filter groups and pairs each group title with the child title list built by its
 * option enum during class initialisation.
 */
package com.prilavan.ui.filter.option;

import com.prilavan.R;

public enum FilterGroup
{
	/**
	 * Ordinal order is the row index into the adapter's checked matrix and must match its
	 * groupTitles order.
	 */
	ALERTS(R.string.alerts, StatusFilter.getTitlesResIds()),
	SENSORS(R.string.sensors, DeviceFilter.getTitlesResIds()),
	SOPS(R.string.sops, AssetFilter.getTitlesResIds());

	private int						m_nGroupTitleResId;
	private int[] 					m_naChildesTitlesResId;
	
	private FilterGroup(int groupTitleResId, int ... childesTitlesResId)
	{
		m_nGroupTitleResId		= groupTitleResId;
		m_naChildesTitlesResId	= childesTitlesResId;
	}
	
	public int[] childrenTitlesIds()
	{
		return (m_naChildesTitlesResId);
	}
	
	public int titleId()
	{
		return (m_nGroupTitleResId);
	}
}
