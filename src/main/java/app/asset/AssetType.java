/*
 * Asset kinds; sqlValue gives the string AssetFilter sends for the field named by KEY_FIELD.
 */
package app.asset;

import app.leak.model.SqlValued;

public enum AssetType implements SqlValued {
	OTHERS("Others"), HYDRANT("Hydrant"), VALVE("Valve");
	public static final String KEY_FIELD="Type";
	private String value;

	private AssetType(String value) {
		this.value = value;
	}

	@Override
	public String sqlValue() {
		return value;
	}
}
