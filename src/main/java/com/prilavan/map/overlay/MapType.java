/*
 * Lists the map display types, each tied to the id of the button that selects it, and finds a type
 * from a button id.
 */
package com.prilavan.map.overlay;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

/**
 * Map display types, each bound to its selection button.
 */
public enum MapType {
  NORMAL(R.id.mapTypeNormal), HYBRID(R.id.mapTypeHybrid), SATELLITES(R.id.mapTypeSatellites);

  private int m_nButtonId;

  MapType(int nButtonId) {
    this.m_nButtonId = nButtonId;
  }

  public int buttonId() {
    return m_nButtonId;
  }

  /**
   * Returns the type whose button id matches, or NORMAL when none does.
   */
  public static MapType getTypeById(int nButtonId) {
    MapType mapType = NORMAL;

    try {
      for (MapType type : MapType.values()) {
        if (type.m_nButtonId == nButtonId) {
          mapType = type;
        }
      }
    } catch (Throwable t) {
      // exception
      AppGlobals.logError(t);
    }

    return mapType;
  }

}
