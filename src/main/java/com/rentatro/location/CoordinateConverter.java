/*
 * Converts GeoPoint coordinates between the datums named in the method names. Each public
 * conversion overwrites the point's latitude and longitude in place and returns 0. wgs84ToGcj02
 * adds an offset built from transformLat and transformLon, and gcj02ToWgs84 inverts it numerically
 * by bisection, applying wgs84ToGcj02 to fresh points through toGcjPoint. The bd09 steps are
 * closed-form polar adjustments, and the two composite conversions chain through the middle datum.
 * Callers must copy a GeoPoint first if they need the original values.
 */
package com.rentatro.location;

import app.sample.GeoPoint;

public class CoordinateConverter
{

    /**
     * Subtracts fixed offsets, then nudges the radius and angle in polar form and writes the
     * result back; gcj02ToBd09 applies the same terms in reverse order with opposite signs.
     */
    public static int bd09ToGcj02( GeoPoint coordinate ) {
        double x10 = coordinate.m_nLongitude - 0.0065D;
        double y10 = coordinate.m_nLatitude - 0.006D;
        double z = Math.sqrt(x10 * x10 + y10 * y10) - 2.0E-5D * Math.sin(y10 * 52.35987755982988D);
        double theta = Math.atan2(y10, x10) - 3.0E-6D * Math.cos(x10 * 52.35987755982988D);
        coordinate.m_nLongitude = z * Math.cos( theta );
        coordinate.m_nLatitude = z * Math.sin( theta );

        return 0;
    }

    /**
     * Works on a new point so the bisection never alters the target it is solving for. Latitude
     * comes first in the parameters, but the GeoPoint is built with longitude first.
     */
    private static GeoPoint toGcjPoint( double latitude, double longitude ) {
        GeoPoint coord = new GeoPoint( longitude, latitude );
        wgs84ToGcj02( coord );
        return coord;
    }

    /**
     * Both inputs are offsets from a fixed reference: wgs84ToGcj02 passes longitude minus 105 and
     * latitude minus 35. The result is the raw latitude shift, which is scaled to degrees later.
     */
    public static double transformLat( double x, double y ) {
        double ret = -100.0D + 2.0D * x + 3.0D * y + 0.2D * y * y + 0.1D * x * y + 0.2D * Math.sqrt(Math.abs(x));
        ret += 2.0D * (20.0D * Math.sin(6.0D * x * Math.PI) + 20.0D * Math.sin(2.0D * x * Math.PI)) / 3.0D;
        ret += 2.0D * (20.0D * Math.sin(y * Math.PI) + 40.0D * Math.sin(y / 3.0D * Math.PI)) / 3.0D;
        ret += 2.0D * (160.0D * Math.sin(y / 12.0D * Math.PI) + 320.0D * Math.sin(y * Math.PI / 30.0D)) / 3.0D;
        return ret;
    }

    public static int bd09ToWgs84( GeoPoint coordinate ) {
        // Order matters: the bd09 terms are removed first, then the bisection inverts the
        // remaining offset.
        bd09ToGcj02( coordinate );
        gcj02ToWgs84( coordinate );
        return 0;
    }

    public static double transformLon( double x, double y ) {
        double ret = 300.0D + x + 2.0D * y + 0.1D * x * x + 0.1D * x * y + 0.1D * Math.sqrt(Math.abs(x));
        ret += 2.0D * (20.0D * Math.sin(6.0D * x * Math.PI) + 20.0D * Math.sin(2.0D * x * Math.PI)) / 3.0D;
        ret += 2.0D * (20.0D * Math.sin(x * Math.PI) + 40.0D * Math.sin(x / 3.0D * Math.PI)) / 3.0D;
        ret += 2.0D * (150.0D * Math.sin(x / 12.0D * Math.PI) + 300.0D * Math.sin(x / 30.0D * Math.PI)) / 3.0D;
        return ret;
    }

