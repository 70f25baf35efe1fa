/*
 * Wraps one JSONArray; reads turn a JSONException into an IllegalArgumentException.
 */
package app.api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array over org.json whose calls throw no checked exceptions (see JsonObject).
 */
public class JsonArray {

    /**
     * Package-private so JsonObject.unwrap can store the raw array when a JsonArray is nested.
     */
    final JSONArray array;

    public JsonArray() {
        this.array = new JSONArray();
    }

    JsonArray(JSONArray array) {
        this.array = array;
    }

    public int size() {
        return array.length();
    }

    /**
     * Wraps the stored element rather than a copy, so changes made through the returned object
     * show in this array.
     */
    public JsonObject getObject(int index) {
        try {
            return new JsonObject(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(int index) {
        try {
            return array.getString(index);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * org.json rejects NaN and infinite values here, which surfaces as IllegalArgumentException.
     */
    public JsonArray put(double value) {
        try {
            array.put(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Unwraps nested JsonObject, JsonArray and String[] values so they serialise as JSON.
     */
    public JsonArray put(Object value) {
        array.put(JsonObject.unwrap(value));
        return this;
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
