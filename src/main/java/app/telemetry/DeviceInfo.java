/*
 * Copies device identity, radio and battery readings from a JSON sample into public fields,
 * reading each key only when it is present.
 */
package app.telemetry;

import app.api.JsonObject;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	public String iccid;
	public String imsi;

	public double fmChannel;
	public String apn;
	public double rsrq;
	public int rsrpDbm;

	public double batteryLevel;

	public String firmwareRevision;

	public int accessTechnology;

	public String timeZone;

	/**
	 * Absent keys leave the field defaults, null for strings and 0 for numbers, so a missing
	 * RSRP_dbm reads as 0, the same as a reported 0.
	 */
	public DeviceInfo(JsonObject sample) {
		if (sample.has("ICCID")) {
			iccid = sample.getString("ICCID");
		}

		if (sample.has("FmChannel")) {
			fmChannel = sample.getDouble("FmChannel");
		}

		if (sample.has("RSRQ_db")) {
			rsrq = sample.getDouble("RSRQ_db");
		}

		if (sample.has("RSRP_dbm")) {
			rsrpDbm = sample.getInt("RSRP_dbm");
		}

		if (sample.has("AccessTechnology")) {
			accessTechnology = sample.getInt("AccessTechnology");
		}

		if (sample.has("BatteryLevel")) {
			batteryLevel = sample.getDouble("BatteryLevel");
		}

		if (sample.has("FirmwareRevision")) {
			firmwareRevision = sample.getString("FirmwareRevision");
		}

		if (sample.has("TimeZone")) {
			timeZone = sample.getString("TimeZone");
		}
		if (sample.has("APN")) {
			apn = sample.getString("APN");
		}
		if (sample.has("IMSI")) {
			imsi = sample.getString("IMSI");
		}
	}
}
