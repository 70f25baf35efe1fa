/*
 * Lists the kinds of map items, each paired with a fixed float value returned by getZIndex.
 */
package com.prilavan.leak;

public enum LeakType {
	SOP(0.5f),
	TEMP_SOP(0.5f),
	FIXED_LEAK(0.6f),
	SENSOR(0.7f),
	MOBILE_SENSOR(0.7f),
	SAMPLE(1f),
	POINT(0.4f),
	;
	
	float m_nZIndex;
	
	LeakType(float _nZIndex) { m_nZIndex = _nZIndex; }
	
	public float getZIndex() { return m_nZIndex; }
}
