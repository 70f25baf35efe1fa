/*
 * Holds a longitude/latitude pair with optional GPS accuracy and sample time, and computes
 * great-circle distances in metres on a sphere of radius 6371000 m using the haversine formula.
 * getDistanceInMeter calls distFrom with a 0.00001-degree step along each axis to turn a metre
 * range into degree spans, which it writes into ResultHolder outputs. getLngLat runs that step at
 * this point's own coordinates. Equality and hashing use latitude and longitude only, so accuracy
 * and time never affect set or map membership.
 */
package app.sample;

import app.api.ResultHolder;

import java.io.Serializable;
import java.util.Objects;

/**
 * 地理坐标
 */
public class GeoPoint implements Serializable {
    /**
     * An unset point has both coordinates -1, accuracy -1 and time 0.
     */
    public GeoPoint() {
        this(-1, -1, -1, 0);
    }

    public GeoPoint(double lng, double lat) {
        this(lng, lat, -1, 0);
    }

    public GeoPoint(double lng, double lat, float acc, long gpstime) {
        m_nLongitude = lng;
        m_nLatitude = lat;
        m_nGPSAccuracy = acc;
        m_nGpsTimeOfSample = gpstime;
    }

    /**
     * Copies all four fields from point; a null point throws NullPointerException on the first
     * field read.
     */
    public GeoPoint(GeoPoint point){
        this(point.m_nLongitude, point.m_nLatitude, point.m_nGPSAccuracy, point.m_nGpsTimeOfSample);
    }

    /***
     * 角度转换为弧度
     */
    private static double convertToRadians(double degree) {
        return degree * (Math.PI / 180);
    }

    /**
     * @param lat1 : 参考点1的纬度
     * @param lng1 : 参考点1的经度
     * @param lat2 : 参考点2的纬度
     * @param lng2 : 参考点2的经度
     * @return 两点间的距离，单位米
     */
    public static double distFrom(double lat1, double lng1, double lat2, double lng2) {

        double R = 6371000;  //地球半径

        double dlat = convertToRadians((lat2 - lat1));
        double dlng = convertToRadians((lng2 - lng1));

        // In the haversine formula, a is the squared half-chord between the points, c the central
        // angle in radians and d the arc length in metres. Example: a latitude step of 0.00001
        // degrees gives about 1.11 m.
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(convertToRadians(lat1))
                * Math.cos(convertToRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;

        // The result passes through float, so near 1000 km it moves in steps of about 0.06 m.
        return (float) d;
    }

    /**
     * @param point1：参考点1
     * @param point2：参考点2
     * @return 两点间的距离，单位米
     */
    public static double distFrom(GeoPoint point1, GeoPoint point2) {
        float distanceInMeter = -1;

        // Either point null yields -1, which callers can tell apart from a real distance, since c
        // from atan2 of two non-negative roots is never negative.
        if (point1 == null || point2 == null) {
            return distanceInMeter;
        }

        double lat1 = point1.m_nLatitude;
        double lng1 = point1.m_nLongitude;
        double lat2 = point2.m_nLatitude;
        double lng2 = point2.m_nLongitude;

        double R = 6371000;  //地球半径

        double dlat = convertToRadians((lat2 - lat1));
        double dlng = convertToRadians((lng2 - lng1));

        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(convertToRadians(lat1))
                * Math.cos(convertToRadians(lat2)) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;

        return (float) d;
    }

    /**
     * @param longitude ：[输入]经度
     * @param latitude ：[输入]纬度
     * @param distance ：[输入]距离范围，单位米
     * @param distanceLongitudinal ：[输出]经度方向的范围
     * @param distanceLatitude ：[输出]纬度方向的范围
     * @return 0:OK
     */
    public static int getDistanceInMeter(double longitude, double latitude,
                                         double distance, ResultHolder<Double> distanceLongitudinal,
                                         ResultHolder<Double> distanceLatitude) {
        // Metres covered by a 0.00001-degree step in latitude (about 1.11 m everywhere) and in
        // longitude (this shrinks with cos(latitude), to about 0.56 m at 60 degrees).
        double dLatitudeInMeter = GeoPoint.distFrom(latitude, longitude,
                latitude + 0.00001, longitude);
        double dLongitudeInMeter = GeoPoint.distFrom(latitude, longitude,
                latitude, longitude + 0.00001);

        // Scales the step linearly: a distance of 100 at latitude 60 gives about 0.0009 degrees of
        // latitude and 0.0018 degrees of longitude. The method always returns 0.
        distanceLatitude.value = distance * 0.00001 / dLatitudeInMeter;
        distanceLongitudinal.value = distance * 0.00001 / dLongitudeInMeter;
        return 0;
    }

    /**
     * @param point ：[输入]另一个[经度，纬度]对象
     */
    @Override
    public boolean equals(Object point) {
        // Object.equals is an identity check; only when it fails are the coordinates compared,
        // with exact double equality, so readings that differ in the last bit are unequal.
        boolean equal = super.equals(point);
        if (!equal) {
            try {
                if (point instanceof GeoPoint) {
                    GeoPoint pt = (GeoPoint) point;
                    return equal = pt.m_nLatitude == m_nLatitude
                            && pt.m_nLongitude == m_nLongitude;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }

        }
        return equal;
    }

    /**
     * 根据距离范围(米)计算经度和纬度方向的结果，写入两个输出参数
     *
     * @param distance
     *            : 距离范围：米
     * @param distanceLongitudinal
     *            ：[输出]经度方向结果
     * @param distanceLatitude
     *            ：[输出]纬度方向结果
     * @return 0
     */
    public int getLngLat(double distance,
                         ResultHolder<Double> distanceLongitudinal, ResultHolder<Double> distanceLatitude) {
        // Fills both holders with degree spans first, then replaces each with this point's
        // coordinate divided by that span.
        GeoPoint.getDistanceInMeter(m_nLongitude, m_nLatitude, distance,
                distanceLongitudinal, distanceLatitude);
        distanceLongitudinal.value =  m_nLongitude / distanceLongitudinal.value;
        distanceLatitude.value =  m_nLatitude/ distanceLatitude.value;
        return 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal points land in the same
        // bucket.
        return Objects.hash(m_nLatitude, m_nLongitude);
    }

    @Override
    public String toString() {
        try {
            // Latitude comes first, then longitude, five decimals each; the default locale decides
            // the decimal separator.
            return String.format("%.5f, %.5f", m_nLatitude, m_nLongitude);
        } catch (Throwable e) {
            return "Failed. " + e.getMessage();
        }
    }

    public double m_nLongitude;                 // 经度
    public double m_nLatitude;                  // 纬度
    public float m_nGPSAccuracy = -1;           // Pad GPS自身精度
    public long m_nGpsTimeOfSample = 0;         // Pad采样时对应的GPS时间
}
