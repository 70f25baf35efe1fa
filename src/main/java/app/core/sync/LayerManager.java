/*
 * List setters work independently of init. clearLayers drops only the lists, while cleanup also
 * drops the three filters. The filter setters and value getters depend on init having run.
 * setSopFilter and setSensorFilter skip a null filter. setAlertFilter and the three value getters
 * hit a NullPointerException instead, which is logged, and the getters then return null. init,
 * cleanup and update always return 0 whatever happens.
 */
package app.core.sync;

import app.alert.AlertFilter;
import app.api.ErrorLog;
import app.asset.AssetFilter;
import app.asset.AssetType;
import app.leak.model.Leak;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.leak.model.SqlValued;
import app.location.SopPlacement;
import app.sensor.SensorFilter;
import app.leak.model.Pipe;

import java.util.List;

/**
 * Holds the filter stores and downloaded lists for each layer. The stores exist only between init
 * and cleanup.
 */
public class LayerManager {
    private AlertFilter alertFilter;
    private AssetFilter sopFilter;
    private SensorFilter sensorFilter;
    private List<Leak> alerts;
    private List<SopPoint> sops;
    private List<Sensor> sensors;
    private List<Pipe> pipes;

    /**
     * The filter fields also start null, so every getter returns null until a setter or init runs.
     */
    public LayerManager() {
        this.sops = null;
        this.alerts = null;
        this.sensors = null;
        this.pipes = null;
    }

    public void setPipes(List<Pipe> pipes) {
        this.pipes = pipes;
    }

    /**
     * Unlike cleanup, this keeps the three filters, so filter choices survive and init need not be
     * called again.
     */
    public void clearLayers() {
        try {
            this.sops = null;
            this.alerts = null;
            this.sensors = null;
            this.pipes = null;
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
    }

    /**
     * Does nothing before init or after cleanup, because sopFilter is null then.
     */
    public void setSopFilter(final SopPlacement[] undergroundValues, final AssetType[] assetTypes) {
        try {
            if (this.sopFilter != null) {
                this.sopFilter.setUndergroundValues(undergroundValues);
                this.sopFilter.setAssetTypes(assetTypes);
            }
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
    }

    /**
     * Null states are ignored. alertFilter is not checked here, so a call before init throws
     * inside the try and is only logged.
     */
    public void setAlertFilter(final Leak.LeakState[] states) {
        if (states == null) {
            return;
        }
        try {
            this.alertFilter.setStates(states);
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
    }

    public void setSensorFilter(final Sensor.InstallationType[] undergroundValues, final Sensor.SyncType[] syncMethods, final Sensor.SensorStatus[] sensorStatuses, final Sensor.SensorType[] sensorTypes) {
        try {
            // All four setters run in one try, so an exception in one skips the ones after it.
            if (this.sensorFilter != null) {
                this.sensorFilter.setUndergroundValues(undergroundValues);
                this.sensorFilter.setSensorTypes(sensorTypes);
                this.sensorFilter.setSensorStatuses(sensorStatuses);
                this.sensorFilter.setSyncMethods(syncMethods);
            }
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
    }

    public void setAlerts(List<Leak> alerts) {
        this.alerts = alerts;
    }

    /**
     * Before init or after cleanup, sensorFilter is null and the call throws. The exception is
     * logged and null is returned, so callers must handle null.
     */
    public List<SqlValued> getSensorFilterValues() {
        List<SqlValued> collectValues;
        try {
            collectValues = this.sensorFilter.collectValues();
        } catch (Throwable e) {
            ErrorLog.log(e);
            collectValues = null;
        }
        return collectValues;
    }

    /**
     * Follows the same null-on-failure path as getSensorFilterValues.
     */
    public List<SqlValued> getSopFilterValues() {
        List<SqlValued> collectValues;
        try {
            collectValues = this.sopFilter.collectValues();
        } catch (Throwable e) {
            ErrorLog.log(e);
            collectValues = null;
        }
        return collectValues;
    }

    /**
     * Returns the stored list, which is null until setSensors runs or after clearLayers or
     * cleanup.
     */
    public List<Sensor> getSensors() {
        List<Sensor> sensors;
        try {
            sensors = this.sensors;
        } catch (Throwable e) {
            ErrorLog.log(e);
            sensors = null;
        }
        return sensors;
    }

    /**
     * Store getters return null before init and after cleanup.
     */
    public AlertFilter getAlertFilter() {
        return this.alertFilter;
    }

    public List<Leak> getAlerts() {
        List<Leak> alerts;
        try {
            alerts = this.alerts;
        } catch (Throwable e) {
            ErrorLog.log(e);
            alerts = null;
        }
        return alerts;
    }

    public AssetFilter getSopFilter() {
        return this.sopFilter;
    }

    /**
     * Returns null before init or after cleanup, as with the other row getters.
     */
    public List<SqlValued> getAlertFilterValues() {
        List<SqlValued> states;
        try {
            // Unlike the sensor and SOP getters, this reads getStates instead of collectValues.
            states = this.alertFilter.getStates();
        } catch (Throwable e) {
            ErrorLog.log(e);
            states = null;
        }
        return states;
    }

    public void setSops(List<SopPoint> sops) {
        this.sops = sops;
    }

    public void setSensors(List<Sensor> sensors) {
        this.sensors = sensors;
    }

    public List<SopPoint> getSops() {
        List<SopPoint> sops;
        try {
            sops = this.sops;
        } catch (Throwable e) {
            ErrorLog.log(e);
            sops = null;
        }
        return sops;
    }

    public List<Pipe> getPipes() {
        List<Pipe> pipes;
        try {
            pipes = this.pipes;
        } catch (Throwable e) {
            ErrorLog.log(e);
            pipes = null;
        }
        return pipes;
    }

    public SensorFilter getSensorFilter() {
        return this.sensorFilter;
    }

    /**
     * Each call builds fresh filters, replacing earlier ones together with their settings. If a
     * constructor throws, the fields after it keep their previous values and 0 is still returned.
     */
    public int init() {
        try {
            this.sopFilter = new AssetFilter();
            this.alertFilter = new AlertFilter();
            (this.sensorFilter = new SensorFilter()).setSensorStatuses(new Sensor.SensorStatus[0]);
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
        return 0;
    }

    /**
     * After this, setAlertFilter and the value getters log a NullPointerException, while the other
     * filter setters do nothing.
     */
    public int cleanup() {
        try {
            this.sensorFilter = null;
            this.sensors = null;
            this.alerts = null;
            this.alertFilter = null;
            this.sopFilter = null;
            this.sops = null;
            this.pipes = null;
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
        return 0;
    }

    /**
     * Performs no work and always returns 0.
     */
    public int update() {
        return 0;
    }
}