    public static int gcj02ToBd09( GeoPoint coordinate )
    {
        double z = Math.sqrt( coordinate.m_nLongitude * coordinate.m_nLongitude + coordinate.m_nLatitude * coordinate.m_nLatitude ) + 2.0E-5D * Math.sin( coordinate.m_nLatitude * 52.35987755982988D );
        double theta = Math.atan2( coordinate.m_nLatitude, coordinate.m_nLongitude ) + 3.0E-6D * Math.cos( coordinate.m_nLongitude * 52.35987755982988D );
        coordinate.m_nLatitude = z * Math.sin( theta ) + 0.006D;
        coordinate.m_nLongitude = z * Math.cos( theta ) + 0.0065D;

        return 0;
    }

    // Inverts wgs84ToGcj02 by bisection within +/-0.01 degrees of the input point.
    public static int gcj02ToWgs84( GeoPoint coordinate ) {
        double minLatitude = coordinate.m_nLatitude - 0.01D;
        double minLongitude = coordinate.m_nLongitude - 0.01D;
        double maxLatitude = coordinate.m_nLatitude + 0.01D;
        double maxLongitude = coordinate.m_nLongitude + 0.01D;
        double nextLatitude = 0.0D;
        double nextLongitude = 0.0D;
        int loop = 0;
        // The search window starts 0.02 degrees wide, so after about 25 halvings it is near 1e-9
        // degrees. The 10000 passes are only a cap; if it is reached, the last midpoint is used
        // anyway.
        for( ; loop < 10000; ++loop ) {
            nextLatitude = (minLatitude + maxLatitude) / 2.0D;
            nextLongitude = (minLongitude + maxLongitude) / 2.0D;
            GeoPoint nextCoord = toGcjPoint(nextLatitude, nextLongitude);
            double dx = nextCoord.m_nLatitude - coordinate.m_nLatitude;
            double dy = nextCoord.m_nLongitude - coordinate.m_nLongitude;
            if (Math.abs(dx) < 1.0E-9D && Math.abs(dy) < 1.0E-9D) {
                break;
            }

            // Each axis is bisected on its own. If the forward-mapped midpoint lands above the
            // target, the answer lies below it, so the upper bound moves down. Here dx is the
            // latitude error and dy the longitude error.
            if (dx > 0.0D) {
                maxLatitude = nextLatitude;
            } else {
                minLatitude = nextLatitude;
            }

            if (dy > 0.0D) {
                maxLongitude = nextLongitude;
            } else {
                minLongitude = nextLongitude;
            }
        }

        coordinate.m_nLatitude = nextLatitude;
        coordinate.m_nLongitude = nextLongitude;

        return 0;
    }

    public static int wgs84ToBd09( GeoPoint coordinate ) {
        wgs84ToGcj02(coordinate);
        return gcj02ToBd09( coordinate );
    }

    public static int wgs84ToGcj02( GeoPoint coordinate )
    {
        // Both shifts are computed from the unshifted input before either coordinate changes, so
        // the order of the two additions below does not matter.
        double dLat = transformLat(coordinate.m_nLongitude - 105.0D, coordinate.m_nLatitude - 35.0D);
        double dLng = transformLon(coordinate.m_nLongitude - 105.0D, coordinate.m_nLatitude - 35.0D);
        double radLat = coordinate.m_nLatitude / 180.0D * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1.0D - 0.006693421622965943D * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Scales the raw shifts to degrees with divisors that depend on the latitude; the
        // longitude divisor includes cos(latitude), so that shift grows as latitude moves away
        // from the equator.
        dLat = 180.0D * dLat / ((6378245.0D * (1.0D - 0.006693421622965943D)) / (magic * sqrtMagic) * Math.PI);
        dLng = 180.0D * dLng / (6378245.0D / sqrtMagic * Math.cos(radLat) * Math.PI);
        coordinate.m_nLongitude += dLng;
        coordinate.m_nLatitude += dLat;

        return 0;
    }
}
