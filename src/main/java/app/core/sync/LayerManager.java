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
    private AlertFilter filterStore;
    private AssetFilter mainStore;
    private SensorFilter indexStore;
    private List<Leak> items;
    private List<SopPoint> entries;
    private List<Sensor> records;
    private List<Pipe> pipes;

    public LayerManager() {
        this.entries = null;
        this.items = null;
        this.records = null;
        this.pipes = null;
    }

    public void setPipes(List<Pipe> pipes) {
        this.pipes = pipes;
    }

    /**
     * Drops the four data lists but keeps the filter stores and their settings.
     */
    public void clearLayers() {
        try {
            this.entries = null;
            this.items = null;
            this.records = null;
            this.pipes = null;
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
    }

    /**
     * Does nothing before init or after cleanup, because mainStore is null then.
     */
    public void setSopFilter(final SopPlacement[] undergroundValues, final AssetType[] assetTypes) {
        try {
            if (this.mainStore != null) {
                this.mainStore.setUndergroundValues(undergroundValues);
                this.mainStore.setAssetTypes(assetTypes);
            }
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
    }

    /**
     * Null states are ignored. filterStore is not checked here, so a call before init throws
     * inside the try and is only logged.
     */
    public void setAlertFilter(final Leak.LeakState[] states) {
        if (states == null) {
            return;
        }
        try {
            this.filterStore.setStates(states);
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
    }

    public void setSensorFilter(final Sensor.InstallationType[] undergroundValues, final Sensor.SyncType[] syncMethods, final Sensor.SensorStatus[] sensorStatuses, final Sensor.SensorType[] sensorTypes) {
        try {
            if (this.indexStore != null) {
                this.indexStore.setUndergroundValues(undergroundValues);
                this.indexStore.setSensorTypes(sensorTypes);
                this.indexStore.setSensorStatuses(sensorStatuses);
                this.indexStore.setSyncMethods(syncMethods);
            }
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
    }

    public void setAlerts(List<Leak> items) {
        this.items = items;
    }

    /**
     * Returns null when called before init or when the store throws; the error is logged rather
     * than rethrown.
     */
    public List<SqlValued> getSensorFilterValues() {
        List<SqlValued> collectValues;
        try {
            collectValues = this.indexStore.collectValues();
        } catch (Throwable e) {
            ErrorLog.log(e);
            collectValues = null;
        }
        return collectValues;
    }

    public List<SqlValued> getSopFilterValues() {
        List<SqlValued> collectValues;
        try {
            collectValues = this.mainStore.collectValues();
        } catch (Throwable e) {
            ErrorLog.log(e);
            collectValues = null;
        }
        return collectValues;
    }

    public List<Sensor> getSensors() {
        List<Sensor> records;
        try {
            records = this.records;
        } catch (Throwable e) {
            ErrorLog.log(e);
            records = null;
        }
        return records;
    }

    /**
     * Store getters return null before init and after cleanup.
     */
    public AlertFilter getAlertFilter() {
        return this.filterStore;
    }

    public List<Leak> getAlerts() {
        List<Leak> items;
        try {
            items = this.items;
        } catch (Throwable e) {
            ErrorLog.log(e);
            items = null;
        }
        return items;
    }

    public AssetFilter getSopFilter() {
        return this.mainStore;
    }

    /**
     * Returns null before init or after cleanup, as with the other row getters.
     */
    public List<SqlValued> getAlertFilterValues() {
        List<SqlValued> states;
        try {
            states = this.filterStore.getStates();
        } catch (Throwable e) {
            ErrorLog.log(e);
            states = null;
        }
        return states;
    }

    public void setSops(List<SopPoint> entries) {
        this.entries = entries;
    }

    public void setSensors(List<Sensor> records) {
        this.records = records;
    }

    public List<SopPoint> getSops() {
        List<SopPoint> entries;
        try {
            entries = this.entries;
        } catch (Throwable e) {
            ErrorLog.log(e);
            entries = null;
        }
        return entries;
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
        return this.indexStore;
    }

    /**
     * Builds fresh stores, discarding any earlier settings; the sensor filter starts with an empty
     * status list. Always returns 0.
     */
    public int init() {
        try {
            this.mainStore = new AssetFilter();
            this.filterStore = new AlertFilter();
            (this.indexStore = new SensorFilter()).setSensorStatuses(new Sensor.SensorStatus[0]);
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
        return 0;
    }

    /**
     * After this, the store getters and row getters return null until init runs again. Always
     * returns 0.
     */
    public int cleanup() {
        try {
            this.indexStore = null;
            this.records = null;
            this.items = null;
            this.filterStore = null;
            this.mainStore = null;
            this.entries = null;
            this.pipes = null;
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
        return 0;
    }

    /**
     * Always returns 0.
     */
    public int update() {
        return 0;
    }
}
