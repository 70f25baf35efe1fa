/*
 * Wraps a Leak as a map item of kind FIXED_LEAK, so the map can draw it and show an info window
 * for it. The constructor captures the position and comment once. The icon, anchor and info-window
 * methods read the held leak each time they are called. createView converts the leak's status code
 * to a display name using the app's alert-state options. createAt builds a new marker carrying
 * only a new position plus the old type and state.
 */
package com.prilavan.leak.infowindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.options.OptionItem;
import app.leak.model.Leak;
import app.leak.model.Leak.LeakState;
import app.sample.GeoPoint;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.leak.LeakType;
import com.prilavan.map.overlay.MapItem;

import java.util.List;

public class LeakInfoMarker extends MapItem<LeakInfoMarker>
{
	/**
	 * Public and read on every call, so edits to this leak's fields change the icon and the view,
	 * but not the position or the title.
	 */
	public Leak leak;
	private GeoPoint location;
	private String comment;
	
	public LeakInfoMarker(Leak _leak)
	{
		super(LeakType.FIXED_LEAK);
		this.leak = _leak;
		
		int leakId = _leak.m_nLeakID;
		// Position and comment are copied here, so getPosition and getTitle ignore later changes
		// to the leak.
		location = new GeoPoint(_leak.m_nLongitude, _leak.m_nLatitude);
		
		String address = _leak.m_tAddress;
		comment = _leak.m_tComment;
		String status = _leak.m_eState.name();
		
	}
	
	@Override
	public GeoPoint getPosition()
	{
		return location;
	}
	
	@Override
	public Bitmap getIcon()
	{
		return null;
	}
	
	@Override
	public String getTitle()
	{
		// A null comment gives an empty title rather than null.
		return comment != null ? comment : "";
	}
	
	@Override
	public int getIconResId() {
		int res;
		
		// Checks run in order: type -1 overrides every state, and type 2 overrides every state but
		// SHADOW. For example, type 2 with SHADOW falls through to the switch and gets
		// ic_alert_shadow.
		if (leak.m_nType == -1)
			res = R.mipmap.ic_x;
		else if (leak.m_nType == 2 && leak.m_eState != LeakState.SHADOW)
			res = R.mipmap.ic_alert_irrigation;
		else
			switch(leak.m_eState)
			{
			case SUSPECTED:
			case NEW:
			case TO_BE_LOCATED: res = R.mipmap.ic_alert_open; break;
			case LOCATED:		res = R.mipmap.ic_alert_open; break;
			case NOT_DETECTED:	res = R.mipmap.ic_alert_open; break;
			case DUPLICATE:		res = R.mipmap.ic_alert_open; break;
			case REOPEN:		res = R.mipmap.ic_alert_open; break;
			case SHADOW:		res = R.mipmap.ic_alert_shadow; break;
			case FALSE_PATH:	res = R.mipmap.ic_alert_false_path; break;
			case EXTERNAL:		res = R.mipmap.ic_alert_external; break;
			// Only FIXED and TO_BE_FIXED use the manual flag, which picks a manual or an auto
			// icon.
			case FIXED:			res = leak.m_bIsManual ? R.mipmap.ic_alert_fixed_manual : R.mipmap.ic_alert_fixed_auto; break;
			case TO_BE_FIXED:	res = leak.m_bIsManual ? R.mipmap.ic_alert_to_be_fixed_manual : R.mipmap.ic_alert_to_be_fixed_auto; break;
			// Any state not listed gets the closed icon.
			default:			res = R.mipmap.ic_alert_closed; break;
			}
		
		return res;
	}
	
	@Override
	public float getAnchorV()
	{
		// Starts from the superclass anchor and moves it to 0.5 only for type -1. If reading the
		// leak throws, the error is logged and the base value is returned.
		float res = super.getAnchorV();
		
		try{
			if (leak.m_nType == -1)
				res = .5f;
		}
		catch(Throwable _e) {
			AppGlobals.logError(_e);
		}
		
		return res;
	}
	
	@Override
	public View createView(Context _owner) {
		LayoutInflater inflater;
		View view;
		
		view = null;
		try {
			inflater = (LayoutInflater) _owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				
				// translate status to string.
				List<OptionItem> listStatus = AppGlobals.getInstance().getLogger().getAppOptions().getAlertStates();
				// A non-numeric status string throws here; the catch below then makes the method
				// return null.
				int status = Integer.parseInt(leak.m_tLeakStatus);
				// The first option's name is the fallback when no option value matches. An empty
				// option list throws and yields null.
				String sStatus = listStatus.get(0).getDisplayName();
				for(OptionItem item : listStatus) {
					if (item.getValue() == status) {
						sStatus = item.getDisplayName();
						break;
					}
				}
				
				view = inflater.inflate(R.layout.info_window_alert, null, false);
				TextView textViewPriority = (TextView) view.findViewById(R.id.alertInfoPriority);
				TextView textViewId = (TextView) view.findViewById(R.id.alertInfoId);
				TextView textViewStatus = (TextView) view.findViewById(R.id.alertInfoStatus);
				
				textViewPriority.setText(leak.m_tABC);
				textViewId.setText(String.valueOf(leak.m_nLeakID));
				
				int priorityColorResId;
				// A null priority shows "D" on turquoise. Otherwise A is red, B is blue, C is
				// green, and any other value is orange.
				if (leak.m_tABC == null) {
					priorityColorResId = R.drawable.circle_turquoise_lite;
					textViewPriority.setText("D");
				}
				else {
					if (leak.m_tABC.equals("A"))
						priorityColorResId = R.drawable.circle_red_dark;
					else if (leak.m_tABC.equals("B"))
						priorityColorResId = R.drawable.circle_blue_lite;
					else if (leak.m_tABC.equals("C"))
						priorityColorResId = R.drawable.circle_green_lite;
					else
						priorityColorResId = R.drawable.circle_orange_lite;
				}
				
				textViewPriority.setBackgroundResource(priorityColorResId);
				textViewStatus.setText(sStatus);
				
				// The address and comment rows are made visible only when their text is non-null.
				if (leak.m_tAddress != null) {
					TextView textViewAddress = (TextView) view.findViewById(R.id.alertInfoAddress);
					
					textViewAddress.setVisibility(View.VISIBLE);
					textViewAddress.setText(leak.m_tAddress);
				}
				
				if (leak.m_tComment != null) {
					TextView textViewComment = (TextView) view.findViewById(R.id.alertInfoComment);

					textViewComment.setVisibility(View.VISIBLE);
					textViewComment.setText(leak.m_tComment);
				}
			}
		}
		catch(Throwable _e) {
			AppGlobals.logError(_e);
		}
		
		// Null if there is no inflater or any step above threw.
		return view;
	}
	
	@Override
	public LeakInfoMarker createNativeObject() {
		// The marker serves as its own native object.
		return this;
	}
	
	@Override
	public MapItem<LeakInfoMarker> createAt(final GeoPoint _position) {
		// The new Leak gets only position, type and state, so the new marker has no comment and
		// its title is empty.
		Leak copyToModifyLeak = new Leak();
		copyToModifyLeak.m_nLatitude = _position.m_nLatitude;
		copyToModifyLeak.m_nLongitude = _position.m_nLongitude;
		copyToModifyLeak.m_nType = this.leak.m_nType;
		copyToModifyLeak.m_eState = this.leak.m_eState;
		
		return new LeakInfoMarker(copyToModifyLeak);
	}
}
