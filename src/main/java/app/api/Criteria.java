package app.api;

/**
 * The criteria of a layer filter, a JSON array of {"field", "op", "value"} objects; its text is the
 * "filters" query value.
 */
public class Criteria extends JsonArray {

    public void add(JsonObject criterion) {
        put(criterion);
    }
}
