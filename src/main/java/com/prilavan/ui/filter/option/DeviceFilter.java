/*
 * Maps sensor installation, sync, sensor-type and status values to SENSORS filter entries with
 * their titles. getFilter finds an entry by reference identity, and getTitlesResIds lists the
 * titles in declaration order as the group's children.
 */
package com.prilavan.ui.filter.option;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import app.leak.model.Sensor;
import app.leak.model.SqlValued;

public enum DeviceFilter 
{
	/**
	 * Declaration order fixes both the child order on screen and the checked-array column for each
	 * entry; reordering shifts saved boolean rows.
	 */
	OVERGROUND(R.string.overground, Sensor.InstallationType.OVER_GROUND),
	UNDERGROUND(R.string.underground, Sensor.InstallationType.UNDER_GROUND),
	SYNC_GPS(R.string.sync_gps, Sensor.SyncType.GPS),
	SYNC_RADIO(R.string.sync_radio, Sensor.SyncType.RADIO),
	ACCELEROMETER(R.string.accelerometer, Sensor.SensorType.ACCELEROMETER),
	HYDROPHONE(R.string.hydrophone, Sensor.SensorType.HYDROPHONE),
	UNINSTALL(R.string.uninstall, Sensor.SensorStatus.UNINSTALLED),
	READY(R.string.ready, Sensor.SensorStatus.READY),
	ACTIVE(R.string.active, Sensor.SensorStatus.ACTIVE),
	INACTIVE(R.string.inactive, Sensor.SensorStatus.INACTIVE);
	
	private int					m_nTitleResId;
	private SqlValued				m_iFilterEntity;
	
	private DeviceFilter(int titleResId, SqlValued filterEntity)
	{
		m_nTitleResId	= titleResId;
		m_iFilterEntity	= filterEntity;
	}
	
	/**
	 * A null or unlisted value falls back to OVERGROUND, so an unknown value cannot be told apart
	 * from a real over-ground match.
	 */
	public static DeviceFilter getFilter(SqlValued entity)
	{
		DeviceFilter					nResult = OVERGROUND;
		
		try {
			for (DeviceFilter nUiFilterItem : values()) {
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
			// Entry i of the result is the title of ordinal i.
			naResult	= new int[DeviceFilter.values().length];
			for (int nNdx = 0;  nNdx < DeviceFilter.values().length; ++nNdx) {
				naResult[nNdx] = DeviceFilter.values()[nNdx].m_nTitleResId;
			}
		}
		catch(Throwable e) {
			AppGlobals.logError(e);
		}
		
		return (naResult);
	}
}
