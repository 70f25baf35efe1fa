/*
 * Keeps the installation and user settings in memory, loaded once from a private SharedPreferences
 * file, and writes each change back to that file. init stores the context and calls loadSettings;
 * after that the getters return only the in-memory copies and never reread the file, while each
 * setter commits its key synchronously. Enums are stored either as ordinals or as their sqlValue
 * strings and turned back through lookup methods on load, so reordering an enum whose ordinal is
 * stored changes what an old stored value maps to. reset removes a subset of keys and restores the
 * matching defaults in memory.
 */
package com.rentatro;

import android.content.Context;
import android.content.SharedPreferences;

import app.leak.model.Sensor;

import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.enums.DiameterUnit;
import com.prilavan.globals.enums.DistanceUnit;
import com.prilavan.spinner.InstallationOption;
import com.rentatro.location.CoordinateSystem;
import com.rentatro.location.LocationProviderType;

import java.util.Map;

public class InstallSettings
{
    //strings constants for the sharedPreference
    private static final String PREFERENCE_MEASUREMENT_UNIT = "com.iquarius.preference.measurement_unit";     //$NON-NLS-1$
    private static final String PREFERENCE_DIAMETER_UNIT = "com.iquarius.preference.diameter_unit";     //$NON-NLS-1$
    /**
     * Only reset touches this key, by removing it; no method in this class reads or writes it.
     */
    private static final String PREFERENCE_PIPE_DIAMETER_INCH = "com.iquarius.preference.pipe_diameter_inch";     //$NON-NLS-1$
    private static final String PREFERENCE_USER_NAME = "com.iquarius.preference.user_name";           //$NON-NLS-1$
    private static final String PREFERENCE_USER_LAST_TASK = "com.iquarius.preference.last_taskID";        //$NON-NLS-1$
    private static final String PREFERENCE_PASSWORD = "com.iquarius.preference.password";            //$NON-NLS-1$
    private static final String PREFERENCE_LOCATION_IMPLEMENTATION_TYPE = "com.iquarius.preference.location_implementation_type"; //$NON-NLS-1$
    private static final String PREFERENCE_CHINA_FIX_LOCATION_TRANSFORM_TYPE = "com.iquarius.preference.china_fix_location_transform_type"; //$NON-NLS-1$
    private static final String PREFERENCE_LAST_PROJECT_ID = "com.iquarius.preference.last_project_id"; //$NON-NLS-1$
    private static final String PREFERENCE_RADIUS_FOR_LAYERS = "com.iquarius.preference.radius_for_layers"; //$NON-NLS-1$
    private static final String PREFERENCE_RADIUS_FOR_PIPES = "com.iquarius.preference.radius_for_pipes"; //$NON-NLS-1$
    private static final String PREFERENCE_IS_SHOW_PIPES = "com.iquarius.preference.is_show_pipes"; //$NON-NLS-1$
    private static final String PREFERENCE_INSTALLATION_MODE = "com.iquarius.preference.installation_mode"; //$NON-NLS-1$
    private static final String PREFERENCE_SENSOR_TYPE = "com.iquarius.preference.sensor_type";    //$NON-NLS-1$
    private static final String PREFERENCE_SYNC_TYPE = "com.iquarius.preference.sensor_sync_type";    //$NON-NLS-1$
    private static final String PREFERENCE_INSTALLATION_TYPE = "com.iquarius.preference.sensor_install_type"; //$NON-NLS-1$
    private static final String PREFERENCE_TIME_TYPE = "com.iquarius.preference.time_type"; //$NON-NLS-1$

    /**
     * Every read and write in this class goes through this one file name opened with MODE_PRIVATE,
     * so all keys share one store.
     */
    private static final String SETTING_FILE = "com.iquarius.settings.preference"; //$NON-NLS-1$

    public static final LocationProviderType DEFAULT_LOCATION_TYPE = LocationProviderType.GOOGLE;
    public static final CoordinateSystem DEFAULT_TRANSFORM_TYPE = CoordinateSystem.WGS84;
    /**
     * reset writes DiameterUnit.IMPERIAL and DistanceUnit.METER directly rather than these
     * constants, so changing a default here would make reset's in-memory values differ from what
     * the next load returns for the removed keys.
     */
    public static final DiameterUnit DEFAULT_DIAMETER_UNIT = DiameterUnit.IMPERIAL;
    public static final DistanceUnit DEFAULT_MEASUREMENT_UNIT = DistanceUnit.METER;

