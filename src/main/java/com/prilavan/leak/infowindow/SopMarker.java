/*
 * SopMarker shows one SopPoint record on the map as an item of LeakType.SOP. It supplies the
 * item's info-window view, title, position, vertical anchor and icon resource. The nested SopType
 * maps the numeric type code held in the record to a name and to six icon variants, and
 * getIconResId picks among those variants by the record's state value. Most overrides catch any
 * Throwable, log it through AppGlobals and return a fallback (null, 0 or 0.5f) rather than letting
 * the error reach the map code.
 */
package com.prilavan.leak.infowindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.leak.model.SopPoint;
import app.sample.GeoPoint;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.leak.LeakType;
import com.prilavan.map.overlay.MapItem;
import com.prilavan.map.overlay.MapProvider;

public class SopMarker extends MapItem
{
  /**
   * The record this marker displays, set once by the constructor; every getter reads it, so a null
   * here makes each guarded method log and return its fallback.
   */
  private SopPoint data;
  /**
   * Each constant holds a name, a unique numeric code and six icons: default, good, bad, and three
   * candidate icons. Some constants share a set, e.g. SOP_UNDER_BIG, SOP_UNDER_SMALL and
   * HYDRANT_UNDER. PUMP uses the same icon in all six slots, so a pump marker never changes with
   * state.
   */
  public enum SopType {
    UNDEFINED("Undefined", 0, R.mipmap.ic_hydrant,            R.mipmap.ic_hydrant_good,            R.mipmap.ic_hydrant_bad,            R.mipmap.ic_hydrant_for_acc,            R.mipmap.ic_hydrant_for_hydro,            R.mipmap.ic_hydrant_for_uninstall),
    SOP_ABOVE    ("SOP above",      100, R.mipmap.ic_hydrant,            R.mipmap.ic_hydrant_good,            R.mipmap.ic_hydrant_bad,            R.mipmap.ic_hydrant_for_acc,            R.mipmap.ic_hydrant_for_hydro,            R.mipmap.ic_hydrant_for_uninstall),
    SOP_UNDER_BIG("SOP under big",   101, R.mipmap.ic_sop_hydrant_underground,R.mipmap.ic_sop_hydrant_underground_good,  R.mipmap.ic_sop_hydrant_underground_bad,R.mipmap.ic_sop_hydrant_underground_for_acc,  R.mipmap.ic_sop_hydrant_underground_for_hydro,   R.mipmap.ic_sop_hydrant_underground_for_uninstall),
    SOP_UNDER_SMALL("SOP under small", 102, R.mipmap.ic_sop_hydrant_underground,R.mipmap.ic_sop_hydrant_underground_good,  R.mipmap.ic_sop_hydrant_underground_bad,R.mipmap.ic_sop_hydrant_underground_for_acc,  R.mipmap.ic_sop_hydrant_underground_for_hydro,   R.mipmap.ic_sop_hydrant_underground_for_uninstall),
    HYDRANT_OVER ("Hydrant Over",   201, R.mipmap.ic_sop_hydrant,         R.mipmap.ic_sop_hydrant_good,        R.mipmap.ic_sop_hydrant_bad,        R.mipmap.ic_sop_hydrant_for_acc,        R.mipmap.ic_sop_hydrant_for_hydro,        R.mipmap.ic_sop_hydrant_for_uninstall),
    HYDRANT_UNDER("Hydrant Under",  202, R.mipmap.ic_sop_hydrant_underground,R.mipmap.ic_sop_hydrant_underground_good,  R.mipmap.ic_sop_hydrant_underground_bad,R.mipmap.ic_sop_hydrant_underground_for_acc,  R.mipmap.ic_sop_hydrant_underground_for_hydro,   R.mipmap.ic_sop_hydrant_underground_for_uninstall),
    SYSTEM_VALVE ("Valve Under",    203, R.mipmap.ic_sop_system_valve,    R.mipmap.ic_sop_system_valve_good,   R.mipmap.ic_sop_system_valve_bad,   R.mipmap.ic_sop_system_valve_for_acc,   R.mipmap.ic_sop_system_valve_for_hydro,    R.mipmap.ic_sop_system_valve_for_uninstall),
    BOUNDARY_VALVE("Valve Over",    204, R.mipmap.ic_sop_valve,           R.mipmap.ic_sop_valve_good,          R.mipmap.ic_sop_valve_bad,          R.mipmap.ic_sop_valve_for_acc,          R.mipmap.ic_sop_valve_for_for_hydro,      R.mipmap.ic_sop_valve_for_for_uninstall),
    SERVICE_VALVE("Service Valve",  205, R.mipmap.ic_sop_service_valve,   R.mipmap.ic_sop_service_valve_good,  R.mipmap.ic_sop_service_valve_bad,  R.mipmap.ic_sop_service_valve_for_acc,  R.mipmap.ic_sop_service_valve_for_hydro,   R.mipmap.ic_sop_service_valve_for_uninstall),
    HYDRANT_VALVE("Hydrant Valve",  206, R.mipmap.ic_sop_system_valve,    R.mipmap.ic_sop_system_valve_good,   R.mipmap.ic_sop_system_valve_bad,   R.mipmap.ic_sop_system_valve_for_acc,   R.mipmap.ic_sop_system_valve_for_hydro,    R.mipmap.ic_sop_system_valve_for_uninstall),
    GATE_VALVE   ("Gate Valve",     207, R.mipmap.ic_sop_gate_valve,      R.mipmap.ic_sop_gate_valve_good,     R.mipmap.ic_sop_gate_valve_bad,     R.mipmap.ic_sop_gate_valve_for_acc,     R.mipmap.ic_sop_gate_valve_for_hydro,     R.mipmap.ic_sop_gate_valve_for_uninstall),
    CONTROL_VALVE("Control Valve",  208, R.mipmap.ic_sop_control_valve,   R.mipmap.ic_sop_control_valve_good,  R.mipmap.ic_sop_control_valve_bad,  R.mipmap.ic_sop_control_valve_for_acc,  R.mipmap.ic_sop_control_valve_for_hydro,   R.mipmap.ic_sop_control_valve_for_uninstall),
    MANHOLE      ("Manhole",        209, R.mipmap.ic_sop_manhole,         R.mipmap.ic_sop_manhole_good,        R.mipmap.ic_sop_manhole_bad,        R.mipmap.ic_sop_manhole_for_acc,        R.mipmap.ic_sop_manhole_for_hydro,        R.mipmap.ic_sop_manhole_for_uninstall),
    FITTING      ("Fitting",        210, R.mipmap.ic_hydrant,             R.mipmap.ic_hydrant_good,            R.mipmap.ic_hydrant_bad,            R.mipmap.ic_hydrant_for_acc,            R.mipmap.ic_hydrant_for_hydro,            R.mipmap.ic_hydrant_for_uninstall),
    AIR_VALVE    ("Air Valve",      211, R.mipmap.ic_sop_air_valve,       R.mipmap.ic_sop_air_valve_good,      R.mipmap.ic_sop_air_valve_bad,      R.mipmap.ic_sop_air_valve_for_acc,      R.mipmap.ic_sop_air_valve_for_hydro,      R.mipmap.ic_sop_air_valve_for_uninstall),
    PRV          ("PRV",            212, R.mipmap.ic_prv,                 R.mipmap.ic_prv_good,                R.mipmap.ic_prv_bad,                R.mipmap.ic_prv_for_acc,                R.mipmap.ic_prv_for_hydro,                R.mipmap.ic_prv_for_uninstall),
    PUMP         ("Pump",           213, R.mipmap.ic_pump,                R.mipmap.ic_pump,                    R.mipmap.ic_pump,                   R.mipmap.ic_pump,                       R.mipmap.ic_pump,                         R.mipmap.ic_pump);
  // Members
  private String  m_tSQLName;
  /**
   * Codes are unique across the constants (0, 100 to 102, 201 to 213), so the first match in
   * getTypeForCode is the only match.
   */
  private int     m_nSqlValue;
  private int     m_nIconRes;
  private int     m_nIconResGood;
  private int     m_nIconResBad;
  private int     m_nIconResCandidateAcc;
  private int     m_nIconResCandidateHydro;
  private int     m_nIconResCandidateUninstall;

