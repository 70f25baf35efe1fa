/*
 * Builds one timestamped signal and battery reading from a JSON sample, copying each key only when
 * it is present.
 */
package app.telemetry;

import app.api.JsonObject;
import app.core.model.AccessTechnology;

import java.util.Date;

public class SignalReading {
	public Date timeStamp;

	public double fmChannel;

	public int rsrpDbm;

	public AccessTechnology accessTechnology;

	/**
	 * -1 marks a battery level that was absent or JSON null; FmChannel stays 0 in that case
	 * instead.
	 */
	public double batteryLevel = -1;
	public double batteryLevelPost = -1;

	public String rsrpMeaning;

	public boolean batteryOk;

	public boolean batteryPostOk;

	public SignalReading(JsonObject sample) {
		if (sample.has("TimeStamp")) {
			// TimeStamp is taken as milliseconds since the epoch, as java.util.Date expects.
			timeStamp = new Date(sample.getLong("TimeStamp"));
		}
		if (sample.has("RSRQ_db")) {
			// read, but the value is not kept
			sample.getInt("RSRQ_db");
		}
		if (sample.has("RSRP_dbm")) {
			rsrpDbm = sample.getInt("RSRP_dbm");
		}
		if (sample.has("AccessTechnology")) {
			// The integer code is mapped to the enum through AccessTechnology.getBySqlValue.
			accessTechnology = AccessTechnology.getBySqlValue(sample.getInt("AccessTechnology"));
		}
		if (sample.has("BatteryLevel")) {
			// These numeric keys are also checked for JSON null, so a null value keeps the field's
			// default.
			if (!sample.isNull("BatteryLevel")) {
				batteryLevel = sample.getDouble("BatteryLevel");
			}
		}
		if (sample.has("BatteryLevelPost")) {
			if (!sample.isNull("BatteryLevelPost")) {
				batteryLevelPost = sample.getDouble("BatteryLevelPost");
			}
		}
		if (sample.has("FmChannel")) {
			if (!sample.isNull("FmChannel")) {
				fmChannel = sample.getDouble("FmChannel");
			}
		}
		if (sample.has("RSRP_Meaning")) {
			rsrpMeaning = sample.getString("RSRP_Meaning");
		}
		if (sample.has("IsBatteryOK")) {
			batteryOk = sample.getBoolean("IsBatteryOK");
		}
		if (sample.has("IsBatteryPostOK")) {
			batteryPostOk = sample.getBoolean("IsBatteryPostOK");
		}
	}
}