    /**
     * Null until init runs; loadSettings, reset and every setter dereference it, so none of them
     * may be called before init.
     */
    private Context context;

    private InstallationOption installationMode;

    private Sensor.InstallationType installType;

    private DistanceUnit measurementUnit;

    private DiameterUnit diameterUnit;

    private String lastProjectId;

    /**
     * Read on load with -1 when the key is absent; this class has no setter for it.
     */
    private int lastTaskId;

    private String userName;

    private String password;

    private int radiusForLayers;

    private int radiusForPipes;

    private boolean showPipes = false;

    private Sensor.SensorType sensorType;

    private Sensor.SyncType syncType;

    private int timeType;

    /**
     * Given defaults here so the getters return usable values even before init; loadSettings
     * overwrites both.
     */
    private LocationProviderType locationType = DEFAULT_LOCATION_TYPE;

    private CoordinateSystem transformType = DEFAULT_TRANSFORM_TYPE;


    /**
     * Fills every field from the settings file, using the defaults above whenever a key is
     * missing; nothing here is caught, so an exception propagates out of init.
     */
    private void loadSettings()
    {
        AppGlobals.getInstance().getLogger();
        context.getResources();
        SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);

        measurementUnit = DistanceUnit.getMeasurementUnitOfOrdinal(
                prefs.getInt(PREFERENCE_MEASUREMENT_UNIT, DEFAULT_MEASUREMENT_UNIT.ordinal()));

        diameterUnit = DiameterUnit.getDiameterUnitOfOrdinal(
                prefs.getInt(PREFERENCE_DIAMETER_UNIT, DEFAULT_DIAMETER_UNIT.ordinal()));

        lastTaskId = prefs.getInt(PREFERENCE_USER_LAST_TASK, -1);

        userName = prefs.getString(PREFERENCE_USER_NAME, ""); //$NON-NLS-1$
        password = prefs.getString(PREFERENCE_PASSWORD, ""); //$NON-NLS-1$

        locationType = LocationProviderType.getByOrdinal(prefs.getInt(PREFERENCE_LOCATION_IMPLEMENTATION_TYPE, DEFAULT_LOCATION_TYPE.ordinal()));
        // The stored int indexes CoordinateSystem.values() directly, so it must lie within the
        // enum's range; an out-of-range value throws ArrayIndexOutOfBoundsException instead of
        // falling back to the default.
        transformType = CoordinateSystem.values()[prefs.getInt(PREFERENCE_CHINA_FIX_LOCATION_TRANSFORM_TYPE, DEFAULT_TRANSFORM_TYPE.ordinal())];

        // Read through getAll with a type check rather than getString, which would throw
        // ClassCastException if the key held a non-String value; such a value, like a missing key,
        // leaves lastProjectId as it was (null on a fresh instance).
        if (prefs.contains(PREFERENCE_LAST_PROJECT_ID))
        {
            Map<String, ?> map = prefs.getAll();
            Object oProjectID = map.get(PREFERENCE_LAST_PROJECT_ID);
            if (oProjectID != null)
            {
                if (oProjectID.getClass().equals(String.class))
                {
                    lastProjectId = (String) oProjectID;
                }
            }
        }

        // Both radii fall back to 300 when never stored.
        radiusForLayers = prefs.getInt(PREFERENCE_RADIUS_FOR_LAYERS, 300);
        radiusForPipes = prefs.getInt(PREFERENCE_RADIUS_FOR_PIPES, 300);

        showPipes = prefs.getBoolean(PREFERENCE_IS_SHOW_PIPES, false);

        timeType = prefs.getInt(PREFERENCE_TIME_TYPE, 0);

