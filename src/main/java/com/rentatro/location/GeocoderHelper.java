/*
 * Wraps an Android Geocoder for address search by name. initGeocoder must run before
 * searchAddress, and reset drops the geocoder, so searches return 40 again until it is re-created.
 * searchAddress writes its results into the caller's holder and, when a center is given, sorts
 * them in place by distance from it.
 */
package com.rentatro.location;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import app.api.ResultHolder;
import app.sample.GeoPoint;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeocoderHelper
{
    private Geocoder geocoder = null;

    // Orders addresses by their distance from the given point, nearest first.
    private class DistanceComparator implements Comparator<Address> {
        private GeoPoint center;

        public DistanceComparator(GeoPoint center) {
            this.center = center;
        }

        @Override
        public int compare(Address address1, Address address2) {
            double d0 = GeoPoint.distFrom( this.center.m_nLatitude, this.center.m_nLongitude, address1.getLatitude(), address1.getLongitude() );
            double d1 = GeoPoint.distFrom( this.center.m_nLatitude, this.center.m_nLongitude, address2.getLatitude(), address2.getLongitude() );
            return Double.compare( d0, d1 );
        }
    }

    public int reset()
    {
        this.geocoder = null;
        return 0;
    }

    public final int initGeocoder(Activity activity)
    {
        this.geocoder = new Geocoder( activity);

        return 0;
    }

    /**
     * Returns 40 without a geocoder. Any failure, including a null result reaching the sort,
     * returns 39, and addresses.value then keeps whatever was assigned before the failure.
     */
    public int searchAddress(String searchTerm, ResultHolder<List<Address>> addresses, int maxLines, GeoPoint center) {
        int nRc;
        Geocoder geocoder = this.geocoder;

        if ( geocoder != null )
        {
            try
            {
                nRc = 0;
                addresses.value = geocoder.getFromLocationName( searchTerm, maxLines );
                if(center!=null)
                {
                    Collections.sort( addresses.value, new DistanceComparator(center));
                }

                nRc = 0;
            }
            catch ( Throwable ex )
            {
                nRc = 39;
            }
        }
        else
        {
            nRc = 40;
        }

        return nRc;
    }

}
