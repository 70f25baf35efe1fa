/*
 * Runs the on-map distance measurement screen. A tap on the sight image turns the screen point
 * under it into a map coordinate and passes it to a MeasureSession, which calls back
 * onPointsUpdated. That callback wipes and redraws every point marker and a polyline between
 * consecutive points. It refills the session's segment collection with the new pipes and asks the
 * session to total them; the total comes back through onDistanceChanged into the value text. The
 * back and undo buttons forward to the session, which is built in onCreate.
 */
package com.prilavan.measure;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.leak.model.Pipe;
import app.sample.GeoPoint;
import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.enums.DiameterUnit;
import com.prilavan.leak.LeakType;
import com.prilavan.map.overlay.MapProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class DistanceMeasurementFragment extends Fragment
        implements MeasureListener, View.OnClickListener
{
    private TextView valueText;
    private View sightImage, backButton, undoButton;
    private MeasureSession session;
    private MapProvider map;

    /**
     * Attaches the map straight to the field and not to the argument bundle, so only a fragment
     * built here has a map; the no-argument constructor leaves it null.
     */
    public static DistanceMeasurementFragment newInstance(MapProvider view)
    {
        DistanceMeasurementFragment fragment = new DistanceMeasurementFragment();
        fragment.map = view;
        return fragment;
    }

    public DistanceMeasurementFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_distance_measurement, container, false);
    }

    /**
     * Receives the total from MeasureSession.recalculateDistance and shows it scaled by the unit's
     * factor field, with the unit's large-unit title; any failure, such as valueText still being
     * null before onViewCreated, is only logged and the old text stays.
     */
    @Override
    public void onDistanceChanged(double dist, DiameterUnit unit)
    {
        try
        {
            dist = dist * unit.m_nFactorMeterToFeet;
            String units = getString(unit.m_nLargeUnitTitleResId);
            // With the default locale, a scaled value of 12.345 prints as 12.35, a space and the
            // title; some locales print a comma as the decimal separator.
            valueText.setText(String.format(Locale.getDefault(), "%.2f %s", dist, units));
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    @Override
    public void selectIndex(int index, boolean bContinuous, boolean centerView)
    {
        // do nothing
    }

    /**
     * Routes the back, undo and sight views to onClick, which tells them apart by id; an id
     * missing from fragment_distance_measurement makes setOnClickListener throw, and that is only
     * logged.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            backButton = view.findViewById(R.id.buttonDistMeasureBack);
            undoButton = view.findViewById(R.id.buttonDistMeasureUndo);
            sightImage = view.findViewById(R.id.imageViewDistMeasureSight);
            valueText = view.findViewById(R.id.textViewDistMeasureValue);
            backButton.setOnClickListener(this);
            undoButton.setOnClickListener(this);
            sightImage.setOnClickListener(this);
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    @Override
    public void selectName(String selectedName, boolean bContinuous, boolean centerView)
    {
        // do nothing
    }

    /**
     * Removes every POINT-group item from the map, which includes the PointMeasureItem markers,
     * then each given pipe's polyline; a null or empty segment collection removes the markers
     * only.
     */
    @Override
    public void clearDrawing(List<GeoPoint> points, Collection<Pipe> segments)
    {
        try
        {
            map.clearGroups(new LeakType[]{LeakType.POINT});
            if (segments != null && !segments.isEmpty())
            {
                for (Pipe pipe : segments)
                {
                    map.removePipe(pipe);
                }
            }
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    @Override
    public boolean isPlaying()
    {
        // Counts as playing exactly while the fragment is visible.
        return isVisible();
    }

    @Override
    public int count()
    {
        return 0;
    }

    /**
     * The session exists only after this runs. handleBack checks for null because of that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        session = new MeasureSession(this);
    }

    /**
     * Rebuilds the whole drawing from the full point list on every add or undo, not just the
     * change.
     */
    @Override
    public void onPointsUpdated(List<GeoPoint> points)
    {
        try
        {
            Collection<Pipe> segments = session.getSegments();
            // Must run before segments.clear(), because clearDrawing needs the old pipes to remove
            // their polylines and would find none after the clear.
            clearDrawing(points, segments);
            // Emptied and refilled in place, so the reference the session keeps sees the new
            // pipes.
            if(segments != null)
                segments.clear();
            Pipe pipe;
            GeoPoint         geoPoint,
                             prevPoint;
            PointMeasureItem pointItem;
            for(int i = 0; i < points.size(); i++)
            {
                geoPoint  = points.get(i);
                pointItem = new PointMeasureItem(geoPoint);
                map.addItem(pointItem, true);
                // Each point after the first adds a pipe back to its predecessor: points A, B, C
                // give three markers and two pipes, B to A and C to B.
                if(i>0)
                {
                    prevPoint = points.get(i - 1);

                    pipe = new Pipe();
                    // Endpoint 1 is the current point and endpoint 2 the previous one, with
                    // latitude as Y and longitude as X.
                    pipe.m_nY1 = geoPoint.m_nLatitude;
                    pipe.m_nX1 = geoPoint.m_nLongitude;
                    pipe.m_nY2 = prevPoint.m_nLatitude;
                    pipe.m_nX2 = prevPoint.m_nLongitude;
                    map.addPolyline(pipe, "#0000DD", 12, true);
                    // Null only when the session has never stored a collection; with fewer than
                    // two points it can stay null, and recalculateDistance then reports 0.
                    if(segments == null)
                    {
                        segments = new ArrayList<Pipe>();
                    }
                    segments.add(pipe);
                }
            }
            session.recalculateDistance(segments);
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    @Override
    public void stop()
    {
        // do nothing
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            switch(view.getId())
            {
            case R.id.buttonDistMeasureBack:
                session.goBack();
                break;
            case R.id.buttonDistMeasureUndo:
                session.undo();
                break;
            case R.id.imageViewDistMeasureSight:
                // The target is the middle of the sight's top edge in screen coordinates from
                // getGlobalVisibleRect, which the map converts to a coordinate.
                Rect rect = new Rect();
                sightImage.getGlobalVisibleRect(rect);
                Point point = new Point(rect.centerX(), rect.top);
                GeoPoint geoPoint = map.toLatLng(point);
                session.addPoint(geoPoint);
                break;
            }
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
    }

    @Override
    public boolean handleBack()
    {
        // Stays true only while onCreate has not built the session; otherwise it takes
        // MeasureSession.handleBack's result, which is always false.
        boolean result = true;
        try
        {
            if(session != null)
            {
                result = session.handleBack();
            }
        }
        catch(Throwable thr)
        {
            AppGlobals.logError(thr);
        }
        return result;
    }

    @Override
    public Object getCurrentItem()
    {
        // Exposes the session itself as the current item.
        return session;
    }
}