        // These three are stored as sqlValue strings and the installation mode as its int value; a
        // missing key yields whatever the lookup methods return for the default's stored form.
        String sensorType = prefs.getString(PREFERENCE_SENSOR_TYPE, Sensor.SensorType.ACCELEROMETER.sqlValue());
        String syncType = prefs.getString(PREFERENCE_SYNC_TYPE, Sensor.SyncType.GPS.sqlValue());
        String installType = prefs.getString(PREFERENCE_INSTALLATION_TYPE, Sensor.InstallationType.OVER_GROUND.sqlValue());
        int installationMode = prefs.getInt(PREFERENCE_INSTALLATION_MODE, InstallationOption.G4.value());

        this.sensorType = Sensor.SensorType.getTypeForName(sensorType);
        this.syncType = Sensor.SyncType.getSyncTypeForName(syncType);
        this.installType = Sensor.InstallationType.getInstallationType(installType);
        this.installationMode = InstallationOption.getInstallationMode(installationMode);
    }//loadSettings


    /**
     * Must be the first call on an instance; returns 0 whenever loadSettings completes, and any
     * exception from loading propagates to the caller.
     */
    public int init(Context appContext)
    {
        int nRc = 0;

        context = appContext;
        loadSettings();

        return nRc;
    }//init

    /**
     * Returns 0 without touching the context or the stored values.
     */
    public int release()
    {
        int nRc = 0;

        return nRc;
    }//release

    /**
     * sets the in-memory fields first, then removes a subset of keys in one commit and returns 40
     * if the commit fails. The user name, password, radii and location keys stay stored. The
     * in-memory values match what the next load yields for the removed keys.
     */
    public int reset()
    {
        int nRc = 0;

        AppGlobals.getInstance().getLogger();

        measurementUnit = DistanceUnit.METER;
        diameterUnit = DiameterUnit.IMPERIAL;
        // The password is blanked only in memory; its key is not removed, so the next loadSettings
        // brings the stored password back.
        password = "";

        lastProjectId = null;

        sensorType = Sensor.SensorType.ACCELEROMETER;
        syncType = Sensor.SyncType.GPS;
        installType = Sensor.InstallationType.OVER_GROUND;
        installationMode = InstallationOption.G4;
        timeType = 0;

        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE).edit();
        // All removals go through one editor, so they are applied in a single commit, which writes
        // synchronously and returns false if the write fails.
        boolean bApplied = prefsEditor.remove(PREFERENCE_LAST_PROJECT_ID).remove(PREFERENCE_MEASUREMENT_UNIT)
                .remove(PREFERENCE_DIAMETER_UNIT).remove(PREFERENCE_PIPE_DIAMETER_INCH).remove(PREFERENCE_SENSOR_TYPE)
                .remove(PREFERENCE_SYNC_TYPE).remove(PREFERENCE_INSTALLATION_TYPE).remove(PREFERENCE_INSTALLATION_MODE)
                .remove(PREFERENCE_TIME_TYPE)
                .commit();
        if (!bApplied)
        {
            nRc = 40; // the preferences could not be saved
        }

        return nRc;
    }

    public DistanceUnit getMeasurementUnit()
    {
        return measurementUnit;
    }

    public void setMeasurementUnit(DistanceUnit measurementUnit)
    {
        // The field changes before the commit and the commit's result is ignored, so the in-memory
        // unit can differ from the stored one after a failed write; setDiameterUnit works the same
        // way.
        this.measurementUnit = measurementUnit;
        SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREFERENCE_MEASUREMENT_UNIT, measurementUnit.ordinal()).commit();
    }

    public DiameterUnit getDiameterUnit()
    {
        return diameterUnit;
    }

    public void setDiameterUnit(DiameterUnit diameterUnit)
    {
        this.diameterUnit = diameterUnit;
        SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREFERENCE_DIAMETER_UNIT, diameterUnit.ordinal()).commit();
    }

    public String getLastProjectId()
    {
        return lastProjectId;
    }

    public int getLastTaskId()
    {
        return lastTaskId;
    }

    public int getRadiusForLayers()
    {
        return radiusForLayers;
    }

    /**
     * Stores first, then updates the field; the commit's boolean is ignored, so only an exception,
     * which is logged, leaves the field unchanged. setRadiusForPipes, setShowPipes and
     * setLocationType follow the same order.
     */
    public void setRadiusForLayers(int radiusForLayers)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            prefs.edit().putInt(PREFERENCE_RADIUS_FOR_LAYERS, radiusForLayers).commit();
            this.radiusForLayers = radiusForLayers;
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }

    public int getRadiusForPipes()
    {
        return radiusForPipes;
    }

    public void setRadiusForPipes(int radiusForPipes)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            prefs.edit().putInt(PREFERENCE_RADIUS_FOR_PIPES, radiusForPipes).commit();
            this.radiusForPipes = radiusForPipes;
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }

    public boolean isShowPipes()
    {
        return showPipes;
    }

    public void setShowPipes(boolean showPipes)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(PREFERENCE_IS_SHOW_PIPES, showPipes).commit();
            this.showPipes = showPipes;
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }

    public InstallationOption getInstallationMode()
    {
        return installationMode;
    }

    public void setInstallationMode(InstallationOption installationMode)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            // Unlike the plain setters, the field changes only when commit returns true; on
            // failure the old mode is kept and a message is logged.
            if (prefs.edit().putInt(PREFERENCE_INSTALLATION_MODE, installationMode.value()).commit())
            {
                this.installationMode = installationMode;
            }
            else
            {
                AppGlobals.log("save eInstallationMode to preferences Failed");
            }
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }

    public LocationProviderType getLocationType()
    {
        return locationType;
    }

    public void setLocationType(LocationProviderType providerType)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            // Stored as an ordinal and read back through LocationProviderType.getByOrdinal on
            // load.
            prefs.edit().putInt(PREFERENCE_LOCATION_IMPLEMENTATION_TYPE, providerType.ordinal()).commit();
            locationType = providerType;
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }

    public CoordinateSystem getTransformType()
    {
        return transformType;
    }

    public void setTransformType(CoordinateSystem transformType)
    {
        try
        {
            // The field is assigned before the preferences are opened, so an exception during the
            // write leaves the new value in memory but unsaved.
            this.transformType = transformType;
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            prefs.edit().putInt(PREFERENCE_CHINA_FIX_LOCATION_TRANSFORM_TYPE, transformType.ordinal()).commit();
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public Sensor.SensorType getSensorType()
    {
        return sensorType;
    }

    public Sensor.SyncType getSyncType()
    {
        return syncType;
    }

    public Sensor.InstallationType getInstallType()
    {
        return installType;
    }

    public int getTimeType()
    {
        return timeType;
    }

    public void setLastProjectId(String lastProjectId)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            // Passing null here removes the key, as SharedPreferences treats a null string value,
            // so the next load finds no key and lastProjectId stays null.
            prefs.edit().putString(PREFERENCE_LAST_PROJECT_ID, lastProjectId).commit();
            this.lastProjectId = lastProjectId;
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }

    /**
     * sensorType and installType must not be null, since sqlValue is called on them; a
     * NullPointerException is caught and logged and nothing is stored. The three fields change
     * together, and only when the commit succeeds.
     */
    public void setSensorParams(Sensor.SensorType sensorType, Sensor.SyncType syncType, Sensor.InstallationType installType)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            boolean applied = prefs
                    .edit()
                    .putString(PREFERENCE_SENSOR_TYPE, sensorType.sqlValue())
                    .putString(PREFERENCE_SYNC_TYPE, syncType != null ? syncType.sqlValue() : null)
                    .putString(PREFERENCE_INSTALLATION_TYPE, installType.sqlValue())
                    .commit();
            if (applied)
            {
                this.sensorType = sensorType;
                this.syncType = syncType;
                this.installType = installType;
            }
            else
            {
                AppGlobals.log("save install params to preferences Failed");
            }
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }

    /**
     * Any int is accepted and stored as is; the field changes only on a successful commit, and
     * load falls back to 0.
     */
    public void setTimeType(int timeType)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            boolean applied = prefs
                    .edit()
                    .putInt(PREFERENCE_TIME_TYPE, timeType)
                    .commit();
            if (applied)
            {
                this.timeType = timeType;
            }
            else
            {
                AppGlobals.log("save install params to preferences Failed");
            }
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);
        }
    }
}//InstallSettings
