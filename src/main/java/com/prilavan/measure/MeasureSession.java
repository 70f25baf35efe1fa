/*
 * Holds the measured point list and the latest pipe collection, and drives the listener. addPoint
 * and undo change the list and pass it to onPointsUpdated. The listener then hands its pipes back
 * through recalculateDistance, which sums their lengths and reports the total through
 * onDistanceChanged with the logger's diameter unit. goBack and handleBack clear the drawing
 * through submit, then close the measurement screen through the global activity. The point list is
 * created lazily and dropped on submit, so the next addPoint starts a fresh measurement.
 */
package com.prilavan.measure;

import app.leak.model.Pipe;
import app.sample.GeoPoint;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.prilavan.globals.enums.DiameterUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A helper class for calculating measurements updating listener on results.
 *
 */
public class MeasureSession
{
    private MeasureListener  listener;
    private List<GeoPoint>   points;
    private Collection<Pipe> segments;

    public MeasureSession(MeasureListener listener)
    {
        try
        {
            this.listener = listener;
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    /**
     * Always returns 0; segments is not reset, so the next redraw still gets the old collection
     * from getSegments.
     */
    public int submit()
    {
        try
        {
            listener.clearDrawing(points, segments);
            points = null;
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return 0;
    }

    public void addPoint(GeoPoint point)
    {
        try
        {
            if (this.points == null)
            {
                this.points = new ArrayList<>();
            }
            this.points.add(point);
            listener.onPointsUpdated(this.points);
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    public void recalculateDistance(Collection<Pipe> segments)
    {
        try
        {
            DiameterUnit unit = AppGlobals.getInstance().getLogger().getDiameterUnit();
            // Kept so that getSegments hands the listener its own collection on the next redraw.
            this.segments = segments;
            double distance = 0;
            if (segments != null)
            {
                for (Pipe s : segments)
                {
                    // The total is the plain sum of each pipe's endpoint distance; a null or empty
                    // collection reports 0.
                    distance += GeoPoint.distFrom(s.m_nY1, s.m_nX1, s.m_nY2, s.m_nX2);
                }
            }
            listener.onDistanceChanged(distance, unit);
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    public void goBack()
    {
        try
        {
            // If this is null, submit still clears the drawing, and the failure on
            // closeMeasurement is only logged.
            MainScreenController activityAqs = AppGlobals.getInstance().getActivity();
            submit();
            activityAqs.closeMeasurement();
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    /**
     * @return segments
     */
    public Collection<Pipe> getSegments() {
        return segments;
    }

    /**
     * Always returns false, after closing the measurement through goBack.
     */
    public boolean handleBack()
    {
        try
        {
            goBack();
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return false;
    }

    public void undo()
    {
        try
        {
            // Removes only the newest point; on a null or empty list nothing happens and the
            // listener is not called.
            if(points!=null && points.size()>0)
            {
                points.remove(points.size()-1);
                listener.onPointsUpdated(points);
            }
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }
}
