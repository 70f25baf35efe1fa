/*
 * Maps asset-type and placement model values to SOPS filter entries with their title resources.
 * getFilter finds the entry holding a given model value by reference identity. getTitlesResIds
 * lists the titles in declaration order, which FilterGroup.SOPS uses as its children.
 */
package com.prilavan.ui.filter.option;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import app.leak.model.SqlValued;
import app.asset.AssetType;
import app.location.SopPlacement;

/**
 * Entries mix SopPlacement and AssetType values. Declaration order sets the child order and
 * checked indexes of the SOPS group.
 */
public enum AssetFilter
{
	UNDERGROUND(SopPlacement.UNDER_GROUND, R.string.underground),
	OVERGROUND(SopPlacement.ABOVE_GROUND, R.string.overground),
	HYDRANTS(AssetType.HYDRANT, R.string.hydrants),
	VALVES(AssetType.VALVE, R.string.valves),
	OTHERS(AssetType.OTHERS, R.string.others);
	
	private SqlValued						m_iFilterEntity;
	private int								m_nTitleResId;
	
	private AssetFilter(SqlValued filterEntity, int titleResId)
	{
		m_iFilterEntity	= filterEntity;
		m_nTitleResId	= titleResId;
	}
	
	/**
	 * Matching is by reference, not equals. A null or unlisted value falls back to OTHERS, the
	 * same entry AssetType.OTHERS maps to.
	 */
	public static AssetFilter getFilter(SqlValued entity)
	{
		AssetFilter					nResult			= OTHERS;
		
		try {
			for (AssetFilter nUiFilterItem : AssetFilter.values()) {
				if (entity == nUiFilterItem.m_iFilterEntity) {
					nResult = nUiFilterItem;
					break;
				}
			}
		}
		catch(Throwable e) {	
			AppGlobals.logError(e);
		}
		
		return (nResult);
	}
	
	public static int[] getTitlesResIds()
	{
		int[]			naResult		= null;
		
		try {
			// Result index i is ordinal i, which is the column used in the adapter's checked row
			// for this group.
			naResult	= new int[AssetFilter.values().length];
			for (int nNdx = 0;  nNdx < AssetFilter.values().length; ++nNdx) {
				naResult[nNdx] = AssetFilter.values()[nNdx].m_nTitleResId;
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (naResult);
	}
}
