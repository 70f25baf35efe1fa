/*
 * Maps leak states to ALERTS filter entries, each with a title resource. getFilter finds an entry
 * by reference identity, getTitlesResIds supplies the group's child titles in declaration order,
 * and getSqlValue hands back the state's SQL value for building queries.
 */
package com.prilavan.ui.filter.option;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import app.leak.model.Leak;
import app.leak.model.SqlValued;

public enum StatusFilter
{
	/**
	 * Declaration order sets the ALERTS child order and the checked-array column of each state, so
	 * inserting an entry shifts every later column.
	 */
	NEW(Leak.LeakState.NEW, R.string.title_status_new),
	SUSPECTED(Leak.LeakState.SUSPECTED, R.string.title_suspected),
	TO_BE_LOCATED(Leak.LeakState.TO_BE_LOCATED, R.string.title_to_be_located),
	LOCATED(Leak.LeakState.LOCATED, R.string.title_located),
	EXTERNAL(Leak.LeakState.EXTERNAL, R.string.title_external),
	CLOSED(Leak.LeakState.CLOSED, R.string.title_closed),
	FIXED(Leak.LeakState.FIXED, R.string.title_fixed),
	NOT_DETECTED(Leak.LeakState.NOT_DETECTED, R.string.title_not_detected),
	SHADOW(Leak.LeakState.SHADOW, R.string.title_shadow),
	FALSE_PATH(Leak.LeakState.FALSE_PATH, R.string.title_false_path),
	TO_BE_FIXED(Leak.LeakState.TO_BE_FIXED, R.string.title_to_be_fixed),
	DUPLICATE(Leak.LeakState.DUPLICATE, R.string.title_duplicate),
	REOPEN(Leak.LeakState.REOPEN, R.string.title_reoprn);

	private SqlValued						m_iFilterEntity;
	private int								m_nTitleResId;
	
	private StatusFilter(SqlValued filterEntity, int titleResId)
	{
		m_iFilterEntity	= filterEntity;
		m_nTitleResId	= titleResId;
	}
	
	/**
	 * A null or unlisted state falls back to SUSPECTED, not to the first entry.
	 */
	public static StatusFilter getFilter(SqlValued entity)
	{
		StatusFilter					nResult			= SUSPECTED;
		
		try {
			for (StatusFilter nUiFilterItem : StatusFilter.values()) {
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
			// Entry i of the result is the title of ordinal i, matching the column layout above.
			naResult	= new int[StatusFilter.values().length];
			for (int nNdx = 0;  nNdx < StatusFilter.values().length; ++nNdx) {
				naResult[nNdx] = StatusFilter.values()[nNdx].m_nTitleResId;
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (naResult);
	}

	/**
	 * Delegates to the leak state, so the text comes from that model type's sqlValue.
	 */
	public String getSqlValue()
	{
		return (m_iFilterEntity.sqlValue());
	}
}
