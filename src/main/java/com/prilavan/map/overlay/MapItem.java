package com.prilavan.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;
import com.prilavan.leak.LeakType;
import com.prilavan.leak.infowindow.LeakInfoMarker;
import com.prilavan.leak.infowindow.SopMarker;

import app.leak.model.Leak;
import app.leak.model.SopPoint;
import app.sample.GeoPoint;

/**
 * Item shown as a marker on the map.
 *
 * @param <T> type of the native object created for the item
 */
public abstract class MapItem<T>  {

  /**
   * Fixed at construction. It decides the z-index and equality.
   */
  private LeakType group;
  private T nativeObject;

  /**
   * Initialize MapItem with group
   * 
   * @param group to available specify, obtain items by group
   */
  public MapItem(LeakType group) {
    this.group = group;
    // Runs from the constructor, before any subclass fields or constructor body, so overrides must
    // not depend on them.
    this.nativeObject = createNativeObject();
  }

  @SuppressWarnings("unchecked")
  public static<T> MapItem create(LeakType group, GeoPoint position, T object) {
    MapItem item = null;
    try {
      switch (group) {
        case FIXED_LEAK:
          Leak leak;
          if (object == null) {
            leak = new Leak();
            leak.m_nLatitude = position.m_nLatitude;
            leak.m_nLongitude = position.m_nLongitude;
            leak.m_nType = -1;
            leak.m_eState = Leak.LeakState.NOT_DETECTED;
          } else {
            leak = (Leak) object;
          }
          item = new LeakInfoMarker(leak);
          break;
        case SOP:
        case TEMP_SOP:
          SopPoint sop = null;
          if (object == null) {
            sop = new SopPoint();
            sop.m_nLatitude = position.m_nLatitude;
            sop.m_nLongitude = position.m_nLongitude;
          } else {
            sop = (SopPoint) object;
          }
          item = new SopMarker(sop);
          break;
        default:
          throw new Exception("Non implemented for type: " + group.name());
      }
    } catch (Throwable t) {
      // error
      AppGlobals.logError(t);
    }

    return item;
  }

  /**
   * Returns the position of this item on the map.
   * 
   * @return the position of this item on the map.
   */
  public abstract GeoPoint getPosition();

  /**
   * Returns the snippet of this item, or null if no snippet has been set.
   * 
   * @return the snippet of this item, or null if no snippet has been set.
   */
  public abstract String getTitle();

  /**
   * @param context context used to create the view
   * @return view attached on item
   */
  public abstract View createView(Context context);

  /**
   * Creates an item for the given position.
   * 
   * @param position position of the new item
   * @return created item
   */
  public abstract MapItem createAt(GeoPoint position);


  /**
   * Returns Point of item on actual projection.
   * 
   * @return Graphical point representation of item marker
   */
  public GeoPoint getPoint() {
    ProjectHost logger = AppGlobals.getInstance().getLogger();
    // Items are placed at this converted point, not at the raw getPosition value.
    return logger.toMapCoordinates(getPosition());
  }

  /**
   * Return view drawable identifier
   * 
   * @return view drawable identifier
   */
  public abstract int getIconResId();

  /**
   * Return visual representation of marker
   * 
   * @return visual representation of marker
   */
  public abstract Bitmap getIcon();

  /**
   * Called when the marker of this item gets selected.
   * 
   * @param mapProvider
   */
  public void onSelect(MapProvider mapProvider) {
    // allow override
  }

  public LeakType getGroup() {
    return group;
  }


  /**
   * Called when the marker of this item gets deselected or removed.
   *
   * @param mapProvider
   */
  public void onDeselect(MapProvider mapProvider) {
    // allow override
  }

  /**
   * With the default anchor (0.5, 1.0), the icon's bottom centre sits on the point.
   */
  public float getAnchorU() {
    return 0.5f;
  }

  public float getAnchorV() {
    return 1.0f;
  }

  public float getZIndex() {
    return group.getZIndex();
  }

  @Override
  public boolean equals(Object o) {

    boolean res = false;
    try {
      MapItem comp = null;
      boolean bPass = (o instanceof MapItem);

      if (bPass) {
        comp = (MapItem) o;
      }

      if (bPass && (comp != null)) {
        bPass = (comp.group == group);
      }

      if (bPass) {
        GeoPoint thisPos = getPosition();
        GeoPoint compPos = comp.getPosition();
        res = thisPos != null ? thisPos.equals(compPos) : thisPos == compPos;
      } else {
        // bPass is false here.
        res = bPass;
      }
    } catch (Throwable t) {
      // error
      AppGlobals.logError(t);
    }
    return res;
  }

  public abstract T createNativeObject();
}
