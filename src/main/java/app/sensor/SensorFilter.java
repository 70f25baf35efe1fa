/*
 * Holds four selections for sensor queries: installation placement, sensor type, status and sync
 * method. Each is preset to every value listed in the constructor and turned into Criteria.
 * toCriteria emits one equality clause per non-empty selection, in the order placement, type,
 * status, sync, and leaves out any selection emptied through its setter. Each setter clears its
 * selection before adding, so it replaces rather than extends. collectValues gathers all selected
 * values into one flat list, or returns null when all four are empty.
 */
package app.sensor;

import app.api.Criteria;
import app.api.ErrorLog;
import app.criteria.LayerFilter;
import app.criteria.ValueCriterion;
import app.leak.model.Sensor;
import app.leak.model.SqlValued;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SensorFilter extends LayerFilter {
	private ValueCriterion undergroundFilter;
	private ValueCriterion sensorTypeFilter;
	private ValueCriterion sensorStatusFilter;
	private ValueCriterion syncMethodFilter;

	public SensorFilter() {
		// The field name is the literal isUnderground, the same name SopPlacement.KEY_FIELD holds,
		// while the values added here are Sensor.InstallationType.
		undergroundFilter = new ValueCriterion("isUnderground");
		sensorTypeFilter = new ValueCriterion(Sensor.SensorType.KEY_FIELD);
		sensorStatusFilter = new ValueCriterion(Sensor.SensorStatus.KEY_FIELD);
		syncMethodFilter = new ValueCriterion(Sensor.SyncType.KEY_FIELD);
		undergroundFilter.add(Sensor.InstallationType.OVER_GROUND);
		undergroundFilter.add(Sensor.InstallationType.UNDER_GROUND);
		sensorTypeFilter.add(Sensor.SensorType.ACCELEROMETER);
		sensorTypeFilter.add(Sensor.SensorType.HYDROPHONE);
		sensorStatusFilter.add(Sensor.SensorStatus.READY);
		sensorStatusFilter.add(Sensor.SensorStatus.ACTIVE);
		sensorStatusFilter.add(Sensor.SensorStatus.INACTIVE);
		sensorStatusFilter.add(Sensor.SensorStatus.UNINSTALLED);
		syncMethodFilter.add(Sensor.SyncType.GPS);
		syncMethodFilter.add(Sensor.SyncType.RADIO);
	}

	/**
	 * Exceptions are logged, not thrown; the caller gets whatever criteria were built before the
	 * failure.
	 */
	public Criteria toCriteria() {
		Criteria criteria = null;
		try {
			criteria = new Criteria();
			if (undergroundFilter.hasValues()) {
				criteria.add(undergroundFilter.toParams());
			}
			if (sensorTypeFilter.hasValues()) {
				criteria.add(sensorTypeFilter.toParams());
			}
			if (sensorStatusFilter.hasValues()) {
				criteria.add(sensorStatusFilter.toParams());
			}
			if (syncMethodFilter.hasValues()) {
				criteria.add(syncMethodFilter.toParams());
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
		return criteria;
	}

	/**
	 * A null array fails inside the try after clear, so the selection ends up empty and the error
	 * is logged.
	 */
	public void setUndergroundValues(Sensor.InstallationType... values) {
		try {
			undergroundFilter.clear();
			Arrays.asList(values).forEach(i -> undergroundFilter.add(i));
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	public void setSensorStatuses(Sensor.SensorStatus... statuses) {
		try {
			sensorStatusFilter.clear();
			Arrays.asList(statuses).forEach(s -> sensorStatusFilter.add(s));
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	public void setSyncMethods(Sensor.SyncType... types) {
		try {
			syncMethodFilter.clear();
			Arrays.asList(types).forEach(s -> syncMethodFilter.add(s));
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	public void setSensorTypes(Sensor.SensorType... types) {
		try {
			sensorTypeFilter.clear();
			Arrays.asList(types).forEach(s -> sensorTypeFilter.add(s));
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	/**
	 * Order here is placement, sync method, sensor type, then status, which differs from
	 * toCriteria; the list is created on the first non-empty selection.
	 */
	public List<SqlValued> collectValues() {
		List<SqlValued> values = null;
		try {
			if (undergroundFilter.hasValues()) {
				values = new ArrayList<>();
				values.addAll(undergroundFilter.getValues());
			}

			if (syncMethodFilter.hasValues()) {
				if (values == null) {
					values = new ArrayList<>();
				}
				values.addAll(syncMethodFilter.getValues());
			}
			
			if (sensorTypeFilter.hasValues()) {
				if (values == null) {
					values = new ArrayList<>();
				}
				values.addAll(sensorTypeFilter.getValues());
			}
			if (sensorStatusFilter.hasValues()) {
				if (values == null) {
					values = new ArrayList<>();
				}
				values.addAll(sensorStatusFilter.getValues());
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}

		return values;
	}
}
