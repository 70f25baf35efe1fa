/*
 * Displays a leak-monitoring sensor as a map item and picks its marker icon from the sensor's
 * state. A SensorItem wraps one Sensor model and stores its map position once, at construction,
 * from the model's SOP point. createView builds the info text from the model, and getIconResId
 * passes five model fields to IconType.getIconType, which looks them up in a fixed table to get a
 * drawable resource id. createAt makes a fresh item at another position that keeps only the status
 * of the model.
 */
package com.prilavan.leak.infowindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import app.leak.model.Sensor;
import app.leak.model.Sensor.InstallationType;
import app.leak.model.Sensor.SensorGeneration;
import app.leak.model.Sensor.SensorStatus;
import app.leak.model.Sensor.SensorType;
import app.leak.model.Sensor.SyncType;
import app.leak.model.SopPoint;

import app.sample.GeoPoint;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.leak.LeakType;
import com.prilavan.map.overlay.MapItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Map item of LeakType.SENSOR that reads from its Sensor for each view and icon request but caches
 * the position. The constructor dereferences sensor.m_cSOP, so an item never holds a null model.
 */
public class SensorItem extends MapItem {
    /**
     * The same Sensor object passed to the constructor, not a copy, so changes made through
     * getModel show up in later createView and getIconResId calls.
     */
    private Sensor model;
    /**
     * Computed once in the constructor; later edits to the model's SOP coordinates do not move the
     * item.
     */
    private GeoPoint location;

    public SensorItem(Sensor sensor) {
        super(LeakType.SENSOR);
        this.model = sensor;
        // A null sensor or a null m_cSOP throws NullPointerException here, before any field is
        // set.
        SopPoint sopPoint = sensor.m_cSOP;
        // Passes longitude first, then latitude, into the GeoPoint constructor.
        location = new GeoPoint(sopPoint.m_nLongitude, sopPoint.m_nLatitude);
    }

    @Override
    public View createView(Context context) {
        // Stays null if anything throws before the TextView is created, and callers then receive
        // null.
        TextView sensorInfoTextView = null;
        try {
            String sensorIDTitle = context.getString(R.string.sensor_id_title);
            String deviceInstallationDatetTitle = "";
            // The date line is filled only when the device ID is non-null and non-empty and the
            // install time is positive; otherwise it stays empty, so the text ends with a bare
            // newline.
            if (model.m_tDeviceID != null && !model.m_tDeviceID.isEmpty() &&
                    model.m_nDeviceInstallationDateInMillis > 0) {
                // The millis value is taken as epoch milliseconds; a value of 0 or below never
                // reaches here because of the check above.
                Date date = new Date(model.m_nDeviceInstallationDateInMillis);
                // SHORT style in the default locale gives a compact numeric date, so the output
                // depends on the device's locale.
                deviceInstallationDatetTitle =
                        DateFormat.getDateInstance(DateFormat.SHORT).format(date);
            }
            sensorInfoTextView = new TextView(context);
            // Produces two lines: the title, a space and the numeric ID, then the date. For ID 42
            // with no device ID the text is the title, " 42", a newline and nothing after it. If
            // formatting throws, the TextView already built is returned with no text.
            sensorInfoTextView.setText(String.format(Locale.getDefault(), "%s %d\n%s",
                    sensorIDTitle, model.m_nID, deviceInstallationDatetTitle));
        } catch (Throwable e) {
            // Every Throwable, including Errors, is logged and swallowed, so the caller gets
            // either null or a partly set up view instead of an exception.
            AppGlobals.logError(e);
        }
        return sensorInfoTextView;
    }

    @Override
    public MapItem createAt(GeoPoint position) {
        // Relies on a new Sensor already holding a non-null m_cSOP; only the coordinates of that
        // point are set.
        Sensor sensor = new Sensor();
        SopPoint sopPoint = sensor.m_cSOP;
        sopPoint.m_nLatitude = position.m_nLatitude;
        sopPoint.m_nLongitude = position.m_nLongitude;
        // Only the status is copied from this item's model. Generation, installation type, sensor
        // type and sync type keep the new Sensor's defaults, and the icon lookup for the new item
        // uses those defaults.
        sensor.m_eStatus = model.m_eStatus;
        // The new item's constructor reads the coordinates back from the SOP point just filled in,
        // so its position equals the given position.
        return new SensorItem(sensor);
    }

