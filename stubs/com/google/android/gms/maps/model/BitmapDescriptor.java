// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): BitmapDescriptor,
// a marker icon. It keeps its source (a drawable resource or a bitmap) since nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Stand-in hook (not in the real API): the drawable resource id, or 0 for a bitmap icon. */
    public int getResourceId() {
        return resourceId;
    }

    /** Stand-in hook (not in the real API): the bitmap, or null for a resource icon. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