  public static final String KEY_FIELD = "SopType";

  // constructor (private)
  SopType(final String tValue, final int nSqlValue,
          final int nIconRes, final int nIconResGood, final int nIconResBad,
          final int nIconResCandidateAcc, final int nIconResCandidateHydro, final int nIconResCandidateUninstall) {
    m_tSQLName                  = tValue;
    m_nSqlValue                 = nSqlValue;
    m_nIconRes                  = nIconRes;
    m_nIconResGood              = nIconResGood;
    m_nIconResBad               = nIconResBad;
    m_nIconResCandidateAcc      = nIconResCandidateAcc;
    m_nIconResCandidateHydro    = nIconResCandidateHydro;
    m_nIconResCandidateUninstall= nIconResCandidateUninstall;
  }
  /**
   * Scans the constants in declaration order and returns the one whose code equals nValue, or
   * UNDEFINED when none does; e.g. 205 gives SERVICE_VALVE, while 150 gives UNDEFINED and
   * therefore the plain hydrant icon set.
   */
  public static SopType getTypeForCode(int nValue) {
    SopType type = UNDEFINED;
    int nCount = SopType.values().length;
    for (int i=0; i<nCount; i++) {
      SopType candidate = SopType.values()[i];
      if(candidate.m_nSqlValue == nValue) {
        type = candidate;
        break;
      }
    }
    return type;
  }

