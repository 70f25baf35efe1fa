/*
 * Connects a field-installation app to a REST backend: it keeps per-project map layers (projects,
 * templates, SOPs, sensors, alerts, pipes) loaded into a LayerManager, and it sends user actions
 * such as installing, updating or removing sensors and SOPs, creating alerts and reading device
 * diagnostics. init must run before anything else, because it creates the HTTP client, the layer
 * manager and the per-layer state arrays. After that, poll is called repeatedly to track login,
 * fetch the project list and request any layer that is not loaded. Layer state lives in arrays
 * indexed by LayerType ordinal; each array is set before a request goes out and updated by
 * HttpCallback answers, which may run on another thread. A user action records itself in
 * pendingRequest, and checkBusy refuses every new request, background layer fetches included,
 * while that action is outstanding; results reach the app through ClientListener callbacks and log
 * lines.
 */
package app.api;

import app.alert.AlertFilter;
import app.api.InstallClient.ClientListener.ResultCode;
import app.asset.AssetFilter;
import app.asset.AssetType;
import app.core.sync.LayerManager;
import app.core.sync.LayerType;
import app.leak.model.Leak;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.leak.model.SqlValued;
import app.location.SopPlacement;
import b.a.log.FileLogger;
import b.a.log.Logger;
import app.options.OptionItem;
import app.options.OptionsManager;
import app.sample.GeoPoint;
import app.sensor.SensorFilter;
import app.core.model.StockAction;
import app.telemetry.DeviceInfo;
import app.telemetry.Envelope;
import app.telemetry.ProjectInfo;
import app.telemetry.ScheduleStatus;
import app.telemetry.SignalReading;
import app.api.telemetry.records.Record;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstallClient {

	/**
	 * Read once per instance from the aqs.baseUrl system property, with a built-in default; every
	 * request path is built by appending segments to this string.
	 */
	private String baseUrl = System.getProperty("aqs.baseUrl", "https://prod-api.acme.example/api");
	private FileLogger logger = null;

	private ClientListener listener = null;
	private Session session = null;
	private ClientSettings settings = null;

	/**
	 * Kept in step with the session by updateLoginState on each poll, and overwritten directly by
	 * setLoginState, resetState and cleanup.
	 */
	private LoginState loginState = LoginState.OUT;
	private boolean enabled;
	private HttpClient http = null;
	private Storage storage = null;
	private LayerManager layerManager = null;
	private InstallParams lastInstallParams = null;
	private GpsFilter gpsFilter = null;
	private GeoPoint lastLocation = null;
	private ProjectInfo projectInfo = null;
	private OptionsManager appOptions = null;

	// cache lists, populate when user logged in.
	private List<Envelope> projects = null;
	/**
	 * Filled by the templates answer and cleared in place by setProject, so a list returned
	 * earlier by getTemplates empties when the project changes.
	 */
	private List<String> templates = null;
	private Envelope project = null;

	/**
	 * True while a LayerRefresher is working on a notification; it blocks further notifications
	 * until the refresher calls onRefreshed.
	 */
	private boolean notifying = false;
	/**
	 * The per-layer arrays below are all sized to LayerType.values().length and indexed by
	 * ordinal: failed stops automatic refetching, loaded means data arrived, inProgress means a
	 * request is in flight, dirty means new data not yet read through a getter, and retryCounts
	 * and lastFetchTime feed the retry timing in checkLayerExpiry. They are null before init and
	 * after cleanup.
	 */
	private boolean[] failed = null;
	private boolean[] loaded = null;
	private boolean[] inProgress = null;
	private boolean[] dirty = null;
	private int[] retryCounts = null;
	private long[] lastFetchTime = null;

	/**
	 * The one user action awaiting its answer, or null. It is set just before the HTTP call and
	 * cleared in the callback, both at its start and in its finally block, so a throwing handler
	 * cannot leave the client busy.
	 */
	private RequestType pendingRequest = null;

	public InstallClient() {
		enabled = true;
	}

	/**
	 * Derives the state from session.isLoggedIn and logs only real transitions; it always returns
	 * 0, and a failing session call is logged and leaves the old state.
	 */
	private int updateLoginState() {
		try {
			LoginState newState = session.isLoggedIn() ? LoginState.IN : LoginState.OUT;
			if (newState != this.loginState) {
				this.loginState = newState;
				log("CHANGE LOGIN STATE TO:\t\t" + loginState);
			}
		} catch (Throwable t) {
			logError(t);
		}
		return 0;
	}

	/**
	 * One tick of background work, in this order: login state, options refresh and project list,
	 * layers of the current project, then layerManager.update. Each step has its own try block, so
	 * an exception in one step is logged and the later steps still run; the method always returns
	 * 0.
	 */
	public int poll() {

		try {
			updateLoginState();
		} catch (Throwable t) {
			logError(t);
		}
		
		try {
			if (appOptions != null)
				appOptions.refresh();
			fetchProjectsIfNeeded();		
		} catch (Throwable t) {
			logError(t);
		}

		try {
			// user have projects and have set the current project
			if (project != null)
				refreshLayers();
		} catch (Throwable t) {
			logError(t);
		}

		// Runs on every poll, even when no project is set.
		try {
			layerManager.update();
		} catch (Throwable t) {
			logError(t);
		}

		return 0;
	}

	/**
	 * Requests the project list only when logged in, when the cached list is null or empty, and
	 * when no project request is in flight or marked failed. Because an empty answer leaves the
	 * list empty, the list is requested again on the next poll. After a failure it is requested
	 * again only once invalidateProjects clears the failed flag.
	 */
	private void fetchProjectsIfNeeded() {
		try {
			if (session != null && session.isLoggedIn() && (projects == null || projects.isEmpty()) && !inProgress[LayerType.PROJECTS.ordinal()]
					&& !failed[LayerType.PROJECTS.ordinal()]) {
				inProgress[LayerType.PROJECTS.ordinal()] = true;
				// 0 means the GET went out and its callback will clear inProgress; any other code
				// means nothing was sent, so the flag is dropped here to allow the next poll to
				// try again.
				int nRc = fetchProjects();
				if (nRc != 0) {
					inProgress[LayerType.PROJECTS.ordinal()] = false;
				}
				// 58 = a request is already in progress
				if (nRc != 58 && nRc != 0) {
					log("fetchProjects failed. nRc = " + nRc);
				}
			}
		} catch (Throwable t) {
			logError(t);
		}

	}

	/**
	 * Runs on each poll once a project is set. A layer is requested only when it is not loaded and
	 * not in flight, and (except templates) not failed. inProgress is set before the fetch, as
	 * the answer may arrive on another thread before the fetch returns, and cleared again unless
	 * it returned 0, meaning the request went out. A fetch refused with 42 (no location yet) or 27
	 * (no project) is simply tried again on the next poll.
	 */
	private void refreshLayers() {
		// A null layer manager triggers a full init with the stored logger, session, listener and
		// settings, and no layer is requested on that poll.
		try{
		if(layerManager == null){
			log("LayerManager is NULL!");
			this.init(logger, session, listener, settings);
		}else{
	
			// Only templates go through the expiry check, which after 30 seconds resets the retry
			// counter of a failed, unloaded templates layer. Templates also skip the failed test
			// below, so a failed templates layer is requested again on the next poll.
			checkLayerExpiry(LayerType.TEMPLATES);
			if (!loaded[LayerType.TEMPLATES.ordinal()] && !inProgress[LayerType.TEMPLATES.ordinal()]) {
				inProgress[LayerType.TEMPLATES.ordinal()] = true;
				if (fetchTemplates() != 0) {
					inProgress[LayerType.TEMPLATES.ordinal()] = false;
				}
			}
			
			if (!loaded[LayerType.SOPS.ordinal()] && !inProgress[LayerType.SOPS.ordinal()] && !failed[LayerType.SOPS.ordinal()]) {
				inProgress[LayerType.SOPS.ordinal()] = true;
				if (fetchSops(lastLocation) != 0) {
					inProgress[LayerType.SOPS.ordinal()] = false;
				}
			}
			
			if (!loaded[LayerType.SENSORS.ordinal()] && !inProgress[LayerType.SENSORS.ordinal()] && !failed[LayerType.SENSORS.ordinal()]) {
				inProgress[LayerType.SENSORS.ordinal()] = true;
				if (fetchSensors(lastLocation) != 0) {
					inProgress[LayerType.SENSORS.ordinal()] = false;
				}
			}
			
			if(!loaded[LayerType.ALERTS.ordinal()] && !inProgress[LayerType.ALERTS.ordinal()] && !failed[LayerType.ALERTS.ordinal()]){
				inProgress[LayerType.ALERTS.ordinal()] = true;
				if(fetchAlerts(lastLocation) != 0){
					inProgress[LayerType.ALERTS.ordinal()] = false;
				}
			}
			
			// Pipes are requested only when the settings enable them; a client without settings
			// never fetches pipes.
			if (canFetchPipes() && !loaded[LayerType.PIPES.ordinal()] && !inProgress[LayerType.PIPES.ordinal()] && !failed[LayerType.PIPES.ordinal()]) {
				inProgress[LayerType.PIPES.ordinal()] = true;
				if (fetchPipes(lastLocation) != 0) {
					inProgress[LayerType.PIPES.ordinal()] = false;
				}
			}
		}
		}catch(Throwable t){
			logError(t);
		}

	}

	/**
	 * Returns false when settings are absent, so pipes are opt-in.
	 */
	private boolean canFetchPipes() {
		return (settings != null) ? settings.isPipesEnabled() : false;
	}

	/**
	 * Maps a transport error to a listener result: TIME_OUT stays TIME_OUT, FORBIDDEN becomes
	 * NOT_AUTHORIZED_ACTION, and anything else, including a null that makes the switch throw,
	 * becomes CONNECTION_ERROR.
	 */
	private ResultCode mapHttpError(HttpError errorEnum) {
		ResultCode mappedError = ResultCode.CONNECTION_ERROR;
		try{
		switch (errorEnum) {
		case TIME_OUT:
			mappedError = ResultCode.TIME_OUT;
			break;
		case FORBIDDEN:
			mappedError = ResultCode.NOT_AUTHORIZED_ACTION;
			break;
		default:
			mappedError = ResultCode.CONNECTION_ERROR;
			break;
		}
		}catch(Throwable t){
			logError(t);
		}
		return mappedError;
	}

	/**
	 * Returns an empty string for a null location, which callers test to leave the position
	 * parameter out. Otherwise the result is "position=" followed by a JSON object, for example
	 * position={"latitude":32.1,"longitude":34.8,"radiusM":300}.
	 */
	private String buildPositionQuery(GeoPoint location, int radius) {
		String positionQuery = "";
		try {
			if (location != null) {
				JsonObject position = new JsonObject();
				position.put("latitude", location.m_nLatitude);
				position.put("longitude", location.m_nLongitude);
				position.put("radiusM", radius);
				positionQuery = "position=" + position.toString();
			}
		} catch (Throwable t) {
			logError(t);
		}
		return positionQuery;
	}

	/**
	 * Central error path for HTTP callbacks. An HTTP 403 status is reported at once as
	 * NOT_AUTHORIZED_ACTION with the second listener flag set, and in that case no layer is marked
	 * failed.
	 */
	private void handleRequestFailure(RequestType requestType, HttpError errorEnum, int statusCode, String data) {

		try {
			log(String.format("%s failed. Error: %s, data %s", requestType.name(), errorEnum.name(), data));
			if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				listener.onRequestResult(true, true, ResultCode.NOT_AUTHORIZED_ACTION, requestType, null);
			} else {
				// Only these five request types set a failed flag, which stops refreshLayers or
				// fetchProjectsIfNeeded from asking again. A failed alerts request (GET_ALERTS)
				// sets nothing here, so alerts are requested again on the next poll.
				switch (requestType) {
				case PROJECTS:
					failed[LayerType.PROJECTS.ordinal()] = true;
					break;
				case SOPS:
					failed[LayerType.SOPS.ordinal()] = true;
					break;
				case SENSORS:
					failed[LayerType.SENSORS.ordinal()] = true;
					break;
				case PIPES:
					failed[LayerType.PIPES.ordinal()] = true;
					break;
				case TEMPLATES:
					failed[LayerType.TEMPLATES.ordinal()] = true;
					break;

				default:
					break;
				}

				// User-started requests are reported with the second flag true, and background
				// layer loads and address lookups with it false. Request types not listed here,
				// such as GET_ALERTS, ASSEMBLY, DEVICE_STATUS_MESSAGE or UPLOAD_ALERT_IMAGE,
				// produce no listener call from this method.
				if (listener != null) {
					ResultCode mappedError = mapHttpError(errorEnum);
					switch (requestType) {
					case PROJECTS:
					case TEMPLATES:
					case ADD_SENSOR:
					case INSTALL_DEVICE:
					case INSTALL_BUSY_DEVICE:
					case UNINSTALL_SENSOR:
					case REMOVE_SENSOR:
					case ADD_SOP:
					case UPDATE_SOP:
					case UPDATE_SENSOR:
					case SEARCH_SENSOR:
					case BIT_RESULT:
						listener.onRequestResult(true, true, mappedError, requestType, data);
						break;
					case SOPS:
					case SENSORS:
					case PIPES:
					case GET_ADDRESS:
						listener.onRequestResult(true, false, mappedError, requestType, data);
						break;
					default:
						break;

					}

				}
			}
		} catch (Throwable t) {
			logError(t);
		}
	}

	/**
	 * Gate used by nearly every request. It returns 0 when a request may go out, 40 when there is
	 * no HTTP client, 58 when a user action is pending (which wins over 40), and 39 if the check
	 * itself throws.
	 */
	private int checkBusy() {

		int nRc = 0;
		try {
			if (http == null) {
				// no HTTP client available
				nRc = 40;
			}

			// The listener is told ALREADY_IN_PROGRESS even when the caller is a background layer
			// fetch from poll, so the app may receive this result without having started anything
			// itself.
			if (pendingRequest != null) {
				if (listener != null) {
					listener.onRequestResult(true, false, ResultCode.ALREADY_IN_PROGRESS, pendingRequest, "");
				}
				// another request is already in progress
				nRc = 58;
			}
		} catch (Throwable t) {
			logError(t);
			nRc = 39;
		}

		return nRc;
	}

	/**
	 * Switching project drops the drawn layers, and templates, SOPs, sensors, alerts and pipes are
	 * reloaded on the following polls. A null project is refused and the current one is kept.
	 */
	public void setProject(Envelope project) {

		try {
			if (project == null) {
				log("cant set Project as NULL");
			} else {
				this.project = project;
				// Clearing in place empties the list that earlier callers of getTemplates may
				// still hold, so they do not keep showing the old project's templates.
				if (templates != null) {
					templates.clear();
				}

				// we need to reload the templates, sensors, sops and pipes of
				// new project

				layerManager.clearLayers();

				// PROJECTS is not reset, so the project list stays cached. inProgress is also left
				// alone, so a layer still in flight for the old project is not requested again
				// until its answer clears the flag.
				resetLayer(LayerType.TEMPLATES);
				resetLayer(LayerType.SOPS);
				resetLayer(LayerType.SENSORS);
				resetLayer(LayerType.PIPES);
				resetLayer(LayerType.ALERTS);

			}
		} catch (Throwable t) {
			logError(t);
		}
	}

	/**
	 * Requests the template names of the current project. It returns 3 for an empty project key
	 * and otherwise the checkBusy code; a null project makes the key lookup throw, which is logged
	 * and returns 39.
	 */
	private int fetchTemplates() {

		int nRc = 0;
		try {
			String projectKey = project.key;
			nRc = checkBusy();
			// An empty key would produce a path with an empty segment, so the request is refused
			// before anything is sent.
			if (nRc == 0 && projectKey.isEmpty()) {
				nRc = 3;
			}

			if (nRc == 0) {
				String path = baseUrl + "/" + RequestType.PROJECTS.path() + "/" + projectKey + "/" + RequestType.TEMPLATES.path();
				log("fetch templates: " + path);
				http.get(path, new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						int nRc = 0;
						try {
							if (errorEnum != null) {
								handleRequestFailure(RequestType.TEMPLATES, errorEnum, statusCode, data);
							} else {
								JsonObject payload = new JsonObject(data);
								ResultHolder<List<String>> result = new ResultHolder<List<String>>();

								nRc = ResponseParser.parseTemplates(payload, result);
								if (nRc != 0) {
									log("parseTemplates failed. nRc = " + nRc);
								} else {
									// A null list is accepted as a parse result but leaves loaded
									// false, so the templates are requested again on the next
									// poll.
									templates = result.value;
									loaded[LayerType.TEMPLATES.ordinal()] = (templates != null);
									dirty[LayerType.TEMPLATES.ordinal()] = false;
									log(String.format("got %d templates", templates == null ? 0 : templates.size()));
								}
							}

							// Only a parse failure counts toward the retry limit. The first two
							// failures reset loaded to false; from the third on this method no
							// longer touches loaded.
							if (nRc != 0) {
								if (++retryCounts[LayerType.TEMPLATES.ordinal()] < 3) {
									loaded[LayerType.TEMPLATES.ordinal()] = false;
								}
							}
							// Cleared after every answer handled without an exception, error or
							// not, so refreshLayers may ask again on the next poll.
							inProgress[LayerType.TEMPLATES.ordinal()] = false;
						} catch (Throwable t) {
							logError(t);
						}
					}
				});

			}

		} catch (Throwable t) {
			logError(t);
			nRc = 39;
		}
		return nRc;
	}

	/**
	 * Makes a layer eligible for refetching on the next poll by clearing loaded, failed and the
	 * retry count. It also stamps lastFetchTime with the current time, which restarts the
	 * 30-second window in checkLayerExpiry; dirty and inProgress are left as they are.
	 */
	private void resetLayer(LayerType layerTypeEnum) {
		if (layerTypeEnum != null) {
			loaded[layerTypeEnum.ordinal()] = false;
			failed[layerTypeEnum.ordinal()] = false;
			retryCounts[layerTypeEnum.ordinal()] = 0;
			lastFetchTime[layerTypeEnum.ordinal()] = System.currentTimeMillis();
		}
	}

	/**
	 * Reopens a layer that failed and never loaded once 30 seconds have passed since
	 * lastFetchTime. For example, a stamp of 100000 ms is expired at 130001 ms, and that time
	 * becomes the new stamp. The failed flag itself is not cleared, and the method always returns
	 * 0.
	 */
	private int checkLayerExpiry(LayerType layerTypeEnum) {

		boolean layerExpired = false;

		if (layerTypeEnum != null) {
			if (failed[layerTypeEnum.ordinal()] && !loaded[layerTypeEnum.ordinal()]) {
				// retry only if last expired and last fetch time is old enough
				
				if((lastFetchTime[layerTypeEnum.ordinal()] + 30000L) < System.currentTimeMillis()){
					retryCounts[layerTypeEnum.ordinal()] = 0;
					layerExpired = true;
					lastFetchTime[layerTypeEnum.ordinal()] = System.currentTimeMillis();
				}

				
			}
		}
		if (layerExpired) {
			loaded[layerTypeEnum.ordinal()] = false;
		}

		return 0;
	}

	/**
	 * Requests the alerts near a location for the current project. It returns 42 for a null
	 * location, 27 with no project, 39 on an exception, and otherwise the checkBusy code.
	 */
	private int fetchAlerts(GeoPoint location) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if ( nRc == 0 && location == null) {
				nRc = 42;
			}
			
			if(nRc == 0 && project == null){
				nRc = 27;
			}
			
			if ( nRc == 0 ) {
				
				int radius = getAlertRadius();
				AlertFilter criteria = layerManager.getAlertFilter();
				String position = buildPositionQuery(location, radius);
				// The filter comes first and the position second. Without a filter the result is
				// …/alerts/mobile/KEY?position={…}; with a filter it is
				// …/alerts/mobile/KEY?filters=…&position={…}.
				String path = baseUrl + "/alerts/mobile/" + project.key;
				if(criteria != null){
					path +="?filters=";
					path +=criteria.toCriteria().toString();
				}
				if (!position.isEmpty()) {
					path += path.contains("?")?"&":"?";
					path += position;
				}

				log("fetch path: " + path);
				http.get(path, new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							if (errorEnum != null) {
								// Errors are reported as GET_ALERTS, a type for which
								// handleRequestFailure sets no failed flag.
								handleRequestFailure(RequestType.GET_ALERTS, errorEnum, statusCode, data);
							} else {
								JsonObject json = new JsonObject(data);
								ResultHolder<List<Leak>> result = new ResultHolder<List<Leak>>();
								int nRc = ResponseParser.parseAlerts(json, result);
								if (nRc != 0) {
									log("parseAlerts failed. nRc = " + nRc);
								} else {
									// A null list leaves loaded false and dirty untouched, so the
									// layer is requested again on the next poll without notifying
									// anyone.
									if (result.value != null) {
										List<Leak> alerts = result.value;
										layerManager.setAlerts( result.value );
										loaded[LayerType.ALERTS.ordinal()] = true;
										dirty[LayerType.ALERTS.ordinal()] = true;
										log(String.format("got %d Alerts", alerts.size()));
									}
								}
							}
							inProgress[LayerType.ALERTS.ordinal()] = false;
						} catch (Throwable t) {
							logError(t);
						}
					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}
	
	/**
	 * Refreshes every map layer around a point after a user action has changed server data. It
	 * calls the fetch methods directly and does not check or set loaded or inProgress, so these
	 * requests run even when a layer is already loaded. Return codes are ignored, and pipes are
	 * included only when enabled.
	 */
	private void fetchAllLayers(GeoPoint location) {
		
		try {
			fetchSops(location);
			fetchAlerts(location);
			fetchSensors(location);
			if(canFetchPipes()) {
				fetchPipes(location);
			}
		} catch (Throwable t) {
			logError(t);
		}
		
	}

	/**
	 * Requests the pipes near a location. It has the same refusal codes as fetchAlerts, applies no
	 * filter, and uses the pipe radius setting.
	 */
	private int fetchPipes(GeoPoint location) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0 && location == null) {
				nRc = 42;
			}

			if(nRc == 0 && project == null){
				nRc = 27;
			}
			
			if (nRc == 0) {
				// Pipes use their own radius; SOPs, sensors and alerts all use the alert radius.
				int radius = getPipeRadius();
				String projectKey = project.key;
				String position = buildPositionQuery(location, radius);
				// The path has no query yet, so the position is joined with "?" unless the PIPES
				// path segment itself already holds one.
				String path = baseUrl + "/" + RequestType.PROJECTS.path() + "/" + projectKey + "/" + RequestType.PIPES.path();
				if (!position.isEmpty()) {
					path += path.contains("?")?"&":"?";
					path += position;
				}

				log("fetch path: " + path);
				http.get(path, new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							if (errorEnum != null) {
								handleRequestFailure(RequestType.PIPES, errorEnum, statusCode, data);
							} else {
								JsonObject json = new JsonObject(data);
								ResultHolder<List<Pipe>> result = new ResultHolder<List<Pipe>>();
								int nRc = ResponseParser.parsePipes(json, result);
								if (nRc != 0) {
									log("parseSensors failed. nRc = " + nRc);
								} else {
									if (result.value != null) {
										List<Pipe> pipes = result.value;
										layerManager.setPipes( result.value );
										loaded[LayerType.PIPES.ordinal()] = true;
										dirty[LayerType.PIPES.ordinal()] = true;
										log(String.format("got %d Pipes", pipes.size()));
									}
								}
							}
							inProgress[LayerType.PIPES.ordinal()] = false;
						} catch (Throwable t) {
							logError(t);
						}
					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Requests SOP points near a location, filtered by the layer manager's SOP filter when one is
	 * set. It has the same refusal codes as fetchAlerts.
	 */
	private int fetchSops(GeoPoint location) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0 && location == null) {
				nRc = 42;
			}

			if(nRc == 0 && project == null){
				nRc = 27;
			}
			
			if (nRc == 0) {
				// SOPs are fetched with the alert radius, not a separate SOP radius.
				int radius = getAlertRadius();
				AssetFilter criteria = layerManager.getSopFilter();
				String position = buildPositionQuery(location, radius);
				String projectKey = project.key;
				
				String path = baseUrl + "/" + RequestType.PROJECTS.path() + "/" + projectKey + "/" + RequestType.SOPS.path();
				if(criteria != null){
					path +="?filters=";
					path +=criteria.toCriteria().toString();
					System.out.println(path);
				}
				
				if (!position.isEmpty()) {
					path +=  path.contains("?")?"&":"?" ;
					path += position;
				}

				log("fetch path: " + path);
				http.get(path, new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							if (errorEnum != null) {
								handleRequestFailure(RequestType.SOPS, errorEnum, statusCode, data);
							} else {
								JsonObject json = new JsonObject(data);
								ResultHolder<List<SopPoint>> result = new ResultHolder<List<SopPoint>>();
								int nRc = ResponseParser.parseSops(json, result);
								if (nRc != 0) {
									log("parseSOPs failed. nRc = " + nRc);
								} else {
									if (result.value != null) {
										List<SopPoint> sops = result.value;
										layerManager.setSops( sops );
										loaded[LayerType.SOPS.ordinal()] = true;
										dirty[LayerType.SOPS.ordinal()] = true;
										log(String.format("got %d SOPs", sops.size()));
									}
								}
							}
							inProgress[LayerType.SOPS.ordinal()] = false;
						} catch (Throwable t) {
							logError(t);
						}
					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Linear search of the cached project list for the first envelope whose key equals the id. It
	 * returns null when there is no match, and also when the list is null, in which case the
	 * exception is logged.
	 */
	private Envelope findProjectById(String projectID) {
		Envelope found = null;
		try {
			for (Envelope envelope : projects) {
				if (envelope.key.equals(projectID)) {
					found = envelope;
					break;
				}
			}
		} catch (Throwable t) {
			logError(t);
		}
		return found;
	}

	/**
	 * Uses the configured alert radius when it is positive and 300 otherwise, for example 0
	 * becomes 300 and 500 stays 500. Without settings it is also 300.
	 */
	private int getAlertRadius() {
		int result = 0;
		try {
			if (settings != null) {
				result = settings.getAlertRadius();
			}
			if (result <= 0) {
				result = 300;
			}
		} catch (Throwable t) {
			logError(t);
		}
		return result;
	}

	/**
	 * Same rule as getAlertRadius applied to the pipe radius: a value of zero or less, or missing
	 * settings, gives 300.
	 */
	private int getPipeRadius() {
		int result = 0;
		try {
			if (settings != null) {
				result = settings.getPipeRadius();
			}
			if (result <= 0) {
				result = 300;
			}
		} catch (Throwable t) {
			logError(t);
		}
		return result;
	}

	/**
	 * Requests the sensors near a location, with the layer manager's sensor filter placed before
	 * the position parameter. It has the same refusal codes as fetchAlerts.
	 */
	private int fetchSensors(GeoPoint location) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0 && location == null) {
				nRc = 42;
			}
			
			if(nRc == 0 && project == null){
				nRc = 27;
			}
			
			if (nRc == 0) {
				// Sensors are fetched with the alert radius.
				int radius = getAlertRadius();
				SensorFilter filter = layerManager.getSensorFilter();
				String position = buildPositionQuery(location, radius);
				String path = baseUrl + "/" + RequestType.PROJECTS.path() + "/" + project.key + "/" + RequestType.SENSORS.path();
				if(filter != null){
					path +="?filters=";
					path +=filter.toCriteria().toString();
				}
				
				
				if (!position.isEmpty()) {
					path += path.contains("?")?"&":"?";
					path += position;
				}

				log("fetch path: " + path);
				http.get(path, new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							if (errorEnum != null) {
								handleRequestFailure(RequestType.SENSORS, errorEnum, statusCode, data);
							} else {
								JsonObject json = new JsonObject(data);
								ResultHolder<List<Sensor>> result = new ResultHolder<List<Sensor>>();
								int nRc = ResponseParser.parseSensors(json, result);
								if (nRc != 0) {
									log("parseSensors failed. nRc = " + nRc);
								} else {
									if (result.value != null) {
										List<Sensor> sensors = result.value;
										layerManager.setSensors( result.value );
										loaded[LayerType.SENSORS.ordinal()] = true;
										dirty[LayerType.SENSORS.ordinal()] = true;
										log(String.format("got %d Sensors", sensors.size()));
									}
								}
							}
							inProgress[LayerType.SENSORS.ordinal()] = false;
						} catch (Throwable t) {
							logError(t);
						}
					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Requests the projects of the logged-in user by the user key taken from the session. The
	 * answer yields both the project envelopes and a ProjectInfo.
	 */
	private int fetchProjects() {
		int nRc = 0;
		try {

			nRc = checkBusy();
			if (nRc == 0) {
				String path = baseUrl + "/" + RequestType.PROJECTS.path() + "/" + session.getUserKey();
				log("fetch path: " + path);
				http.get(path, new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							if (errorEnum != null) {
								handleRequestFailure(RequestType.PROJECTS, errorEnum, statusCode, data);
							} else {
								JsonObject json = new JsonObject(data);
								ResultHolder<List<Envelope>> envelopes = new ResultHolder<List<Envelope>>();
								ResultHolder<ProjectInfo> pinfo = new ResultHolder<ProjectInfo>();
								int nRc = ResponseParser.parseProjects(json, envelopes, pinfo);
								if (nRc != 0) {
									log("parseProjects failed. nRc = " + nRc);
								} else {
									// Both fields are replaced together, and only when the
									// envelope list is not null; a null list keeps the previous
									// projects and project info.
									if (envelopes.value != null) {
										InstallClient.this.projectInfo = pinfo.value;
										InstallClient.this.projects = envelopes.value;
										log(String.format("got %d Projects", projects.size()));
									}
								}
							}
							inProgress[LayerType.PROJECTS.ordinal()] = false;
						} catch (Throwable t) {
							logError(t);
						}

					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Asks the server to add a sensor to a SOP point, identified by the SOP's id in the path. Both
	 * a new sensor and an "Already exist" answer count as success.
	 */
	public int addSensor(final SopPoint sop) {

		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {

				String path = baseUrl + "/sop/" + sop.m_nID + "/" + RequestType.ADD_SENSOR.path();
				log("about to add sensor: " + path);
				// Set before the GET so that checkBusy refuses other requests until the callback
				// clears it.
				pendingRequest = RequestType.ADD_SENSOR;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							// Cleared first so that the fetchAllLayers call below passes checkBusy
							// instead of returning 58.
							pendingRequest = null;

							if (errorEnum != null) {
								handleRequestFailure(RequestType.ADD_SENSOR, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								ResultCode rc;
								boolean success;

								if (okFlag == false) {
									rc = ResultCode.ERROR_ON_SERVER;
									log(data);
									success = false;
								} else {
									// Only the first element of the data array is read; its
									// optional Status decides the result code and its SensorID is
									// used only in the log line.
									JsonArray results = json.getArray("data");
									JsonObject res = results.getObject(0);
									String status = res.has("Status") ? res.getString("Status") : "";
									int sensorID = res.getInt("SensorID");
									String details = String.format("sensor id = %d. Action: %s", sensorID, status);

									success = true;
									// A duplicate is still reported with success set to true, but
									// with ALREADY_EXIST as the result.
									if (status.equals("Already exist")) {
										rc = ResultCode.ALREADY_EXIST;
									} else {
										rc = ResultCode.SUCCESS;
										
									}
									
									// GeoPoint takes longitude first, and this order is used by
									// every two-argument GeoPoint constructor call in this class.
									fetchAllLayers(new GeoPoint(sop.m_nLongitude, sop.m_nLatitude));
									log(details);
								}

								if (listener != null) {
									listener.onRequestResult(success, false, rc, RequestType.ADD_SENSOR, "");
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}

					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Creates a SOP point at a location in the current project, with all values sent as path
	 * segments of a GET. A missing project makes the key lookup throw, which is logged and returns
	 * 39.
	 */
	public int addSop(final GeoPoint loc, int state, int avizar, String streetAddress, String comment) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {

				// Null or empty values become a single space, so the comment and address path
				// segments are never empty and the segment positions stay fixed. Encoded, a "/" in
				// them stays in its segment.
				String comment_temp = (comment == null || comment.isEmpty()) ? " " : comment;
				String streetAddress_temp = (streetAddress == null || streetAddress.isEmpty()) ? " " : streetAddress;
				// For example, latitude 32.1, longitude 34.8, avizar 2, state 1 and an empty
				// comment give …/KEY/lat/32.1/lng/34.8/avizar/2/status/1/comment/%20/address/…/
				// followed by the ADD_SOP path segment.
				String path = baseUrl + "/" + RequestType.PROJECTS.path() + "/" + project.key + "/lat/" + loc.m_nLatitude
						+ "/lng/" + loc.m_nLongitude + "/avizar/" + avizar + "/status/" + state
						+ "/comment/" + Uri.encode(comment_temp) + "/address/" + Uri.encode(streetAddress_temp) + "/" + RequestType.ADD_SOP.path();
				log("about to add new SOP: " + path);
				pendingRequest = RequestType.ADD_SOP;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							pendingRequest = null;

							if (errorEnum != null) {
								handleRequestFailure(RequestType.ADD_SOP, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								ResultCode rc;
								boolean success;

								if (okFlag == false) {
									log(data);
									rc = ResultCode.ERROR_ON_SERVER;
									success = false;
								} else {
									rc = ResultCode.SUCCESS;
									// A successful add reloads every layer around the new point,
									// so the new SOP appears on the map.
									fetchAllLayers(loc);
									log("");
									success = true;
								}
								if (listener != null) {
									listener.onRequestResult(success, false, rc, RequestType.ADD_SOP, "");
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}
					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Updates a SOP through a GET whose values query parameter holds a JSON array of field/value
	 * pairs, with an optional location parameter after it. Empty or null comment and address are
	 * left out, so they keep their stored values on the server.
	 */
	public int updateSop(int sopID, final GeoPoint loc, boolean updateLocation, int state, int avizar, String streetAddress, String comment) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {
				String path = "";
				JsonArray values = new JsonArray();

				if (comment != null && !comment.isEmpty()) {
					JsonObject obj = new JsonObject();
					obj.put("field", "Comment");
					obj.put("value", comment);
					values.put(obj);
				}

				if (streetAddress != null && !streetAddress.isEmpty()) {
					JsonObject obj = new JsonObject();
					obj.put("field", "StreetAddress");
					obj.put("value", streetAddress);
					values.put(obj);
				}

				// The location is sent only when asked for and when neither coordinate is exactly
				// 0, because a 0 coordinate is treated as no fix.
				if (updateLocation && loc != null && (loc.m_nLongitude != 0) && (loc.m_nLatitude != 0)) {
					JsonObject obj = new JsonObject();
					obj.put("lat", loc.m_nLatitude);
					obj.put("lng", loc.m_nLongitude);
					// path holds only this suffix for now; the full URL is placed in front of it
					// below, so location lands after the values parameter.
					path += "&location=" + obj;
				}

				// State and AvizarCode are always sent, so every update overwrites both fields.
				JsonObject jobj = new JsonObject();
				jobj.put("field", "State");
				jobj.put("value", state);
				values.put((jobj));

				JsonObject obj = new JsonObject();
				obj.put("field", "AvizarCode");
				obj.put("value", avizar);
				values.put((obj));

				// Add the new values to path
				path = baseUrl + "/" + RequestType.PROJECTS.path() + "/" + project.key + "/id/" + String.valueOf(sopID) + "/" + RequestType.UPDATE_SOP.path() + "?values=" + values.toString()
						+ path;

				// For example, a state-only update of SOP 12 gives …/KEY/id/12/ followed by the
				// UPDATE_SOP path segment and
				// ?values=[{"field":"State","value":1},{"field":"AvizarCode","value":0}].
				log("about to update SOP [" + sopID + "]: " + path);
				pendingRequest = RequestType.UPDATE_SOP;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							pendingRequest = null;
							if (errorEnum != null) {
								handleRequestFailure(RequestType.UPDATE_SOP, errorEnum, statusCode, data);
							} else {
								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								ResultCode rc;
								boolean success;

								if (okFlag == false) {
									log(data);
									rc = ResultCode.ERROR_ON_SERVER;
									success = false;
								} else {
									rc = ResultCode.SUCCESS;
									fetchAllLayers(loc);
									log("");
									success = true;
								}
								if (listener != null) {
									listener.onRequestResult(success, false, rc, RequestType.UPDATE_SOP, "");
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}

					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Reverse-geocodes a point in the default locale's language. It runs without checkBusy and
	 * without setting pendingRequest, so it can overlap other requests and never blocks them.
	 */
	public int fetchAddress(GeoPoint location) {
		int nRc = 0;

		// A null location returns 42 at once; only an exception while building or sending the
		// request returns 39.
		if (location == null) {
			nRc = 42;
		}

		if (nRc == 0) {
			try {

				String path = baseUrl + "/lat/" + location.m_nLatitude + "/lng/" + location.m_nLongitude + "/lang/"
						+ Locale.getDefault().getLanguage() + "/" + RequestType.GET_ADDRESS.path();
				log("about to get address: " + path);
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							if (errorEnum != null) {
								handleRequestFailure(RequestType.GET_ADDRESS, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								ResultCode rc;
								boolean success;
								String strAddress = "";

								if (okFlag == false) {
									log(data);
									rc = ResultCode.ERROR_ON_SERVER;
									success = false;
								} else {

									ResultHolder<String> result = new ResultHolder<String>();
									int nRc = ResponseParser.parseAddress(json, result);
									// A parse failure still counts as success here, so onAddress
									// receives an empty string and the INTERNAL_ERROR code is not
									// delivered.
									if (nRc != 0) {
										rc = ResultCode.INTERNAL_ERROR;
										strAddress = "";
									} else {
										strAddress = result.value;
										rc = ResultCode.SUCCESS;

									}

									log("");
									success = true;
								}

								// Only failures go to onRequestResult; a success goes to onAddress
								// alone.
								if (!success) {
									if (listener != null) {
										listener.onRequestResult(success, false, rc, RequestType.GET_ADDRESS, "");
									}
								} else {
									listener.onAddress(strAddress);
								}
							}
						} catch (Throwable t) {
							logError(t);
						}

					}
				});
			} catch (Throwable t) {
				nRc = 39;
				logError(t);
			}
		}
		return nRc;
	}

	/**
	 * Sends changed sensor details as a PUT with the JSON body {"data":{…}} to the
	 * install/device/<sensorID> path. An exception here is only logged, and the method then
	 * returns whatever checkBusy returned.
	 */
	public int updateSensorDetails(int sensorID, String mac, final GeoPoint loc, String streetAddress, Sensor.SensorType type, Sensor.SyncType syncMode,
			Sensor.InstallationType installType, String template, String comment, boolean isPressureSensor) {

		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {
				// Locale.ROOT keeps the %d sensor id in ASCII digits whatever the device locale
				// is.
				String path = String.format(Locale.ROOT, "%s/%s/device/%d", baseUrl, "install", sensorID);
				JsonObject paramsObj = new JsonObject();
				paramsObj.put("DeviceID", mac);
				paramsObj.put("StreetAddress", streetAddress);
				paramsObj.put("Comment", comment);
				paramsObj.put("Template", template);
				paramsObj.put("SensorType", type.val());
				paramsObj.put("SyncMethod", syncMode.val());
				paramsObj.put("IsPressure", isPressureSensor);
				paramsObj.put("isUnderground", installType.sqlValue());

				JsonObject postParams = new JsonObject();
				postParams.put("data", paramsObj);
				log("about to update Sensor Details: " + path + ". data: " + paramsObj.toString(1));
				pendingRequest = RequestType.UPDATE_SENSOR;
				http.put(path, postParams.toString(), new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							ResultCode result;
							boolean success = false;

							pendingRequest = null;
							log("");

							if (errorEnum != null) {
								handleRequestFailure(RequestType.UPDATE_SENSOR, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								if (okFlag == true) {
									JsonArray results = json.getArray("data");
									JsonObject res = results.getObject(0);
									String status = res.getString("Status");

									// Only "OK" sets success. "Failed" with ERR_TYPE WRONG_TYPE
									// becomes INVALID_DEVICE_TYPE, and every other status or error
									// type becomes ERROR_ON_SERVER.
									switch (status) {
									case "OK":
										result = ResultCode.SUCCESS;
										success = true;
										break;
									case "Failed":
										String errType = res.getString("ERR_TYPE");
										if (errType.equals("WRONG_TYPE")) {
											result = ResultCode.INVALID_DEVICE_TYPE;
										} else {
											result = ResultCode.ERROR_ON_SERVER;
										}
										break;
									case "EXCEPTION":
										result = ResultCode.ERROR_ON_SERVER;
										break;
									default:
										result = ResultCode.ERROR_ON_SERVER;
										break;
									}
								} else {
									result = ResultCode.ERROR_ON_SERVER;
									log(data);
									success = false;
								}

								// Layers are reloaded after any server answer, even a refused
								// update, as long as there was no transport error.
								fetchAllLayers(loc);
								log("");

								if (listener != null) {
									listener.onRequestResult(success, false, result, RequestType.UPDATE_SENSOR, "");
								}
							}

						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}
					}
				});
			}
		} catch (Throwable t) {
			logError(t);
		}

		return nRc;
	}

	/**
	 * Feeds a position into the GPS filter and lastLocation; it always returns 0. A null location
	 * discards the filter, so the next non-null one seeds a new filter at the current clock time.
	 */
	public int updateLocation(GeoPoint location, boolean clear, boolean write) {
		try {

			// The first known location is copied, so later changes to the caller's object do not
			// move the stored point.
			if (lastLocation == null && location != null) {
				lastLocation = new GeoPoint(location);
			}

			if (location == null) {
				gpsFilter = null;
			}

			if (location != null) {
				// A new filter is seeded here whatever clear and write say, and lastLocation then
				// takes the new point below.
				if (gpsFilter == null) {
					gpsFilter = new GpsFilter(10.0F);
					gpsFilter.reset(location.m_nLatitude, location.m_nLongitude, location.m_nGPSAccuracy, System.currentTimeMillis());
				} else if (clear == false) {

					// With write false the point only adjusts the filter and the method returns
					// early, so lastLocation keeps its previous value.
					if (write == false) {
						// A fixed elapsed value of 1000 * 1000 = 1,000,000 is passed, not a time
						// measured from the sample.
						long elapsedTime = 1000 * 1000;
						gpsFilter.update(location.m_nLatitude, location.m_nLongitude, location.m_nGPSAccuracy, elapsedTime);

						return 0;
					}

					// With write true the filter restarts at this point's own sample time.
					gpsFilter.reset(location.m_nLatitude, location.m_nLongitude, location.m_nGPSAccuracy, location.m_nGpsTimeOfSample);
				}
				// Reached for every non-null location except the early return above, including the
				// clear case, which skips the filter and only replaces lastLocation.
				lastLocation = location;
			}
		} catch (Throwable t) {
			logError(t);
		}

		return 0;
	}

	/**
	 * Repeats the last install that failed with BUSY_DEVICE, this time against the busyDevice
	 * endpoint, for the given device id. It returns the checkBusy code, 13 when no such install is
	 * stored, and 0 after the request is sent.
	 */
	public int retryLastInstall(int deviceID) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			// lastInstallParams is set only by installDevice on a BUSY_DEVICE answer and is
			// cleared after any answer here, so each stored install can be retried once.
			if ((nRc == 0) && (lastInstallParams == null)) {
				log("there are no last install params");
				nRc = 13;
			}

			if (nRc != 0) {
				return nRc;
			}

			int sensorID = lastInstallParams.sensorId;
			final GeoPoint loc = lastInstallParams.location;
			final String mac = lastInstallParams.mac;
			String comment = lastInstallParams.comment;
			String streetAddress = lastInstallParams.streetAddress;
			String template = lastInstallParams.template;
			Sensor.SensorType type = lastInstallParams.sensorType;
			Sensor.SyncType syncMode = lastInstallParams.syncMethod;
			Sensor.InstallationType installType = lastInstallParams.installType;
			boolean isPressureSensor = lastInstallParams.isPressure;

			// The path carries the MAC, the device id and the sensor id; Locale.ROOT keeps the
			// numbers in ASCII digits.
			String path = String.format(Locale.ROOT,
					"%s/%s/busyDevice/%s/%d/%d", baseUrl, "install", mac, deviceID, sensorID);
			JsonObject paramsObj = new JsonObject();
			// Unlike installDevice, the body sends sim as 0 and leaves out DeviceID, ID and sopID,
			// which are carried by the path instead.
			paramsObj.put("sim", 0);
			paramsObj.put("StreetAddress", streetAddress);
			paramsObj.put("Comment", comment);
			paramsObj.put("Template", template);
			paramsObj.put("SensorType", type.val());
			paramsObj.put("SyncMethod", syncMode.val());
			paramsObj.put("IsPressure", isPressureSensor);
			paramsObj.put("isUnderground", installType.sqlValue());
			paramsObj.put("projectId", project.key);

			JsonObject postParams = new JsonObject();
			postParams.put("data", paramsObj);

			log("about to install busy device: " + path);
			pendingRequest = RequestType.INSTALL_DEVICE;
			http.post(path, postParams.toString(), new HttpCallback() {
				@Override
				public void onResponse(HttpError errorEnum, int statusCode, String data) {
					try {
						ResultCode result;
						boolean success = false;
						String info = "";

						pendingRequest = null;
						if (errorEnum != null) {
							handleRequestFailure(RequestType.INSTALL_DEVICE, errorEnum, statusCode, data);
						} else {

							JsonObject json = new JsonObject(data);
							boolean okFlag = json.getBoolean("status");

							if (okFlag == true) {
								JsonArray results = json.getArray("data");
								JsonObject res = results.getObject(0);
								String status = res.getString("Status");
								String statusData = res.has("Data") ? res.getString("Data") : "-";
								String projectID = res.has("projectID") ? res.getString("projectID") : "";

								String details = String.format("Status = %s. Data: %s. more details: %s", status, statusData,
										(!projectID.isEmpty()) ? "installed in project id " + projectID : "-");

								// The status mapping matches installDevice's, except that a
								// BUSY_DEVICE answer here stores no new retry parameters.
								switch (status) {
								case "OK":
									result = ResultCode.SUCCESS;
									success = true;
									JsonObject jobj = new JsonObject();
									jobj.put("DeviceID", mac);
									info = jobj.toString();
									break;
								case "Failed": {
									String errType = res.getString("ERR_TYPE");
									if (errType.equals("WRONG_TYPE")) {
										result = ResultCode.INVALID_DEVICE_TYPE;
									} else if (errType.equals("BUSY_SENSOR")) {
										result = ResultCode.SENSOR_HAVE_INSTALLED_DEVICE;
									} else if (errType.equals("BUSY_DEVICE")) {
										// For a busy device, the listener's data is, as from
										// installDevice, {"projectID", "sensorID"}.
										info = new JsonObject(2).put("projectID", projectID).put("sensorID", res.has("sensorId") ? res.getInt("sensorId") : -1).toString();
										result = ResultCode.BUSY_DEVICE;
									} else {
										result = ResultCode.ERROR_ON_SERVER;
									}
									break;
								}
								case "EXCEPTION":
									result = ResultCode.ERROR_ON_SERVER;
									break;
								default:
									result = ResultCode.ERROR_ON_SERVER;
									break;
								}

								// Layers around the install point are reloaded for every answer
								// whose top-level status is true, whatever the per-device status
								// says.
								fetchAllLayers(loc);

								log(details);

							} else {
								result = ResultCode.ERROR_ON_SERVER;
								log(data);
								success = false;
							}

							if (listener != null) {
								listener.onRequestResult(success, false, result, RequestType.INSTALL_DEVICE, info);
							}
						}
					} catch (Throwable t) {
						logError(t);
					} finally {
						pendingRequest = null;
						// Cleared in finally, so even a response that throws uses up the stored
						// retry.
						lastInstallParams = null;
					}

				}
			});
		} catch (Throwable t) {
			logError(t);
			// An exception before the POST clears pendingRequest so the client is not left busy;
			// the method still returns 0.
			pendingRequest = null;
		}
		return nRc;
	}

	/**
	 * Installs a device by MAC on a sensor of a SOP, with a POST whose path holds the SOP id, the
	 * ID and the project's customer id. On a BUSY_DEVICE answer it stores the parameters so
	 * retryLastInstall can repeat the install.
	 */
	public int installDevice(final int ID, final int sopID, final GeoPoint loc, final String mac, final String comment, final String streetAddress, final String template, final Sensor.SensorType type,
			final Sensor.SyncType syncMode, final Sensor.InstallationType installType, final boolean isPressureSensor) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {

				// Locale.ROOT keeps the three %d values in ASCII digits whatever the device locale
				// is.
				String path = String.format(Locale.ROOT,
						"%s/%s/device/%d/%d/%d", baseUrl, "install", sopID, ID, project.customerId);
				JsonObject paramsObj = new JsonObject();
				paramsObj.put("DeviceID", mac);
				paramsObj.put("Comment", comment);
				paramsObj.put("ID", ID);
				paramsObj.put("IsPressure", isPressureSensor);
				paramsObj.put("SensorType", type.val());
				paramsObj.put("StreetAddress", streetAddress);
				paramsObj.put("SyncMethod", syncMode.val());
				paramsObj.put("Template", template);
				paramsObj.put("isUnderground", installType.sqlValue());
				paramsObj.put("sopID", sopID);
				paramsObj.put("projectId", project.key);

				JsonObject postParams = new JsonObject();
				postParams.put("data", paramsObj);

				log("about to install device: " + path);
				log("params: " + postParams.toString(2));
				// Set before the POST; an exception before the POST clears it again in the outer
				// catch.
				pendingRequest = RequestType.INSTALL_DEVICE;
				http.post(path, postParams.toString(), new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							ResultCode result;
							boolean success;
							String info = "";

							pendingRequest = null;
							if (errorEnum != null) {
								handleRequestFailure(RequestType.INSTALL_DEVICE, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");

								// Only a top-level status of true leads to reading the first data
								// element; false is reported as ERROR_ON_SERVER without reloading
								// layers.
								if (okFlag == true) {
									JsonArray results = json.getArray("data");
									JsonObject res = results.getObject(0);
									String status = res.getString("Status");
									String statusData = res.has("Data") ? res.getString("Data") : "-";
									String projectID = res.has("projectID") ? res.getString("projectID") : "";
									int sensorId = res.has("sensorId") ? res.getInt("sensorId") : -1;
									int customerID = res.has("customerID") ? res.getInt("customerID") : -1;

									String details = String.format("Status = %s. Data: %s. more details: %s", status, statusData,
											(!projectID.isEmpty()) ? "installed in project id " + projectID : "-");

									switch (status) {
									case "OK":
										result = ResultCode.SUCCESS;
										success = true;
										JsonObject jobj = new JsonObject();
										jobj.put("DeviceID", mac);
										info = jobj.toString();
										break;
									case "Failed": {
										String errType = res.getString("ERR_TYPE");
										if (errType.equals("WRONG_TYPE")) {
											result = ResultCode.INVALID_DEVICE_TYPE;
										} else if (errType.equals("BUSY_SENSOR")) {
											result = ResultCode.SENSOR_HAVE_INSTALLED_DEVICE;
										} else if (errType.equals("BUSY_DEVICE")) {
											result = ResultCode.BUSY_DEVICE;
											JsonObject busyParams = new JsonObject(2);
											busyParams.put("projectID", projectID);
											busyParams.put("sensorID", sensorId);
											// The retry sensor id comes from a top-level SensorID
											// when present, not from the per-device sensorId sent
											// to the listener.
											sensorId = json.has("SensorID") ? json.getInt("SensorID") : ID;
											lastInstallParams = new InstallParams(sensorId, sopID, loc, mac, comment, streetAddress, template, type, syncMode,
													installType, isPressureSensor);

											info = busyParams.toString();
										} else {
											result = ResultCode.ERROR_ON_SERVER;
										}
										success = false;
										break;
									}

									case "EXCEPTION":
										success = false;
										result = ResultCode.ERROR_ON_SERVER;
										break;
									default:
										success = false;
										result = ResultCode.ERROR_ON_SERVER;
										break;
									}

									// Layers are reloaded for every per-device status, so a busy
									// or refused install still refreshes the map.
									fetchAllLayers(loc);

									log(details);

								} else {
									result = ResultCode.ERROR_ON_SERVER;
									log(data);
									success = false;
								}

								if (listener != null) {
									listener.onRequestResult(success, false, result, RequestType.INSTALL_DEVICE, info);
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}

					}
				});
			}
		} catch (Throwable t) {
			logError(t);
			pendingRequest = null;
		}
		return nRc;
	}

	/**
	 * Uninstalls the device of a sensor with a GET whose path carries the stock action code, the
	 * encoded comment and the temporary flag. Success follows only the top-level status; the first
	 * data element is read, but its Status does not change the result.
	 */
	public int uninstallSensor(int ID, final GeoPoint gp, StockAction action, String comment, boolean temporary) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {
				// A null or empty comment becomes one space, so the comment path segment is never
				// empty and the segments after it keep their positions.
				comment = (comment == null || comment.isEmpty()) ? " " : comment;
				String path = baseUrl + "/sensor/" + String.valueOf(ID) + "/action/" + String.valueOf(action.code())
						+ "/comment/" + Uri.encode(comment) + "/remove/" + String.valueOf(temporary) + "/"
						+ RequestType.UNINSTALL_SENSOR.path();
				log("about to uninstall device: " + path);
				pendingRequest = RequestType.UNINSTALL_SENSOR;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							pendingRequest = null;
							if (errorEnum != null) {
								handleRequestFailure(RequestType.UNINSTALL_SENSOR, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								ResultCode rc;
								boolean success;

								if (okFlag == false) {
									rc = ResultCode.ERROR_ON_SERVER;
									log(data);
									success = false;
								} else {
									JsonArray results = json.getArray("data");
									JsonObject res = results.getObject(0);
									String status = res.getString("Status");
									String statusData = res.has("Data") ? res.getString("Data") : "-";
									String details = String.format("Status = %s. Data: %s", status, statusData);
									rc = ResultCode.SUCCESS;
									fetchAllLayers(gp);
									success = true;
								}
								
								if (listener != null) {
									listener.onRequestResult(success, false, rc, RequestType.UNINSTALL_SENSOR, "");
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}

					}
				});
			}
		} catch (Throwable t) {
			// An exception is only logged; the method then returns the checkBusy result.
			logError(t);
		}
		return nRc;
	}

	/**
	 * Creates an alert (alertID -1) or updates one (any other id) with a POST of only the values
	 * given. Null options, empty strings, null dates and a 0.0 diameter are left out of the body.
	 */
	public int addAlert(final int alertID, final GeoPoint loc, OptionItem abc, OptionItem alertType, OptionItem alertState, OptionItem natureOfBreak,
			OptionItem causeOfBreak, OptionItem pipeMaterial, OptionItem pipeCoating, OptionItem repairType, double diameter, Date alertDate, Date fixDate,
			String streetAddress, String comment) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {
				String path = baseUrl + "/" + RequestType.CREATE_ALERTS.path() + "/mobile/" + project.key;
				// Locale.ROOT keeps the yyyy-MM-dd dates in ASCII digits.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
				JsonObject postParams = new JsonObject();
				JsonObject paramsObj = new JsonObject();

				// -1 creates a new alert, any other ID updates an existing one
				RequestType request;
				if (alertID == -1) {
					request = RequestType.CREATE_ALERTS;
				} else {
					paramsObj.put("ID", alertID);
					request = RequestType.UPDATE_ALERTS;
				}
				// The request type is recorded before the POST, because the error path below
				// passes pendingRequest to handleRequestFailure.
				pendingRequest = request;

				if (loc != null) {
					// Coordinates are sent as [longitude, latitude].
					JsonArray coordinate = new JsonArray();
					coordinate.put(loc.m_nLongitude);
					coordinate.put(loc.m_nLatitude);
					paramsObj.put("Coordinate", coordinate);
				}
				if (abc != null) {
					paramsObj.put("ABC", abc.getValue());
				}
				if (alertType != null) {
					paramsObj.put("AlertType", alertType.getValue());
				}
				if (alertState != null) {
					paramsObj.put("AlertState", alertState.getValue());
				}
				// Each date is sent twice, as DetectionDateTime and EventDate or as fixDate and
				// RepairDate. Both use yyyy-MM-dd with ASCII digits.
				if (alertDate != null) {
					paramsObj.put("DetectionDateTime", format.format(alertDate));
				}
				if (fixDate != null) {
					paramsObj.put("fixDate", format.format(fixDate));
				}
				if (streetAddress != null && !streetAddress.isEmpty()) {
					paramsObj.put("StreetAddress", streetAddress);
				}
				if (comment != null && !comment.isEmpty()) {
					paramsObj.put("Comment", comment);
				}
				if (natureOfBreak != null) {
					paramsObj.put("EventNatureOfBreakCode", natureOfBreak.getValue());
				}
				if (causeOfBreak != null) {
					paramsObj.put("EventCauseOfBreakCode", causeOfBreak.getValue());
				}
				if (pipeMaterial != null) {
					paramsObj.put("PipeMaterialCode", pipeMaterial.getValue());
				}
				if (pipeCoating != null) {
					paramsObj.put("PipeCoating", pipeCoating.getValue());
				}
				if (repairType != null) {
					paramsObj.put("RepairType", repairType.getValue());
				}
				if (diameter != 0.0) {
					paramsObj.put("PipeDiameterInch", diameter);
				}
				if (alertDate != null) {
					paramsObj.put("EventDate", format.format(alertDate));
				}
				if (fixDate != null) {
					paramsObj.put("RepairDate", format.format(fixDate));
				}
				postParams.put("data", paramsObj);

				log(String.format("about to add new Alert: %s [%s]", path, postParams.toString()));
				// Create and update both post to the same path; only the ID field in the body
				// tells them apart.
				http.post(path, postParams.toString(), new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							ResultCode rc;
							boolean success;
							if (errorEnum != null) {
								// handleRequestFailure does not notify for alert request types, so
								// the listener gets one call below, with a null result code.
								handleRequestFailure(pendingRequest, errorEnum, statusCode, data);
								rc = null;
								success = false;
							} else if (new JsonObject(data).getBoolean("status")) {
								pendingRequest = null;
								// Without a given location, the alert layer is reloaded around the
								// filtered GPS estimate, which may be null; fetchAlerts then
								// returns 42 and nothing is fetched.
								GeoPoint gp = loc == null ? estimateLocation() : loc;
								rc = ResultCode.SUCCESS;
								fetchAlerts(gp);
								log("");
								success = true;
							} else {
								log(data);
								rc = ResultCode.ERROR_ON_SERVER;
								success = false;
							}

							if (listener != null) {
								// The request type is recomputed from alertID because
								// pendingRequest has been cleared by this point on success.
								RequestType request = alertID == -1 ? RequestType.CREATE_ALERTS : RequestType.UPDATE_ALERTS;
								listener.onRequestResult(success, false, rc, request, "");
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}
					}
				});
			}

		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Uploads an image in two steps: a GET registers the file and returns an upload URL, and then
	 * the file bytes are PUT to that URL with a direct HttpURLConnection. The caller's callback is
	 * invoked only when the first step returns status true and the upload completes without an
	 * exception.
	 */
	public int uploadAlertImage(String projectKey, String fileName, final File file, int item, String itemType, final HttpCallback callback) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			// The info object is built even when checkBusy refuses, but it is sent only when the
			// code is 0.
			JsonObject info = new JsonObject();
			info.put("file", fileName);
			info.put("type", "image");
			info.put("item", item);
			info.put("itemType", itemType);
			if (nRc == 0) {
				// The JSON is appended to the query string exactly as its toString produces it.
				String path = baseUrl + "/" + RequestType.PROJECTS.path() + "/" + projectKey + "/" + RequestType.UPLOAD_ALERT_IMAGE.path() + "?data="
						+ info.toString();
				log("fetch path: " + path);
				http.get(path, new HttpCallback() {
					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							log(data);
							if (errorEnum != null) {
								handleRequestFailure(RequestType.UPLOAD_ALERT_IMAGE, errorEnum, statusCode, data);
							} else {
								JsonObject json = new JsonObject(data);
								if (json.getBoolean("status")) {
									// the server answers with the URL to upload the file to
									String uploadUrl = json.getString("data");
									// The boundary is derived from the clock and used only in the
									// Content-Type header; the body is the raw file.
									String boundary = "===" + System.currentTimeMillis() + "===";
									HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
									connection.setUseCaches(false);
									connection.setDoOutput(true);
									connection.setDoInput(true);
									connection.setRequestMethod("PUT");
									connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
									connection.setRequestProperty("User-Agent", "CodeJava Agent");
									OutputStream outputStream = connection.getOutputStream();
									FileInputStream stream = new FileInputStream(file);
									byte[] buffer = new byte[4096];
									// Copies the file in 4096-byte chunks until read returns -1.
									while (true) {
										int read = stream.read(buffer);
										if (read == -1) {
											break;
										}
										outputStream.write(buffer, 0, read);
									}
									outputStream.flush();
									stream.close();
									StringBuffer response = new StringBuffer();
									// The response body is read and discarded; only the status
									// code decides the string passed to the callback.
									int responseCode = connection.getResponseCode();
									BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
									while (true) {
										String line = reader.readLine();
										if (line == null) {
											break;
										}
										response.append(line);
									}
									reader.close();
									connection.disconnect();
									// The callback receives the first request's error and status
									// code, and "Success" only when the upload answered HTTP 200.
									String result = responseCode == HttpURLConnection.HTTP_OK ? "Success" : "Faild";
									callback.onResponse(errorEnum, statusCode, result);
									return;
								}
							}
						} catch (Throwable t) {
							logError(t);
						}
					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Looks up where a device with this MAC is installed. It runs without checkBusy or
	 * pendingRequest, and reports a hit through onSensorFound only when the device's project is in
	 * the cached project list and both coordinates are nonzero.
	 */
	public int searchSensor(String mac) {
		int nRc = 0;
		try {
			String path = this.baseUrl + "/field/" + mac + "/" + RequestType.SEARCH_SENSOR.path();
			log("about to search sensor: " + path);

			http.get(path, new HttpCallback() {

				@Override
				public void onResponse(HttpError errorEnum, int statusCode, String data) {
					try {
						if (errorEnum != null) {
							handleRequestFailure(RequestType.SEARCH_SENSOR, errorEnum, statusCode, data);
						} else {

							JsonObject json = new JsonObject(data);
							boolean okFlag = json.getBoolean("status");
							ResultCode rc;
							boolean success;

							if (okFlag == false) {
								rc = ResultCode.ERROR_ON_SERVER;
								log(data);
								success = false;

								if (listener != null) {
									listener.onRequestResult(success, false, rc, RequestType.SEARCH_SENSOR, "");
								}
							} else {
								JsonArray results = json.getArray("data");
								Envelope projectEnvelope = null;
								GeoPoint gp = null;

								// An empty data array means the device is not installed, reported
								// as SENSOR_NOT_FOUND.
								if (results.size() != 0) {
									JsonObject infoJson = results.getObject(0);

									double latitude = (!infoJson.has("Latitude")) ? 0 : infoJson.getDouble("Latitude");
									double longitude = (!infoJson.has("Longitude")) ? 0 : infoJson.getDouble("Longitude");
									String projectID = infoJson.getString("ProjectID");
									projectEnvelope = findProjectById(projectID);

									// A missing coordinate reads as 0, and either coordinate equal
									// to 0 yields no point, so such an answer is treated as not
									// found.
									gp = (latitude != 0 && longitude != 0) ? new GeoPoint(longitude, latitude) : null;

									if (gp != null && projectEnvelope != null) {
										rc = ResultCode.SUCCESS;
										success = true;

									} else {
										rc = ResultCode.SENSOR_NOT_FOUND;
										success = false;
									}

									log("");

								} else {
									rc = ResultCode.SENSOR_NOT_FOUND;
									success = false;
								}

								if (!success) {
									if (listener != null) {
										listener.onRequestResult(success, false, rc, RequestType.SEARCH_SENSOR, "");
									}
								} else {
									listener.onSensorFound(gp, projectEnvelope);
								}
							}
						}
					} catch (Throwable t) {
						logError(t);
					}

				}
			});
		} catch (Throwable t) {
			logError(t);
			nRc = 39;
		}

		return nRc;
	}

	/**
	 * Fetches the latest status message of a device in the current project and passes the parsed
	 * SignalReading to onStatusLogs. An exception is only logged, and the method returns the
	 * checkBusy result.
	 */
	public int fetchDeviceStatus(final String deviceID) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {

				// Both arguments are strings, so the default locale used for formatting does not
				// change the digits in the path.
				String path = String.format(Locale.getDefault(), "%s/g5sensors/statusmessages/latest/%s/%s", this.baseUrl, project.key, deviceID);

				log("about to get DEVICE_STATUS_MESSAGE Result: " + path);
				pendingRequest = RequestType.DEVICE_STATUS_MESSAGE;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							ResultCode rc = null;
							boolean success = false;
							ResultHolder<SignalReading> result = new ResultHolder<SignalReading>();

							pendingRequest = null;
							if (errorEnum != null) {
								handleRequestFailure(RequestType.DEVICE_STATUS_MESSAGE, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								if (!okFlag) {
									rc = ResultCode.ERROR_ON_SERVER;
								} else {

									// The parser receives a fresh parse of the raw response, not
									// the json object above.
									int nRc = ResponseParser.parseStatusMessage(new JsonObject(data), result);
									if (nRc != 0) {
										log("parseStatusMessage failed. nRc = " + nRc);
										rc = ResultCode.INTERNAL_ERROR;
										success = false;
									} else {
										// A zero parser code with a null value leaves success
										// false and rc null, so the listener is called with a null
										// result code.
										if (result.value != null) {
											success = true;
										}
									}
								}

								if (listener != null) {
									if (!success) {
										// Failures are reported under DEVICE_STATUS_LOGS, while
										// pendingRequest used DEVICE_STATUS_MESSAGE.
										listener.onRequestResult(success, false, rc, RequestType.DEVICE_STATUS_LOGS, "");
									} else {
										listener.onStatusLogs(deviceID, result.value);
									}
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}
					}
				});
			}
		} catch (Throwable t) {
			logError(t);
		}
		return nRc;
	}

	/**
	 * Fetches a device's scheduler configuration and passes it, with the server time stamp, to
	 * onSchedulerConfig. Answers are dropped when no listener is set.
	 */
	public int fetchSchedulerConfig(final String deviceID) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {
				String path = String.format(Locale.getDefault(), "%s/g5sensors/configuration/%s", this.baseUrl, deviceID);

				log("about to get SCHEDULER_CONFIGURATION: " + path);
				pendingRequest = RequestType.GET_SCHEDULER_CONFIGURATION;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							pendingRequest = null;
							if (errorEnum != null) {
								handleRequestFailure(RequestType.GET_SCHEDULER_CONFIGURATION, errorEnum, statusCode, data);
							} else {
								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								ResultCode rc = null;

								if (listener != null) {
									if (!okFlag) {
										rc = ResultCode.ERROR_ON_SERVER;
										listener.onRequestResult(okFlag, false, rc, RequestType.GET_SCHEDULER_CONFIGURATION, "");

									} else {
										// The payload is expected as
										// {"data":{"time":<long>,"data":{…}}}, where the inner
										// data object is the schedule.
										JsonObject payload = json.getObject("data");
										long timestamp = payload.getLong("time");
										JsonObject schedule = payload.getObject("data");
										ScheduleStatus status = new ScheduleStatus(timestamp, schedule);
										listener.onSchedulerConfig(deviceID, status);
									}
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}
					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Reading SOPs clears their dirty flag, so notifyLayersChanged stops listing the layer until a
	 * new answer arrives; the sensor, pipe and alert getters do the same for their layers.
	 */
	public List<SopPoint> getSops() {
		List<SopPoint> sops = null;
		try {
			sops = layerManager.getSops();
			dirty[LayerType.SOPS.ordinal()] = false;
		} catch (Throwable t) {
			logError(t);
		}
		return sops;
	}

	/**
	 * Returns the cached list itself, which setProject clears in place and a new templates answer
	 * replaces.
	 */
	public List<String> getTemplates() {
		return templates;
	}

	public ProjectInfo getProjectInfo() {
		return projectInfo;
	}

	public List<Sensor> getSensors() {
		List<Sensor> sensors = null;
		try {
			sensors = layerManager.getSensors();
			dirty[LayerType.SENSORS.ordinal()] = false;
		} catch (Throwable t) {
			logError(t);
		}
		return sensors;
	}

	public List<SqlValued> getSensorFilterValues() {
		List<SqlValued> sensors = null;
		try {
			sensors = layerManager.getSensorFilterValues();
		} catch (Throwable t) {
			logError(t);
		}
		return sensors;
	}

	public List<Pipe> getPipes() {
		List<Pipe> pipes = null;
		try {
			pipes = layerManager.getPipes();
			dirty[LayerType.PIPES.ordinal()] = false;
		} catch (Throwable t) {
			logError(t);
		}
		return pipes;
	}

	public List<SqlValued> getSopFilterValues() {
		List<SqlValued> values = null;
		try {
			values = layerManager.getSopFilterValues();
		} catch (Throwable t) {
			logError(t);
		}
		return values;
	}

	public List<Leak> getAlerts() {
		List<Leak> alerts = null;
		try {
			alerts = layerManager.getAlerts();
			dirty[LayerType.ALERTS.ordinal()] = false;
		} catch (Throwable t) {
			logError(t);
		}
		return alerts;
	}

	public Envelope getProject() {
		return this.project;
	}

	public List<Envelope> getProjects() {
		return projects;
	}

	/**
	 * Starts a logged-out session without a new init: the layer manager, options, project list and
	 * all per-layer arrays are recreated, and the project and project info are cleared. The HTTP
	 * client, session, settings, listener and logger are kept, and the layer manager's init code
	 * is not checked.
	 */
	public void resetState() {
		try {
			this.loginState = LoginState.OUT;
			layerManager = new LayerManager();
			layerManager.init();
			appOptions = OptionsManager.getInstance();
			appOptions.init(logger, settings, listener, http, baseUrl);
			projects = new ArrayList<Envelope>();
			project = null;
			failed = new boolean[LayerType.values().length];
			loaded = new boolean[LayerType.values().length];
			inProgress = new boolean[LayerType.values().length];
			dirty = new boolean[LayerType.values().length];
			retryCounts = new int[LayerType.values().length];
			lastFetchTime = new long[LayerType.values().length];
			projectInfo = null;
			gpsFilter = null;
			// Detaches the debug logger that init gave ErrorLog.
			ErrorLog.getInstance().setLogger( null );

		} catch (Throwable t) {
			logError(t);
		}

	}

	/**
	 * Releases everything init created and nulls the fields, so init must run again before any
	 * other call; until then the layer methods fail on the null arrays, and those exceptions are
	 * logged. The returned code is the layer manager's cleanup result, and a failing options reset
	 * is only logged.
	 */
	public int cleanup() {

		int nRc = 0;
		try {
			this.loginState = LoginState.OUT;

			if(appOptions != null){
				 nRc = this.appOptions.reset();
				 appOptions = null;
				if (nRc != 0){
					log("m_cAppOptions.cleanup failed. nRc = " + nRc);
				}
					
			}
			// This overwrites the options reset code, so only the layer manager's result is
			// returned.
			nRc = layerManager.cleanup();
			layerManager = null;
			
			if (nRc != 0){
				log("m_cLayerManager.cleanup failed. nRc = " + nRc);
			}
		
			failed = null;
			loaded = null;
			inProgress = null;
			dirty = null;
			retryCounts = null;
			lastFetchTime = null;
			projects = null;
			projectInfo = null;
			gpsFilter = null;
			http = null;
			settings = null;
			listener = null;
			session = null;
			logger.CleanUp();
			logger = null;
			ErrorLog.getInstance().setLogger( null );
		

		} catch (Throwable t) {
			logError(t);
		}
		return nRc;
	}

	/**
	 * Returns 3 when settings have no data path (the log directory), leaving everything else
	 * unset; otherwise it returns the layer manager's init code. The HTTP client is created
	 * before appOptions.init, which receives it. The per-layer arrays exist only after a
	 * successful init, and every layer method indexes them.
	 */
	public int init(Logger debugLogger, Session session, ClientListener listener, ClientSettings settings) {

		int nRc = 0;
		try {
			this.session = session;
			this.listener = listener;
			this.settings = settings;

			// A null settings object throws here; the exception is logged and init returns 0 with
			// nothing created.
			String dataPath = this.settings.getDataPath();
			if (dataPath == null) {
				nRc = 3;
			}

			if (nRc == 0) {

				this.logger = FileLogger.getInstance(dataPath, "Log_");
				this.http = new HttpClient();
				this.storage = new Storage(this.logger);
				this.http.setSession(this.session);
				layerManager = new LayerManager();
				nRc = layerManager.init();
			}

			if (nRc != 0) {
				log("m_cLayerManager.init failed. nRc = " + nRc);
			}

			if (nRc == 0) {

				// A new GPS filter is created with the same 10.0F argument that updateLocation
				// uses.
				this.gpsFilter = new GpsFilter(10.0F);
				appOptions = OptionsManager.getInstance();
				appOptions.init(logger, settings, listener, http, baseUrl);

				this.projects = new ArrayList<Envelope>();
				failed = new boolean[LayerType.values().length];
				loaded = new boolean[LayerType.values().length];
				inProgress = new boolean[LayerType.values().length];
				dirty = new boolean[LayerType.values().length];
				retryCounts = new int[LayerType.values().length];
				lastFetchTime = new long[LayerType.values().length];
				// The debug logger reaches ErrorLog only on success, and resetState and cleanup
				// detach it again.
				ErrorLog.getInstance().setLogger( debugLogger );
				log("init success.");
			}
		} catch (Throwable t) {
			logError(t);
		}
		return nRc;
	}

	/**
	 * Fetches a device's assembly records and passes them to onBitResults. No pendingRequest is
	 * set, so other requests can run at the same time.
	 */
	public int fetchAssembly(final String deviceID) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {

				String path = this.baseUrl + "/device/" + deviceID + "/" + RequestType.ASSEMBLY.path();
				log("fetch path: " + path);
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							if (errorEnum != null) {
								handleRequestFailure(RequestType.ASSEMBLY, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								ResultHolder<List<Record>> result = new ResultHolder<List<Record>>();

								int nRc = ResponseParser.parseAssembly(deviceID, json, result);
								// A parse failure sends both INTERNAL_ERROR and an empty result
								// list, so a screen waiting on onBitResults still gets an answer.
								if (nRc != 0) {
									log("parseAssemblyResults failed. nRc = " + nRc);
									listener.onRequestResult(true, true, ResultCode.INTERNAL_ERROR, RequestType.ASSEMBLY, "");
									listener.onBitResults(deviceID, new ArrayList<Record>(0));
								} else {
									if (result.value != null) {
										log(String.format("got %d results", result.value.size()));
										listener.onBitResults(deviceID, result.value);
									}
								}
							}
						} catch (Throwable t) {
							logError(t);
						}

					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Fetches built-in-test results for a device. The id's prefix picks both the endpoint and the
	 * parser, for example "000123" gives …/g5sensors/bit/000123, while other ids use the device
	 * BIT_RESULT path.
	 */
	public int fetchBitResult(final String deviceID) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {

				final boolean isG5 = deviceID.startsWith("000");

				String path = isG5 ? String.format(Locale.getDefault(), "%s/g5sensors/bit/%s", baseUrl, deviceID) : String.format(
						Locale.getDefault(), "%s/device/%s/%s", baseUrl, deviceID, RequestType.BIT_RESULT.path());

				// Distributor and aqsUser accounts add the current project's customer id as a
				// query parameter; the project info comes from the projects answer and must be set
				// by then.
				if (this.projectInfo.distributor || this.projectInfo.aqsUser) {
					path += "?customer=" + this.project.customerId;
				}

				log("about to get BIT Result: " + path);
				pendingRequest = RequestType.BIT_RESULT;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							ResultCode rc = null;
							boolean success = false;
							ResultHolder<List<Record>> result = null;

							pendingRequest = null;
							if (errorEnum != null) {
								handleRequestFailure(RequestType.BIT_RESULT, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								if (!okFlag) {
									rc = ResultCode.ERROR_ON_SERVER;
									log(data);
									success = false;
								} else {
									JsonObject payload = new JsonObject(data);
									result = new ResultHolder<List<Record>>();

									// The same prefix test chosen above picks the parser, so path
									// and parser always match.
									int nRc = isG5 ? ResponseParser.parseSensorBitResults(payload, deviceID, result) : ResponseParser.parseBitResults(payload, deviceID, result);

									if (nRc != 0) {
										log("parseBitResults failed. nRc = " + nRc);
										rc = ResultCode.INTERNAL_ERROR;
										success = false;
									} else {
										if (result.value != null) {
											success = true;
										}
									}
								}

								if (listener != null) {
									if (!success) {
										listener.onRequestResult(success, false, rc, RequestType.BIT_RESULT, "");
									} else {
										listener.onBitResults(deviceID, result.value);
									}
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}
					}
				});
			}
		} catch (Throwable t) {
			nRc = 39;
			logError(t);
		}
		return nRc;
	}

	/**
	 * Fetches built-in-test data of a device from the given date, sent in the path as epoch
	 * milliseconds, and passes the list to onBitData. An exception is only logged, and the method
	 * returns the checkBusy result.
	 */
	public int fetchBitData(final String serialNumber, Date date) {
		int nRc = 0;

		try {
			nRc = checkBusy();
			if (nRc == 0) {

				String path = String.format(Locale.getDefault(), "%s/g5sensors/bitData/%s/%s", baseUrl, serialNumber, String.valueOf(date.getTime()));

				log("about to get BIT_DATA Result: " + path);
				pendingRequest = RequestType.BIT_DATA;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							ResultCode rc = null;
							List<DeviceInfo> result = null;
							boolean success = false;
							pendingRequest = null;
							if (errorEnum != null) {
								// Transport errors and refusals are reported as BIT_RESULT, the
								// same request type used by fetchBitResult.
								handleRequestFailure(RequestType.BIT_RESULT, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								if (!okFlag) {
									rc = ResultCode.ERROR_ON_SERVER;
									log(data);
									success = false;
								} else {
									JsonObject payload = new JsonObject(data);
									ResultHolder<List<DeviceInfo>> list = new ResultHolder<List<DeviceInfo>>();
									int nRc = ResponseParser.parseBitData(payload, list);
									if (nRc != 0) {
										log("parseBitResults failed. nRc = " + nRc);
										rc = ResultCode.INTERNAL_ERROR;
										success = false;
									} else {
										if (list.value != null) {
											result = list.value;
											success = true;
										}
									}
								}

								if (listener != null) {
									if (!success) {
										listener.onRequestResult(success, false, rc, RequestType.BIT_RESULT, "");
									} else {
										listener.onBitData(serialNumber, result);
									}
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}
					}
				});
			}
		} catch (Throwable t) {
			logError(t);
		}

		return nRc;
	}

	public List<SqlValued> getAlertFilterValues() {
		List<SqlValued> values = null;
		try {
			values = layerManager.getAlertFilterValues();
		} catch (Throwable t) {
			logError(t);
		}

		return values;
	}

	/**
	 * Public form of resetLayer: the next poll requests the layer again; a null type is ignored.
	 */
	public void invalidateLayer(LayerType layerType) {
		try {
			resetLayer(layerType);
		} catch (Throwable t) {
			logError(t);
		}
	}

	/**
	 * Returns a smoothed position when both a last location and a GPS filter exist and the filter
	 * can estimate, and null otherwise.
	 */
	public GeoPoint estimateLocation() {
		GeoPoint gp = null;
		try {
			if (lastLocation != null && gpsFilter != null) {

				ResultHolder<Double> filterdLatitude = new ResultHolder<Double>();
				ResultHolder<Double> filterdLongitude = new ResultHolder<Double>();
				ResultHolder<Float> filterdAccuracy = new ResultHolder<Float>();

				// The estimate is taken at the stored point's own sample time.
				if (gpsFilter.estimate(lastLocation.m_nGpsTimeOfSample, filterdLatitude, filterdLongitude, filterdAccuracy)) {
					// Blends 41% of the filtered value with 59% of the last fix, for example a
					// filtered latitude of 32.0010 and a stored 32.0000 give 32.00041.
					double latitude = (filterdLatitude.value * .41 + lastLocation.m_nLatitude * .59);
					double longitude = (filterdLongitude.value * .41 + lastLocation.m_nLongitude * .59);
					float accuracy = filterdAccuracy.value;
					long timeOfSample = System.currentTimeMillis();

					// The blend replaces lastLocation with a current time stamp, so the next call
					// estimates at this new time and blends from this point.
					lastLocation = new GeoPoint(longitude, latitude, accuracy, timeOfSample);
					gp = lastLocation;
				}
			}
		} catch (Throwable t) {
			logError(t);
		}
		return gp;
	}

	/**
	 * Hands every layer whose dirty flag is set to the refresher in one call. It does not clear
	 * the flags; the layer getters do that when the refresher reads the data.
	 */
	public void notifyLayersChanged(LayerRefresher layerRefresher) {
		try {
			if (layerRefresher != null && !notifying) {
				List<LayerType> dirtyLayers = new ArrayList<LayerType>();
				for (LayerType layerType : LayerType.values()) {
					if (dirty[layerType.ordinal()]) {
						dirtyLayers.add(layerType);
					}
				}
				if (!dirtyLayers.isEmpty()) {
					// Set before the call and cleared only by onRefreshed, so a refresher that
					// never calls back stops all later notifications.
					notifying = true;
					layerRefresher.refresh(dirtyLayers.toArray(new LayerType[dirtyLayers.size()]), new LayerRefresher.RefreshCallback() {

						@Override
						public void onRefreshed() {
							notifying = false;
						}

					});
				}
			}
		} catch (Throwable t) {
			logError(t);
		}
	}

	/**
	 * Sets the state directly; logging in re-inits the options manager with the stored logger,
	 * settings, listener, client and base URL. The next poll can overwrite this state from the
	 * session.
	 */
	public void setLoginState(LoginState state) {
		try {
			log("Set login state to: "+state);
			this.loginState = state;
			
			if( state == LoginState.IN ){
				appOptions.init(logger, settings, listener, http, baseUrl);
			}
			
		} catch (Throwable t) {
			logError(t);
		}		
	}

	public LoginState getLoginState() {
		LoginState state = LoginState.OUT;
		try {
			state = this.loginState;
		} catch (Throwable t) {
			logError(t);
		}
		return state;
	}

	public OptionsManager getAppOptions() {
		return this.appOptions;
	}

	public void saveEntry(Storage.Entry entry) {
		try {
			this.storage.save(entry);
		} catch (Throwable t) {
			logError(t);
		}
	}

	/**
	 * Writes to the file logger and echoes the line to the listener when a logger exists; before
	 * init, or after cleanup, it prints to standard output instead.
	 */
	public void log(String text) {
		try {
			if (logger != null) {
				logger.DebugPrint("ACME_INST_CLIENT", text);
				if (listener != null) {
					listener.onLog(text);
				}
			} else {
				System.out.println(text);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Runs one capture on a background thread: the listener fills the holder with the captured
	 * bytes, and onFinished reports whether a capture came back.
	 */
	public int startCapture(final CaptureCallback.Listener captureListener) {
		// Returns 0 at once; the capture runs on a thread named "capture".
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean completed = false;
				try {
					ResultHolder<byte[]> data = new ResultHolder<>();
					int nRc = captureListener.onData(data);
					completed = nRc == 0 && data.value != null;
					log("capture finished, rc " + nRc + ", " + (data.value == null ? 0 : data.value.length) + " bytes");
				} catch (Throwable t) {
					logError(t);
				}
				// Called outside the try, so onFinished runs even when onData throws, with false
				// in that case.
				captureListener.onFinished(completed);
			}
		}, "capture").start();
		return 0;
	}

	/**
	 * Same routing as log, but the listener receives only the exception message, which may be
	 * null.
	 */
	public void logError(Throwable error) {
		try {
			if (logger != null) {
				logger.DebugPrint("ACME_INST_CLIENT", error);
				if (listener != null) {
					listener.onLog(error.getMessage());
				}
			} else {
				error.printStackTrace();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns null, not an empty list, when nothing is in flight. Otherwise the pending user
	 * action comes first, followed by the request of each in-progress layer in LayerType order.
	 */
	public List<RequestType> getPendingRequests() {
		List<RequestType> requests = null;
		try {
			
			if (pendingRequest != null) {
				requests = new ArrayList<RequestType>();
				requests.add(pendingRequest);
			}
			for (int i = 0; i < inProgress.length; i++) {
				if (inProgress[i]) {
					// Each layer type maps to its own request type through getRequest.
					RequestType request = LayerType.values()[i].getRequest();
					if (requests == null) {
						requests = new ArrayList<RequestType>();
					}
					requests.add(request);
				}
			}			
		} catch (Throwable t) {
			logError(t);
		}

		return requests;
	}

	/**
	 * Passes the states to the layer manager, and requests alerts again on the next poll only when
	 * at least one state is given. It returns false when anything throws, for example with no
	 * layer manager.
	 */
	public boolean setAlertFilter(Leak.LeakState... states) {
		
		boolean success;
		try {
			layerManager.setAlertFilter(states);
			if (states.length > 0) {
				resetLayer( LayerType.ALERTS );
			}
			success = true;
		} catch (Throwable t) {
			success = false;
			logError(t);
		}
		return success;
	}
	
	/**
	 * Clears the failed flag on projects, so the next poll may ask again, but only while the
	 * cached project list is empty.
	 */
	public boolean invalidateProjects(){
		boolean success;
		try {
			this.resetLayer(LayerType.PROJECTS);
			success = true;
		} catch (Throwable t) {
			success = false;
			logError(t);
		}
		return success;
	}

	public boolean invalidatePipes() {
		boolean success;
		try {			
			this.resetLayer(LayerType.PIPES);
			success = true;
		} catch (Throwable t) {
			success = false;
			logError(t);
		}
		return success;
	}

	/**
	 * The layer is reset only when at least one of the four arrays is non-empty; a null array
	 * throws, and the method then returns false.
	 */
	public boolean setSensorFilter(Sensor.InstallationType[] installTypes, Sensor.SyncType[] syncModes, Sensor.SensorStatus[] states, Sensor.SensorType[] types) {
		boolean success;
		try {
		
			layerManager.setSensorFilter( installTypes, syncModes, states, types );
			if (installTypes.length > 0 || syncModes.length > 0 || states.length > 0 || types.length > 0) {
				resetLayer( LayerType.SENSORS );
			}
			success = true;
		} catch (Throwable t) {
			logError(t);
			success = false;
		}
		return success;
	}

	/**
	 * Like setSensorFilter, for SOP placements and asset types: non-empty input schedules a SOP
	 * refetch, and a null array gives false.
	 */
	public boolean setSopFilter(SopPlacement[] regions, AssetType[] types) {
		boolean success;
		try {
			layerManager.setSopFilter(regions, types);
			if (regions.length > 0 || types.length > 0) {
				resetLayer( LayerType.SOPS );
			}
			success = true;
		} catch (Throwable t) {
			success = false;
			logError(t);
		}
		return success;		
	}
	
	/**
	 * Removes a sensor record. Only a per-item Status of "OK" counts as success; any other status
	 * is reported as SENSOR_HAVE_INSTALLED_DEVICE. An exception is only logged, and the method
	 * returns the checkBusy result.
	 */
	public int removeSensor(int id) {
		int nRc = 0;
		try {
			nRc = checkBusy();
			if (nRc == 0) {
				String path = baseUrl + "/sensor/" + String.valueOf(id) + "/" + RequestType.REMOVE_SENSOR.path();
				log("about to remove sensor: " + path);
				pendingRequest = RequestType.REMOVE_SENSOR;
				http.get(path, new HttpCallback() {

					@Override
					public void onResponse(HttpError errorEnum, int statusCode, String data) {
						try {
							pendingRequest = null;
							if (errorEnum != null) {
								handleRequestFailure(RequestType.REMOVE_SENSOR, errorEnum, statusCode, data);
							} else {

								JsonObject json = new JsonObject(data);
								boolean okFlag = json.getBoolean("status");
								ResultCode rc;
								boolean success;

								if (okFlag == false) {
									rc = ResultCode.ERROR_ON_SERVER;
									log(data);
									success = false;
								} else {
									JsonArray results = json.getArray("data");
									JsonObject res = results.getObject(0);
									String status = res.getString("Status");
									String statusData = res.has("Data") ? res.getString("Data") : "-";
									success = status.equals("OK");
									if (success) {
										rc = ResultCode.SUCCESS;
										// Clearing loaded makes the next poll request sensors
										// again so the removed one disappears; the layer is not
										// reset in any other way.
										loaded[LayerType.SENSORS.ordinal()] = false;
									} else {
										rc = ResultCode.SENSOR_HAVE_INSTALLED_DEVICE;
									}
									log(String.format("remove sensor return- Status: %s, Data: %s", status, statusData));
								}

								if (listener != null) {
									listener.onRequestResult(success, false, rc, RequestType.REMOVE_SENSOR, "");
								}
							}
						} catch (Throwable t) {
							logError(t);
						} finally {
							pendingRequest = null;
						}

					}
				});
			}
		} catch (Throwable t) {
			logError(t);
		}
		return nRc;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Callbacks through which the client reports results, logs and fetched data. Each is invoked
	 * on whatever thread delivers the HTTP answer, or on the capture thread.
	 */
	public interface ClientListener {
		public enum ResultCode {
			LOGIN_FAILED, SUCCESS, TIME_OUT, CONNECTION_ERROR, ERROR_ON_SERVER, ALREADY_IN_PROGRESS, ALREADY_EXIST, SENSOR_HAVE_INSTALLED_DEVICE, INVALID_DEVICE_TYPE, INTERNAL_ERROR, BUSY_DEVICE, NOT_AUTHORIZED_ACTION, SENSOR_NOT_FOUND;
		}

		/**
		 * The second flag is set for 403 answers, for failed user-started requests, and for
		 * assembly parse failures. result can be null, as after an alert transport error or a
		 * status answer with no data; data is empty, the error body, or a JSON string for
		 * installs.
		 */
		public void onRequestResult(boolean success, boolean sessionError, ResultCode result, RequestType request, String data);

		public void onLog(String text);

		public void onAddress(String address);

		public void onBitResults(String serialNumber, List<Record> results);

		public void onBitData(String deviceId, List<DeviceInfo> results);

		public void onSensorFound(GeoPoint gp, Envelope project);

		public void onStatusLogs(String deviceID, SignalReading data);

		public void onSchedulerConfig(String deviceID, ScheduleStatus result);

	}

	/**
	 * Settings read by the client. getDataPath must be non-null for init to succeed.
	 */
	public interface ClientSettings {
		public String getDataPath();
		/**
		 * Used as the search radius for alerts, SOPs and sensors; zero or less falls back to 300.
		 */
		public int getAlertRadius();
		public int getPipeRadius();
		public String getVersion();
		public String getLanguage();
		public boolean isPipesEnabled();
	}

	/**
	 * Redraws layers that hold new data, as requested by notifyLayersChanged.
	 */
	public interface LayerRefresher {
		public interface RefreshCallback {
			public void onRefreshed();
		}

		/**
		 * The implementation must call callback.onRefreshed when it is done, or
		 * notifyLayersChanged stays blocked.
		 */
		public void refresh(final LayerType[] layerTypes, final RefreshCallback callback);
	}

}
