package app.api;

/**
 * The AQS server's requests. path() is the URL segment that names the request's resource or action;
 * the server answers each under the same segment.
 */
public enum RequestType {
    PROJECTS("projects"),
    TEMPLATES("templates"),
    SOPS("sops"),
    SENSORS("sensors"),
    PIPES("pipes"),
    GET_ALERTS("alerts"),
    CREATE_ALERTS("alerts"),
    UPDATE_ALERTS("alerts"),
    ADD_SENSOR("addSensor"),
    INSTALL_DEVICE("install/device"),
    INSTALL_BUSY_DEVICE("install/busyDevice"),
    UNINSTALL_SENSOR("uninstall"),
    REMOVE_SENSOR("remove"),
    ADD_SOP("addSop"),
    UPDATE_SOP("updateSop"),
    UPDATE_SENSOR("install/device"),
    SEARCH_SENSOR("search"),
    BIT_RESULT("bit"),
    BIT_DATA("g5sensors/bitData"),
    GET_ADDRESS("address"),
    ASSEMBLY("assembly"),
    UPLOAD_ALERT_IMAGE("uploadImage"),
    DEVICE_STATUS_MESSAGE("g5sensors/statusmessages/latest"),
    DEVICE_STATUS_LOGS("g5sensors/statusmessages"),
    GET_SCHEDULER_CONFIGURATION("g5sensors/configuration"),
    OPTIONS("options");

    private final String path;

    RequestType(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }
}