  /**
   * Matches the exact, case-sensitive name: "PRV" gives PRV, but "prv" or a null argument gives
   * UNDEFINED, since equals(null) is false.
   */
  public static SopType getTypeForName(final String tValue) {
    SopType type = UNDEFINED;
    int nCount = SopType.values().length;
    for (int i=0; i<nCount; i++) {
      SopType candidate = SopType.values()[i];
      if(candidate.m_tSQLName.equals(tValue)) {
        type = candidate;
        break;
      }
    }
    return type;
  }

  public int sqlValue() { return m_nSqlValue; }

  public String val() { return m_tSQLName; }
} // SopType

  /**
   * Tags the item as LeakType.SOP for MapItem and keeps the given record reference.
   */
  public SopMarker(SopPoint data) {
    super(LeakType.SOP);
    this.data = data;
  }

  @Override
  public MapItem createAt(final GeoPoint position) {
    // Only latitude and longitude are copied into the new record; its other fields keep whatever
    // SopPoint's no-argument constructor sets, and this marker's own data is not used.
    SopPoint data = new SopPoint();
    data.m_nLatitude = position.m_nLatitude;
    data.m_nLongitude = position.m_nLongitude;
    return new SopMarker(data);
  }

  @Override
  public View createView(final Context context) {
    View contentView = null;
    try {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A throwaway LinearLayout is passed as parent with attachToRoot false, so the layout's root
      // parameters are resolved without attaching the view anywhere.
      contentView = inflater.inflate(R.layout.marker_content_sop, new LinearLayout(context), false);
      TextView tvTitle      = (TextView) contentView.findViewById(R.id.textViewSopTitle);
      TextView tvAddress    = (TextView) contentView.findViewById(R.id.textViewSopAddress);
      TextView tvStatus     = (TextView) contentView.findViewById(R.id.textViewSopStatus);
      TextView tvAvizar     = (TextView) contentView.findViewById(R.id.textViewSopAvizar);
      TextView tvComment    = (TextView) contentView.findViewById(R.id.textViewSopComment);
      TextView tvASsetID    = (TextView) contentView.findViewById(R.id.textViewSopAssetID);
      // The title is set even when the name is null or empty, whereas the matching row below is
      // made visible only for a non-empty name.
      tvTitle.setText(data.m_tAvizarName);
      if(data.m_tComment != null && !data.m_tComment.isEmpty()) {
        // Rows are only ever switched to VISIBLE here, never hidden; when a field is empty its row
        // keeps the visibility given in the layout.
        contentView.findViewById(R.id.tableRowSopComment).setVisibility(View.VISIBLE);
        tvComment.setText(data.m_tComment);
      }
      if(data.m_eState != null) {
        contentView.findViewById(R.id.tableRowSopStatus).setVisibility(View.VISIBLE);
        // Shows the enum constant's name() rather than any display text.
        tvStatus.setText(data.m_eState.name());
      }
      if(data.m_tAvizarName != null && !data.m_tAvizarName.isEmpty()) {
        contentView.findViewById(R.id.tableRowSopAvizar).setVisibility(View.VISIBLE);
        tvAvizar.setText(data.m_tAvizarName);
      }
      if(data.m_tStreetAddress != null && !data.m_tStreetAddress.isEmpty()) {
        contentView.findViewById(R.id.tableRowSopAddress).setVisibility(View.VISIBLE);
        tvAddress.setText(data.m_tStreetAddress);
      }

      if(data.m_tAssetId != null && !data.m_tAssetId.isEmpty()) {
        contentView.findViewById(R.id.tableRowSopAssetID).setVisibility(View.VISIBLE);
        tvASsetID.setText(data.m_tAssetId);
      }
    } catch(Throwable t) {
      // After a failure the partly filled view is still returned; if inflation itself failed, the
      // result is null.
      AppGlobals.logError(t);
    }
    return contentView;
  }

