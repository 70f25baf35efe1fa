/*
 * Lets the user pick a leak position by aiming a sight image over the map. Tapping the sight
 * converts its top-centre screen point to a geo point through the map provider and asks the
 * listener to place or move the marker. OK removes that marker and hands the pending point to the
 * listener, while Back asks the main screen controller to close the picker. newInstance sets the
 * provider, marker and listener directly as fields.
 */
package com.prilavan;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.sample.GeoPoint;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.prilavan.leak.LeakType;
import com.prilavan.leak.infowindow.LeakInfoMarker;
import com.prilavan.map.overlay.MapItem;
import com.prilavan.map.overlay.MapProvider;

public class LeakPositionFragment extends Fragment implements View.OnClickListener {
    private MapProvider resolver;
    private LeakInfoMarker leakPosition;
    private View backButton;
    private View okButton;
    private View sightView;
    /**
     * Stays null until the sight is tapped, so OK with an existing marker but no tap passes null
     * to onPinChanged.
     */
    private GeoPoint pendingPin;
    private LeakPositionListener listener;

    public static LeakPositionFragment newInstance(MapProvider resolver, LeakInfoMarker position,
                                                   LeakPositionListener listener) {
        LeakPositionFragment f = new LeakPositionFragment();
        f.resolver = resolver;
        f.leakPosition = position;
        f.listener = listener;
        return f;
    }

    /**
     * Takes the temporary marker off the map when the picker closes; the alert dialog carries the
     * position on. Failures are logged rather than thrown, so a click never propagates an
     * exception.
     */
    public void removePositionMarker() {
        try {
            AppGlobals.getInstance().getActivity().removeItem(leakPosition);
        } catch (Throwable tr) {
            AppGlobals.logError(tr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_leak_position, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If a view lookup fails, the error is logged and later buttons are left without click
        // handlers.
        try {
            backButton = view.findViewById(R.id.setLeakPositionButtonBack);
            okButton = view.findViewById(R.id.setLeakPositionButtonOK);
            sightView = view.findViewById(R.id.setLeakPositionImageViewSight);
            backButton.setOnClickListener(this);
            okButton.setOnClickListener(this);
            sightView.setOnClickListener(this);
        } catch (Throwable tr) {
            AppGlobals.logError(tr);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            MainScreenController controller = AppGlobals.getInstance().getActivity();
            switch (view.getId()) {
                case R.id.setLeakPositionImageViewSight: {
                    Rect r = new Rect();
                    sightView.getGlobalVisibleRect(r);
                    // Uses the horizontal centre of the sight's top edge; a visible rect from
                    // (100,400) to (200,500) gives origin (150,400).
                    Point origin = new Point(r.centerX(), r.top);
                    pendingPin = resolver.toLatLng(origin);
                    // The listener returns the marker to keep, which replaces the current one and
                    // must be a LeakInfoMarker; with no listener the marker is left unchanged.
                    if (listener != null)
                        leakPosition = (LeakInfoMarker) listener.applyLeakPosition(leakPosition,
                                LeakType.FIXED_LEAK, origin);
                    break;
                }
                case R.id.setLeakPositionButtonOK: {
                    // A null marker means nothing has been pinned, so the user gets a toast
                    // instead of a result.
                    if (leakPosition != null) {
                        removePositionMarker();
                        if (listener != null)
                            listener.onPinChanged(pendingPin);
                    } else {
                        controller.showToast(R.string.no_location_has_pinned);
                    }
                    break;
                }
                case R.id.setLeakPositionButtonBack: {
                    controller.closeLeakPosition();
                    break;
                }
            }
        } catch (Throwable tr) {
            AppGlobals.logError(tr);
        }
    }

    public interface LeakPositionListener {
        MapItem applyLeakPosition(MapItem mapObj, LeakType type, Point leakPos);

        void onPinChanged(GeoPoint leakLatLng);
    }
}
