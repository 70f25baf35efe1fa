package app.telemetry;

import app.sample.GeoPoint;

import java.io.Serializable;

/**
 * Key/value message with a level and an endpoint.
 */
public class Envelope implements Serializable {
	public String key;
	public String value;
	public int level;
	public GeoPoint endpoint;

	public Envelope() {

	}

	/**
	 * With this constructor level stays 0 and endpoint stays null.
	 */
	public Envelope(String key, String value) {
		this();
		this.key = key;
		this.value = value;
	}
	
	/**
	 * Delegates to the two-argument constructor, then sets level and endpoint.
	 */
	public Envelope(String key,int level, String value, GeoPoint endpoint) {
		this(key, value);
		this.endpoint = endpoint;
		this.level = level;
	}
}