    /**
     * No bitmap is supplied here; this class describes its icon only through getIconResId.
     */
    @Override
    public Bitmap getIcon() {
        return null;
    }

    @Override
    public int getIconResId() {
        // 0 is the value returned when the lookup throws; no valid resource id is 0, so callers
        // can test for it.
        int iconResId = 0;
        try {
            // getIconType never returns null, because it falls back to OVE_ACC_GPS_UNINSTALLED. A
            // combination missing from the table therefore gets that entry's over-ground
            // uninstalled icon, not 0.
            SensorItem.IconType iconType = SensorItem.IconType.getIconType(model.m_eGeneration,
                    model.m_eInstallationType, model.m_eType, model.m_eSyncType, model.m_eStatus);
            iconResId = iconType.resId();
        }  catch (Throwable e) {
            // Catches failures while the model fields are read or the lookup runs, and the method
            // then returns 0.
            AppGlobals.logError(e);
        }
        return iconResId;
    }

    /**
     * Returns the position cached at construction, not one read again from the model.
     */
    @Override
    public GeoPoint getPosition() {
        return location;
    }

    /**
     * No title is given for sensor items; the text shown for them comes from createView.
     */
    @Override
    public String getTitle() {
        return null;
    }

    /**
     * The item is its own native object, so the map layer receives this SensorItem itself.
     */
    @Override
    public Object createNativeObject() {
        return this;
    }

    /**
     * Returns the live model; changing its SOP coordinates does not update getPosition.
     */
    public Sensor getModel() {
        return model;
    }

    /**
     * Lookup table from five sensor attributes to a marker drawable. Each generation (G4, G5) has
     * 32 entries: two installation types times two sensor types times two sync types times four
     * statuses, and each combination appears exactly once, so at most one entry matches.
     */
    public enum IconType {
        /**
         * UNINSTALLED entries ignore sensor type and sync type for the icon. The G4 over-ground
         * ones use the over-ground uninstalled drawable, and all other UNINSTALLED entries use the
         * under-ground one.
         */
        OVE_HYD_GPS_UNINSTALLED(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_over_uninstalled),
        OVE_HYD_GPS_READY(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.READY,
                R.mipmap.ic_sensor_over_hyd_gps_ready),
        OVE_HYD_GPS_ACTIVE(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_over_hyd_gps_active),
        OVE_HYD_GPS_INACTIVE(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_over_hyd_gps_inactive),

        OVE_HYD_RAD_UNINSTALLED(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_over_uninstalled),
        OVE_HYD_RAD_READY(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.READY,
                R.mipmap.ic_sensor_over_hyd_rad_ready),
        OVE_HYD_RAD_ACTIVE(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_over_hyd_rad_active),
        OVE_HYD_RAD_INACTIVE(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_over_hyd_rad_inactive),

        OVE_ACC_GPS_UNINSTALLED(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_over_uninstalled),
        OVE_ACC_GPS_READY(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.READY,
                R.mipmap.ic_sensor_over_acc_gps_ready),
        OVE_ACC_GPS_ACTIVE(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_over_acc_gps_active),
        OVE_ACC_GPS_INACTIVE(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_over_acc_gps_inactive),

        OVE_ACC_RAD_UNINSTALLED(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_over_uninstalled),
        OVE_ACC_RAD_READY(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.READY,
                R.mipmap.ic_sensor_over_acc_rad_ready),
        OVE_ACC_RAD_ACTIVE(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_over_acc_rad_active),
        OVE_ACC_RAD_INACTIVE(SensorGeneration.G4, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_over_acc_rad_inactive),

