package app.telemetry;

import app.sample.GeoPoint;

import java.io.Serializable;

/**
 * Key/value message with a customer id and a reference point.
 */
public class Envelope implements Serializable {
	public String key;
	public String value;
	public int customerId;
	public GeoPoint refPoint;

	public Envelope() {

	}

	/**
	 * With this constructor customerId stays 0 and refPoint stays null.
	 */
	public Envelope(String key, String value) {
		this();
		this.key = key;
		this.value = value;
	}
	
	/**
	 * Delegates to the two-argument constructor, then sets customerId and refPoint.
	 */
	public Envelope(String key,int customerId, String value, GeoPoint refPoint) {
		this(key, value);
		this.refPoint = refPoint;
		this.customerId = customerId;
	}
}