  @Override
  public void onSelect(MapProvider map) {
    try {
      // Selection errors from MapItem are logged instead of being thrown back to the map provider.
      super.onSelect(map);
    } catch(Throwable t) {
      AppGlobals.logError(t);
    }
  }

  @Override
  public int getIconResId() {
    int nIconRes = 0;
    try {
      SopType type = SopType.getTypeForCode(data.m_nSOPtype);
      // The state value chooses the icon variant: 1 gives good; 2, 3, 5, 7 and 11 give bad; 8, 9
      // and 10 give the three candidate icons; any other value, e.g. 0, 4 or 6, gives the default.
      // For example, type 207 with state 3 yields ic_sop_gate_valve_bad. If anything throws, 0 is
      // returned.
      switch (data.m_nStateValue) {
        case 8:
          nIconRes = type.m_nIconResCandidateAcc;
          break;
        case 9:
          nIconRes = type.m_nIconResCandidateHydro;
          break;
        case 10:
          nIconRes = type.m_nIconResCandidateUninstall;
          break;
        case 1:
          nIconRes = type.m_nIconResGood;
          break;
        case 2:
        case 3:
        case 5:
        case 7:
        case 11:
          nIconRes = type.m_nIconResBad;
          break;
        default:
          nIconRes = type.m_nIconRes;
          break;
      }
    } catch (Throwable t) {
      AppGlobals.logError(t);
    }
    return nIconRes;
  }

  @Override
  public Bitmap getIcon() {
    // No bitmap is supplied; the marker's image is given only as a resource id by getIconResId.
    return null;
  }

  @Override
  public GeoPoint getPosition() {
    GeoPoint pos = null;
    try {
      // A new GeoPoint is built on every call from the stored coordinates, with longitude passed
      // as the first argument.
      pos = new GeoPoint(data.m_nLongitude, data.m_nLatitude);
    } catch(Throwable t) {
      AppGlobals.logError(t);
    }
    return pos;
  }

  @Override
  public float getAnchorV() {
    float ret = 0.5f;
    try {
      // Every type is anchored at its vertical centre (0.5) except PRV, which takes MapItem's own
      // anchor; e.g. type 212 uses super.getAnchorV() and type 209 gets 0.5.
      if(data.m_nSOPtype == SopType.PRV.sqlValue()) {
        ret = super.getAnchorV();
      }
    } catch(Throwable t) {
      AppGlobals.logError(t);
    }
    return ret;
  }

  @Override
  public String getTitle() {
    String s = null;
    try {
      // Joins the address and the comment with a newline; with only a comment the result starts
      // with "\n", and with neither it is an empty string, not null.
      StringBuilder sb = new StringBuilder();
      if(data.m_tStreetAddress != null && !data.m_tStreetAddress.isEmpty()) {
        sb.append(data.m_tStreetAddress);
      }
      if(data.m_tComment != null && !data.m_tComment.isEmpty()) {
        sb.append("\n").append(data.m_tComment);
      }
      s = sb.toString();
    } catch(Throwable t) {
      AppGlobals.logError(t);
    }
    return s;
  }

  @Override
  public Object createNativeObject() {
    // The marker object itself serves as the native map object.
    return this;
  }

  /**
   * Returns the live record, not a copy, so changes made through it alter what this marker shows
   * next.
   */
  public SopPoint getData() {
    return data;
  }
}