        /**
         * Under-ground G4 entries follow the same order as the over-ground block: hydrophone
         * before accelerometer, GPS before radio, then the four statuses.
         */
        UND_HYD_GPS_UNINSTALLED(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        UND_HYD_GPS_READY(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.READY,
                R.mipmap.ic_sensor_under_hyd_gps_ready),
        UND_HYD_GPS_ACTIVE(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_under_hyd_gps_active),
        UND_HYD_GPS_INACTIVE(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_under_hyd_gps_inactive),

        UND_HYD_RAD_UNINSTALLED(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        UND_HYD_RAD_READY(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.READY,
                R.mipmap.ic_sensor_under_hyd_rad_ready),
        UND_HYD_RAD_ACTIVE(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_under_hyd_rad_active),
        UND_HYD_RAD_INACTIVE(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_under_hyd_rad_inactive),

        UND_ACC_GPS_UNINSTALLED(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        UND_ACC_GPS_READY(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.READY,
                R.mipmap.ic_sensor_under_acc_gps_ready),
        UND_ACC_GPS_ACTIVE(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_under_acc_gps_active),
        UND_ACC_GPS_INACTIVE(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_under_acc_gps_inactive),

        UND_ACC_RAD_UNINSTALLED(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        UND_ACC_RAD_READY(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.READY,
                R.mipmap.ic_sensor_under_acc_rad_ready),
        UND_ACC_RAD_ACTIVE(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_under_acc_rad_active),
        UND_ACC_RAD_INACTIVE(SensorGeneration.G4, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_under_acc_rad_inactive),

        /*G5*/

        G5_OVE_HYD_GPS_UNINSTALLED(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        /**
         * This entry and the G5 entries below repeat the G4 layout with g5 drawables for READY,
         * ACTIVE and INACTIVE. Their UNINSTALLED entries, over- or under-ground, all point to the
         * under-ground uninstalled drawable.
         */
        G5_OVE_HYD_GPS_READY(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.READY,
                R.mipmap.ic_sensor_g5_over_hyd_gps_ready),
        G5_OVE_HYD_GPS_ACTIVE(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_g5_over_hyd_gps_active),
        G5_OVE_HYD_GPS_INACTIVE(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_g5_over_hyd_gps_inactive),

        G5_OVE_HYD_RAD_UNINSTALLED(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        G5_OVE_HYD_RAD_READY(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.READY,
                R.mipmap.ic_sensor_g5_over_hyd_rad_ready),
        G5_OVE_HYD_RAD_ACTIVE(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_g5_over_hyd_rad_active),
        G5_OVE_HYD_RAD_INACTIVE(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_g5_over_hyd_rad_inactive),

        G5_OVE_ACC_GPS_UNINSTALLED(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        G5_OVE_ACC_GPS_READY(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.READY,
                R.mipmap.ic_sensor_g5_over_acc_gps_ready),
        G5_OVE_ACC_GPS_ACTIVE(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_g5_over_acc_gps_active),
        G5_OVE_ACC_GPS_INACTIVE(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_g5_over_acc_gps_inactive),

        G5_OVE_ACC_RAD_UNINSTALLED(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        G5_OVE_ACC_RAD_READY(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.READY,
                R.mipmap.ic_sensor_g5_over_acc_rad_ready),
        G5_OVE_ACC_RAD_ACTIVE(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_g5_over_acc_rad_active),
        G5_OVE_ACC_RAD_INACTIVE(SensorGeneration.G5, InstallationType.OVER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_g5_over_acc_rad_inactive),

        G5_UND_HYD_GPS_UNINSTALLED(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        G5_UND_HYD_GPS_READY(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.READY,
                R.mipmap.ic_sensor_g5_under_hyd_gps_ready),
        G5_UND_HYD_GPS_ACTIVE(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_g5_under_hyd_gps_active),
        G5_UND_HYD_GPS_INACTIVE(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.GPS, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_g5_under_hyd_gps_inactive),

        G5_UND_HYD_RAD_UNINSTALLED(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        G5_UND_HYD_RAD_READY(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.READY,
                R.mipmap.ic_sensor_g5_under_hyd_rad_ready),
        G5_UND_HYD_RAD_ACTIVE(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_g5_under_hyd_rad_active),
        G5_UND_HYD_RAD_INACTIVE(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.HYDROPHONE, SyncType.RADIO, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_g5_under_hyd_rad_inactive),

        G5_UND_ACC_GPS_UNINSTALLED(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        G5_UND_ACC_GPS_READY(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.READY,
                R.mipmap.ic_sensor_g5_under_acc_gps_ready),
        G5_UND_ACC_GPS_ACTIVE(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_g5_under_acc_gps_active),
        G5_UND_ACC_GPS_INACTIVE(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.GPS, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_g5_under_acc_gps_inactive),

        G5_UND_ACC_RAD_UNINSTALLED(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.UNINSTALLED,
                R.mipmap.ic_sensor_under_uninstalled),
        G5_UND_ACC_RAD_READY(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.READY,
                R.mipmap.ic_sensor_g5_under_acc_rad_ready),
        G5_UND_ACC_RAD_ACTIVE(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.ACTIVE,
                R.mipmap.ic_sensor_g5_under_acc_rad_active),
        G5_UND_ACC_RAD_INACTIVE(SensorGeneration.G5, InstallationType.UNDER_GROUND,
                SensorType.ACCELEROMETER, SyncType.RADIO, SensorStatus.INACTIVE,
                R.mipmap.ic_sensor_g5_under_acc_rad_inactive);

        /**
         * The five key fields are set once in the constructor and compared by identity in
         * getIconType, which works because they are enum constants.
         */
        private SensorGeneration m_eGeneration;
        private InstallationType m_eInstallationType;
        private SensorType m_eType;
        private SyncType m_eSync;
        private SensorStatus m_eStatus;
        /**
         * Android drawable resource id returned by resId.
         */
        private int m_nResID;

        /**
         * Enum constructors are private by definition; the modifier only makes that explicit.
         */
        private IconType(SensorGeneration eGeneration, InstallationType eInstallationType,
                         SensorType eType, SyncType eSync, SensorStatus eStatus, int nResID) {
            m_eGeneration = eGeneration;
            m_eInstallationType = eInstallationType;
            m_eType = eType;
            m_eSync = eSync;
            m_eStatus = eStatus;
            m_nResID = nResID;
        }

        /**
         * Linear search over all 64 constants, at most 64 comparisons per call. Example: G5,
         * UNDER_GROUND, HYDROPHONE, RADIO, ACTIVE matches G5_UND_HYD_RAD_ACTIVE, whose resId is
         * ic_sensor_g5_under_hyd_rad_active.
         */
        public static SensorItem.IconType getIconType(final SensorGeneration eGeneration
                , final InstallationType eInstallationType, final SensorType eType
                , final SyncType eSync, final SensorStatus eStatus) {
            // Fallback for a null argument or for any enum value not used in the table, since ==
            // against null or an unlisted constant never matches and no exception is raised.
            SensorItem.IconType eIconType = OVE_ACC_GPS_UNINSTALLED;
            try {
                // values() returns the constants in declaration order. Because each combination is
                // unique, scanning order does not change the result.
                for (IconType ev : IconType.values()) {
                    // All five attributes must be equal; a partial match, such as the right type
                    // with the wrong generation, is not accepted.
                    if(ev.m_eGeneration == eGeneration &&
                            ev.m_eInstallationType == eInstallationType &&
                            ev.m_eType == eType &&
                            ev.m_eSync == eSync &&
                            ev.m_eStatus == eStatus) {
                        // Stops at the only possible match, so the remaining constants are not
                        // scanned.
                        eIconType = ev;
                        break;
                    }
                }
            } catch (Throwable e) {
                AppGlobals.logError(e);
            }
            // Never null: either the matched constant or the fallback.
            return eIconType;
        }

        /**
         * Gives getIconResId the drawable id without exposing the key fields.
         */
        public int resId() {
            return m_nResID;
        }
    }

}
