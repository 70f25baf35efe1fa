/*
 * Above- or under-ground placement, sent as "0" or "1" for the isUnderground field by AssetFilter.
 */
package app.location;

import app.leak.model.SqlValued;

public enum SopPlacement implements SqlValued {
	ABOVE_GROUND("0"), UNDER_GROUND("1");
	public static final String KEY_FIELD="isUnderground";
	private String value;

	private SopPlacement(String value) {
		this.value = value;
	}

	@Override
	public String sqlValue() {
		return value;
	}
	
}
