/*
 * Lazily created singleton holding option lists. Four fixed lists are built locally, and the rest
 * are fetched from the server's options endpoint and parsed from JSON. init must run first to
 * supply the logger, settings, listener, HTTP client and base URL. refresh then sends a GET unless
 * options are loaded, a request is pending, or the back-off time has not passed. The callback
 * clears the pending flag, counts failures, and on success fills the lists from the response's
 * data object.
 */
package app.options;

import app.api.InstallClient.ClientListener;
import app.api.InstallClient.ClientSettings;
import app.api.HttpCallback;
import app.api.HttpClient;
import app.api.HttpError;
import app.api.JsonArray;
import app.api.JsonObject;
import app.api.RequestType;
import b.a.log.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class OptionsManager {

    // ---- Fields ------------------------------------------------------------------

    private static OptionsManager instance = null;

    /**
     * Server-fed lists stay null until a response carrying their key is parsed. A response without
     * the key keeps the earlier list.
     */
    private List<OptionItem> sopStatuses = null;

    private List<OptionItem> sopTypes = null;

    private List<OptionItem> alertPriorities = null;

    private List<OptionItem> alertTypes = null;

    private List<OptionItem> alertStates = null;

    private List<OptionItem> natureOfBreakCodes = null;

    private List<OptionItem> causeOfBreakCodes = null;

    private List<OptionItem> materials = null;

    private List<OptionItem> pipeCoatingCodes = null;

    private List<OptionItem> repairCodes = null;

    /**
     * These four lists are built by initDefaults during init, not fetched, so they are null only
     * before init.
     */
    private List<OptionItem> installStatuses = null;

    private List<OptionItem> sensorTypes = null;

    private List<OptionItem> positioningTypes = null;

    private List<OptionItem> orientations = null;

    /**
     * Consecutive failed requests. It is reset to 0 on success, when the back-off starts, and by
     * reset.
     */
    private int failureCount = 0;

    /**
     * Epoch milliseconds before which refresh will not fetch; 0 lets it fetch at once.
     */
    private long retryAfter = 0;

    /**
     * True from sending a request until its callback runs, so refresh does not start a second
     * request meanwhile.
     */
    private boolean fetching = false;

    /**
     * While true, refresh does nothing until reset or init clears it.
     */
    private boolean loaded = false;

    private String baseUrl = null;

    private FileLogger debugLogger = null;

    private ClientListener messageListener = null;

    private ClientSettings settings = null;

    private HttpClient client = null;

    // ---- Constructor -------------------------------------------------------------

    //region constructor

    /**
     * Create a new OptionsManager.
     */
    private OptionsManager() {
    }

    //endRegion

    // ---- Methods -----------------------------------------------------------------

    //region private methods

    private int parseOptions(final JsonObject object) {
        // Returns 0 once every key has been checked, or 39 if any step throws. Lists assigned
        // before the throw keep their new values.
        int status;
        try {
            String key = "SopStatuses";

            JsonArray array;

            // Each key is optional. A missing key or a null array leaves that field's earlier
            // value untouched.
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    sopStatuses = parseOptionList(array);
                    logMessage("finish load sops statuses");
                }
            }

            // Server key names map to fields: "AqsCode" fills sopTypes and "ABC" fills
            // alertPriorities.
            key = "AqsCode";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    sopTypes = parseOptionList(array);
                    logMessage("finish load sops statuses");
                }
            }

            key = "ABC";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    alertPriorities = parseOptionList(array);
                    logMessage("finish load alert priority");
                }
            }

            key = "AlertType";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    alertTypes = parseOptionList(array);
                    logMessage("finish load alert priority");
                }
            }

            key = "AlertState";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    alertStates = parseOptionList(array);
                    logMessage("finish load alert priority");
                }
            }


            // The break, material, coating and repair code lists are filled without a log message.
            key = "PCANatureOfBreakCodesEnum";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    natureOfBreakCodes = parseOptionList(array);
                }
            }

            key = "PCACauseOfBreakCodesEnum";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    causeOfBreakCodes = parseOptionList(array);
                }
            }

            key = "Materials";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    materials = parseOptionList(array);
                }
            }

            key = "PipeCoatingCodesEnum";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    pipeCoatingCodes = parseOptionList(array);
                }
            }

            key = "PCARepairCodesEnum";
            if (object.has(key)) {
                array = object.getArray(key);
                if (array != null) {
                    repairCodes = parseOptionList(array);
                }
            }

            status = 0;
        } catch(Throwable e){
            logError(e);
            status = 39;
        }
        return status;
    }

    private List<OptionItem> parseOptionList(final JsonArray array) {
        // Builds one OptionItem per element, in array order. An empty array gives an empty list,
        // not null.
        final int length = array.size();
        List<OptionItem> options = new ArrayList<>(length);
        for (int i = 0; i < length ; i++) {
            JsonObject item = array.getObject(i);

            // Fall back to "label" when no display name is given
            String key = "DisplayName";
            if (!item.has(key)) {
                key = "label";
            }
            final String name = item.getString(key);

            // The value is read from "value" under either naming form, e.g.
            // {"label":"Steel","value":3} yields an item named Steel with value 3.
            final int value = item.getInt("value");
            options.add(new OptionItem(name, value));
        }
        return options;
    }


    private void logMessage(String message) {
        // With a logger set, writes to it under the APP_INST_CLIENT tag and forwards to the
        // listener if there is one. Without a logger, prints to standard output and the listener
        // gets nothing. Errors while logging are only printed, so callers never see an exception.
        try {
            if (debugLogger != null) {
                debugLogger.DebugPrint("APP_INST_CLIENT", message);
                if (messageListener != null) {
                    messageListener.onLog(message);
                }
            } else {
                System.out.println(message);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void logError(Throwable e) {
        // Same routing as logMessage, except the listener receives only the exception's message.
        try {
            if (debugLogger != null) {
                debugLogger.DebugPrint("APP_INST_CLIENT", e);

                if (messageListener != null) {
                    messageListener.onLog(e.getMessage());
                }
            } else {
                e.printStackTrace();
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    private int fetchOptions() {
        // Returns 0 on every path. The outcome of the request shows only through the fields the
        // callback sets.
        try{
            // Without a client from init nothing is sent and fetching stays false, so a later
            // refresh may try again.
            if (client != null) {
                final String lang = settings.getLanguage();
                // A null or empty language adds no query. With base B and language en, the path
                // becomes B/<OPTIONS path>?language=en.
                final String langPath = lang != null && !lang.isEmpty() ? String.format("?language=%s", lang) : "";
                final String path = baseUrl + "/" +
                        RequestType.OPTIONS.path() + langPath;

                logMessage("fetch path: " + path);

                // Set before the call so a refresh made while the request is pending is ignored.
                fetching = true;
                client.get(path,
                        new HttpCallback() {
                    @Override
                    public void onResponse(HttpError error, int respCode, String resp) {
                        try {
                            // Cleared first so that every outcome, parse errors included, allows
                            // another refresh.
                            fetching = false;
                            if (error != null) {
                                logMessage("fetch option failed[" +  failureCount + "]: " + error.name());
                                // After repeated failures, back off for 30 seconds
                                if(failureCount == 3) {
                                    failureCount = 0;
                                    retryAfter = System.currentTimeMillis() + 30000;
                                } else {
                                    ++failureCount;
                                }
                            } else {
                                failureCount = 0;
                                // Set before parsing and undone below if the body lacks "status"
                                // or handling throws. A parseOptions failure returns 39 instead of
                                // throwing, so it leaves loaded true.
                                loaded = true;
                                System.out.println(resp);

                                final JsonObject jsonObj = new JsonObject(resp);
                                // Only the presence of "status" is checked, not its value.
                                if (!jsonObj.has("status")) {
                                    loaded = false;
                                    return;
                                }

                                // If this lookup gives null, the calls inside parseOptions throw
                                // and are caught there, so it returns 39.
                                final JsonObject data = jsonObj.getObject("data");

                                final int status = parseOptions(data);
                                if (status != 0) {
                                    logMessage("failed parse options");
                                }
                            }
                        } catch(Throwable e){
                            // Any exception while handling the response leaves loaded false, so
                            // the next refresh fetches again.
                            loaded = false;
                            logError(e);
                        }
                        }
                    });
            }
        } catch (Throwable e) {
            logError(e);
        }
        return 0;
    }

    private void initDefaults() {
        // Each call replaces the four lists with new ones, so repeated init does not duplicate
        // entries.
        try{
            installStatuses = new ArrayList<>();
            sensorTypes = new ArrayList<>();
            positioningTypes = new ArrayList<>();
            orientations = new ArrayList<>();

            // Values run 0 to 3 in display order; each of the other lists restarts at 0.
            installStatuses.add(new OptionItem("Not Installed", 0));
            installStatuses.add(new OptionItem("Ready", 1));
            installStatuses.add(new OptionItem("Active", 2));
            installStatuses.add(new OptionItem("Non Active", 3));

            sensorTypes.add(new OptionItem("Accelerometer", 0));
            sensorTypes.add(new OptionItem("Hydrophone", 1));

            positioningTypes.add(new OptionItem("GPS", 0));
            positioningTypes.add(new OptionItem("Radio", 1));

            orientations.add(new OptionItem("Above", 0));
            orientations.add(new OptionItem("Under", 1));
        } catch (Throwable e){
            logError(e);
        }
    }
    //endregion

    //region public methods
    public static OptionsManager getInstance() {
        // Creates the instance on the first call and returns that same instance afterwards.
        if (instance == null) {
            instance = new OptionsManager();
        }
        return instance;
    }

    public int reset(){
        // Clears the logger, listener and fetch state so the next refresh fetches again. Settings,
        // client, baseUrl and every list are kept.
        try{
            debugLogger = null;
            messageListener = null;
            fetching = false;
            loaded = false;
            failureCount  = 0;
            retryAfter = 0;
        } catch (Throwable e){
            logError(e);
        }
        return 0;
    }

    /**
     * Init Option manager with parameters.
     * @param debugLogger debug logger
     * @param settings client settings
     * @param listener the listener
     * @param client the http client
     * @param baseUrl the base url
     * @return status code
     */
    public int init(FileLogger debugLogger, ClientSettings settings, ClientListener listener,
            HttpClient client, String baseUrl){
        try{
            this.debugLogger = debugLogger;
            this.settings = settings;
            this.messageListener = listener;
            this.client = client;
            this.baseUrl = baseUrl;
            // Clearing these lets the next refresh fetch again, while failureCount and retryAfter
            // are kept. The method returns 0 even if a step throws.
            fetching = false;
            loaded = false;
            initDefaults();
        } catch (Throwable e) {
            logError(e);
        }
        return 0;
    }

    public List<OptionItem> getAlertPriorities() {
        // Returns the stored list itself; it is filled from the server key "ABC".
        return alertPriorities;
    }

    public List<OptionItem> getAlertStates() {
        return alertStates;
    }

    public List<OptionItem> getAlertTypes() {
        return alertTypes;
    }

    public List<OptionItem> getSopTypes() {
        // Filled from the server key "AqsCode", not from a key of the same name.
        return sopTypes;
    }

    public List<OptionItem> getCauseOfBreakCodes() {
        return causeOfBreakCodes;
    }

    public List<OptionItem> getNatureOfBreakCodes() {
        return natureOfBreakCodes;
    }

    public List<OptionItem> getPipeCoatingCodes() {
        return pipeCoatingCodes;
    }

    public List<OptionItem> getMaterials() {
        return materials;
    }

    public List<OptionItem> getRepairCodes() {
        return repairCodes;
    }

    public List<OptionItem> getAllTypes() {
        // Concatenates install statuses, sensor types, orientations, then positioning types,
        // giving 4+2+2+2 = 10 items after init. Value 0 appears four times, so the value alone
        // does not identify an item. Before init, the first addAll throws, the error is logged and
        // an empty list is returned.
        List<OptionItem> items = null;
        try {
            items = new ArrayList<>();
            items.addAll(installStatuses);
            items.addAll(sensorTypes);
            items.addAll(orientations);
            items.addAll(positioningTypes);
        } catch (Throwable e){
            logError(e);
        }
        return items;
    }

    public List<OptionItem> getSopStatuses() {
        return sopStatuses;
    }

    /**
     * Null lists are skipped, so this returns an empty list rather than null when nothing is
     * loaded. The order is SOP types, SOP statuses, then orientations.
     */
    public List<OptionItem> getSopTypesAndStatuses() {
        List<OptionItem> items = null;
        try {
            items = new ArrayList<>();
            if (sopTypes != null) items.addAll(sopTypes);
            if (sopStatuses != null) items.addAll(sopStatuses);
            if (orientations != null) items.addAll(orientations);
        } catch (Throwable e){
            logError(e);
        }
        return items;
    }

    /**
     * Reload or fetch the option from the api server
     * @return status code
     */
    public int refresh(){
        int status = 0;
        try{
            // Fetches only when nothing is loaded, no request is pending and retryAfter is in the
            // past. Otherwise nothing is sent and 0 is returned, as it is after a fetch.
            if(!loaded && !fetching && retryAfter < System.currentTimeMillis()) {
                status = fetchOptions();
            }
        } catch (Throwable e){
            logError(e);
        }
        return status;
    }

    //endRegion

}
