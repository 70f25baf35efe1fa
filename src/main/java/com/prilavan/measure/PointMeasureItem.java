/*
 * A marker for one measured point: a map item in the POINT group at a fixed GeoPoint, drawn from
 * the ic_point mipmap resource and anchored at 0.5 on both axes. It returns null for its native
 * object, title, bitmap icon and custom view.
 */
package com.prilavan.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.prilavan.R;
import com.prilavan.leak.LeakType;
import com.prilavan.map.overlay.MapItem;

import app.sample.GeoPoint;

public class PointMeasureItem extends MapItem<GeoPoint>
{
    private GeoPoint point;

    public PointMeasureItem(GeoPoint point)
    {
        super(LeakType.POINT);
        this.point = point;
    }

    @Override
    public GeoPoint createNativeObject()
    {
        return null;
    }

    /**
     * Makes a new marker at the given position and leaves this one where it is.
     */
    @Override
    public MapItem createAt(GeoPoint position)
    {
        return new PointMeasureItem(position);
    }

    @Override
    public GeoPoint getPosition()
    {
        return point;
    }

    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public int getIconResId()
    {
        return R.mipmap.ic_point;
    }

    @Override
    public Bitmap getIcon()
    {
        return null;
    }

    @Override
    public float getAnchorU()
    {
        return 0.5f;
    }

    @Override
    public float getAnchorV()
    {
        return 0.5f;
    }

    @Override
    public View createView(Context context)
    {
        return null;
    }
}
