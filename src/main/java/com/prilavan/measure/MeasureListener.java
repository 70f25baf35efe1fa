package com.prilavan.measure;

import app.leak.model.Pipe;
import app.sample.GeoPoint;
import com.prilavan.globals.PlaybackControl;
import com.prilavan.globals.enums.DiameterUnit;

import java.util.Collection;
import java.util.List;

/**
 * Callbacks from MeasureSession. Points are reported after each add or undo, the drawing is
 * cleared on submit, and distance after each recalculation.
 */
public interface MeasureListener extends PlaybackControl
{
    void clearDrawing(List<GeoPoint> points, Collection<Pipe> segments);
    void onDistanceChanged(double dist, DiameterUnit units);
    void onPointsUpdated(List<GeoPoint> points);
}
