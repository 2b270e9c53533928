/*
 * Reports app lifecycle and diagnostic events from an Android activity to a remote tracking
 * service as signed HTTP GET query strings. initTracker creates the single static instance, which
 * collects device details once from system services; static setters then fill in app, partner,
 * region and flag state, and each static entry point forwards to an instance method. Every send
 * sets the shared actionTime and actionType fields, derives an MD5 signature from them, builds the
 * URL and runs a TrackerServices AsyncTask that is started from the UI thread. Replies return
 * through onResponseService, which updates SharedPreferences flags for first open and source
 * delivery, and after a login reply starts a repeating alive report on a Handler. initTracker has
 * to run first: the other static methods read _inst, and most of them only log the exception they
 * get while it is still null.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class GSNTracker {
    // ########################  CONST  ########################
    public static final String SDK_VERSION = "GSNTracker 3.8";
    /**
     * SDK_VERSION above is also the Log tag used throughout; this short form is the value sent in
     * every SDKVersion query parameter.
     */
    public static final String SDK_VERSION_SHORT = "3.8";

    /**
     * Copied into appOS only by setAppInfo, and so by activeGame; until one of those runs, appOS
     * stays the empty string set by clear().
     */
    protected static final String APP_OS = "Android";
    /**
     * partnerId holds this until setPartnerID replaces it; it goes into the query and into the
     * request and direct signatures.
     */
    protected static final String DEFAULT_PARTNER = "GSN";

    /**
     * Written as the Type field of the source JSON: installSourceFB uses FB, installSource uses
     * GG, and install leaves Type out.
     */
    public static final String SOURCE_FACEBOOK = "FB";
    public static final String SOURCE_GOOGLE = "GG";

    /**
     * Each action string is the actiontype sent, is hashed into the signature, and is the tag
     * handed to TrackerServices; onResponseService compares that tag case-insensitively and acts
     * on INSTALL, LOGIN and SOURCE replies, while ACTIVE and ALIVE replies are only logged.
     */
    private static final String ACTION_INSTALL = "INSTALL";
    private static final String ACTION_SOURCE = "SOURCE";
    private static final String ACTION_LOGIN = "LOGIN";
    private static final String ACTION_ACTIVE_APP = "ACTIVE";
    private static final String ACTION_ALIVE = "ALIVE";

    /**
     * Region codes accepted by changeLocalURL; each selects the request, debug and direct endpoint
     * set for that region.
     */
    public static final int LOCAL_TEST = 0;
    public static final int LOCAL_VIETNAM = 1;
    public static final int LOCAL_SEA = 2;
    public static final int LOCAL_INDIA = 3;
    public static final int LOCAL_BRAZIL = 4;

    /**
     * Delays in milliseconds for the alive loop; clear() makes the 30000 ms value the default, and
     * setTimeAliveInterval can overwrite it with any int.
     */
    private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30000; //30s
    private static final int TIME_REPEAT_LOG_ALIVE_LONG = 120000; //120s

    /**
     * Keys in the activity's private preferences from Activity.getPreferences. KEY_SOURCE holds
     * the encoded source until the server accepts it, KEY_SOURCE_LOG turns true after that
     * acceptance, KEY_FIRST_OPEN reads as true until an INSTALL reply with Result 1, and
     * KEY_SAVE_AAID caches the advertising ID across launches.
     */
    protected static final String KEY_SOURCE = "gsn_tracker_source_download";
    protected static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
    protected static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
    protected static final String KEY_SAVE_AAID = "gsn_tracker_key_aaid";

    protected static final String FILTER_REPLACE = "";
    /**
     * filterString deletes each of these substrings, replacing it with FILTER_REPLACE: carriage
     * return, line feed, the pipe character, and the percent-encoded texts %5Cr, %5Cn and %7C, so
     * none of them survives in a value passed through it.
     */
    protected static final String[] FILTER_STRING = {"\r", "\n", "|", "%5Cr", "%5Cn", "%7C"};

    /**
     * Count of trailing characters of actionTime that enter a signature; for an actionTime of
     * 1234567890123, generateActionTime yields 890123.
     */
    protected static final int LENGHT_SIGNATURE_SPLIT = 6;

    /**
     * Scheme, host and port of the LOCAL_TEST server, from the system property
     * gsn.tracker.test.server. It is read once, when this class is first used.
     */
    protected static final String TEST_SERVER = System.getProperty("gsn.tracker.test.server", "https://203.0.113.28");

    /**
     * Each region has three endpoints: this request one for INSTALL, SOURCE, LOGIN, ACTIVE and
     * ALIVE, a debug one for load and error logs, and a direct one for game steps, screen views
     * and custom logs. All end in a question mark, so builders append the first parameter without
     * a separator.
     */
    protected static final String URL_TEST = TEST_SERVER + "/TrackClickInstall/log_directclient.php?";
    protected static final String URL_PRODUCT = "https://stats-main.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_SEA = "https://stats-asia.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_INDIA = "https://stats-india.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_BRAZIL = "https://stats-brazil.example/TrackClickInstall/log_directclient.php?";

    protected static final String URL_DEBUG_TEST = TEST_SERVER + "/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_PRODUCT = "https://stats-main.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_SEA = "https://stats-asia.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_INDIA = "https://stats-india.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_BRAZIL = "https://stats-brazil.example/TrackClickInstall/log_direct_debug.php?";

    protected static final String URL_DIRECT_TEST = TEST_SERVER + "/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_PRODUCT = "https://stats-main.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_SEA = "https://stats-asia.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_INDIA = "https://stats-india.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_BRAZIL = "https://stats-brazil.example/TrackClickInstall/log_directstep.php?";

    // ########################  APP  ########################
    protected Activity _activity;
    /**
     * Application context taken in initApp; it serves the settings, Wi-Fi and telephony lookups
     * and the advertising ID request, while _activity backs the preferences and runOnUiThread.
     */
    protected Context _context;

    // ########################  STATIC  ########################
    private static GSNTracker _inst;
    /**
     * Receives the raw source string from callListener before install, installSource or
     * installSourceFB build and send it; while null, no callback is made.
     */
    private IGSNListener listener;

    // ########################  VARS  ########################

    protected boolean _isCacheSource;
    protected boolean _testSDK;
    /**
     * Off by default; every debug and direct send method returns early while it is false, and
     * sendLogDebug checks it again before queuing the request.
     */
    protected boolean isEnableLog;
    /**
     * On by default; sendLogAlive reads it on each tick, so clearing it silences the reports but
     * leaves the repeating Handler running.
     */
    protected boolean _isEnableAliveLog;
    /**
     * Becomes true when the first LOGIN reply schedules the alive loop, so later logins do not
     * start a second loop on the same instance.
     */
    protected boolean _isStartAliveLog;

    /**
     * Endpoint prefixes picked by changeLocalURL and set to production by clear(); each builder
     * puts its query after one of them.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;

    /**
     * partnerId, appName and appVersion are stored as the caller gave them, without formatString,
     * so they enter URLs and signatures unencoded.
     */
    protected String partnerId;
    protected String appName;
    protected String appOS;
    protected String appVersion;
    protected String uniqueId; // This is used device ID
    protected String zName;
    protected String zId;
    /**
     * actionTime, actionType and signature are scratch state rewritten for each event: a builder
     * sets actionTime to the current milliseconds and actionType to its action, then signs,
     * because the signature methods read both fields. All three belong to one event until the next
     * builder runs.
     */
    protected String actionTime;
    protected String actionType;
    protected String deviceInfo;
    protected String accountInfo;
    protected String sourceInfo;
    protected String signature; // MD5
    /**
     * Milliseconds at initApp, as a string; every URL carries it unchanged for the life of the
     * instance.
     */
    protected String sessionStartTime;

    /**
     * Device fields set once in initApp, and AAIDorIDFV in setAAID, after formatString, so they
     * are already filtered and URL-encoded and are appended to queries as they are.
     */
    protected String networkOperator;
    protected String networkName;
    protected String AAIDorIDFV;
    protected String osVersion;
    protected String deviceModel;
    protected String deviceIP;
    protected String packageName;

    /**
     * Delay passed to postDelayed by the alive loop.
     */
    protected int _timeAliveInterval;
    /**
     * Created on the main thread in onResponseService, binding it to the main looper;
     * _runnableAlive reposts itself through it.
     */
    protected Handler _handlerAlive;
    protected Runnable _runnableAlive;

    /**
     * Previous screen name and the time it was logged, used for LastScreen and TimeLastScreen;
     * clear() starts them at SCREEN_DEFAULT and the construction time, so the first screen view
     * measures the time since initTracker.
     */
    protected String lastScreenView = "";
    protected long lastTimeScreenView = 0;

    // ########################  STATIC FUNCTION  ########################

    public static void initTracker(Activity activity) {
        // Each call replaces any earlier instance; an alive loop left from the old one stops at
        // its next tick because it compares itself with _inst.
        try {
            Log.i(SDK_VERSION, SDK_VERSION);
            // The instance is published before initApp and loadCache run, so if either throws,
            // _inst remains with partial data and the exception is only logged.
            _inst = new GSNTracker();
            _inst.initApp(activity);
            // Needs the _activity set by initApp. It records whether an unaccepted source is
            // waiting, which sendTracking uses to resend it.
            _inst.loadCache();

        } catch (Exception ex) {
            Log.i(SDK_VERSION, "initTracker error " + ex.getMessage());
        }
    }

    /**
     * Both this and changeLocalURL write _testSDK, so for that flag the later of the two calls
     * wins.
     */
    public static void setTestSDK(boolean value) {
        try {
            _inst._testSDK = value;
            Log.i(SDK_VERSION, "setTestSDK " + _inst._testSDK);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setTestSDK Error");
        }
    }

    /**
     * Local 0 turns on _testSDK and any other value turns it off; setTestSDK sets it too.
     * _testSDK is the only gate for clearCache. An unknown value keeps the previous URLs but
     * still sets _testSDK to false.
     */
    public static void changeLocalURL(int local) {
        try {
            _inst._testSDK = local == LOCAL_TEST;

            switch (local) {
                case LOCAL_TEST:
                    _inst.urlRequest = URL_TEST;
                    _inst.urlLog = URL_DEBUG_TEST;
                    _inst.urlDirect = URL_DIRECT_TEST;
                    break;
                case LOCAL_VIETNAM:
                    _inst.urlRequest = URL_PRODUCT;
                    _inst.urlLog = URL_DEBUG_PRODUCT;
                    _inst.urlDirect = URL_DIRECT_PRODUCT;
                    break;
                case LOCAL_SEA:
                    _inst.urlRequest = URL_SEA;
                    _inst.urlLog = URL_DEBUG_SEA;
                    _inst.urlDirect = URL_DIRECT_SEA;
                    break;
                case LOCAL_INDIA:
                    _inst.urlRequest = URL_INDIA;
                    _inst.urlLog = URL_DEBUG_INDIA;
                    _inst.urlDirect = URL_DIRECT_INDIA;
                    break;
                case LOCAL_BRAZIL:
                    _inst.urlRequest = URL_BRAZIL;
                    _inst.urlLog = URL_DEBUG_BRAZIL;
                    _inst.urlDirect = URL_DIRECT_BRAZIL;
                    break;
            }
            Log.i(SDK_VERSION, "changeLocalURL " + local + " : " + _inst.urlRequest);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "changeLocalURL Error");
        }
    }

    /**
     * No range check: the value goes straight to postDelayed, so 0 or a negative value makes each
     * tick repost itself to run at once.
     */
    public static void setTimeAliveInterval(int timeIntervalMs) {
        try {
            _inst._timeAliveInterval = timeIntervalMs;
            Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setTimeAliveInterval Error");
        }
    }

    /**
     * Gates the nine debug and direct log paths, from logLoadStart to logCustom; it has no effect
     * on install, source, login, active or alive reports.
     */
    public static void setEnableLog(boolean enable) {
        try {
            _inst.isEnableLog = enable;
            Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setEnableLog Error");
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public static void setListener(IGSNListener listener) {
        try {
            _inst.listener = listener;
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setListener Error");
        }
    }

    /**
     * Stored unencoded; it enters the query and the request and direct signatures, but
     * initSignatureLog leaves it out of debug signatures.
     */
    public static void setPartnerID(String partnerId) {
        try {
            _inst.partnerId = partnerId;
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }

    /**
     * Also sets appOS, which is otherwise empty. appName is hashed into every signature, so events
     * sent before this call are signed with an empty name.
     */
    public static void setAppInfo(String appName, String appVersion) {
        try {
            _inst.appName = appName;
            _inst.appVersion = appVersion;
            _inst.appOS = APP_OS;
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }

    /**
     * Changes only whether each alive tick sends; it neither starts nor stops the loop.
     */
    public static void setEnableAlive(boolean enable) {
        try {
            _inst._isEnableAliveLog = enable;
            Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setEnableAlive Error");
        }
    }

    /**
     * Sends INSTALL on a first open, when KEY_FIRST_OPEN is absent or true, and ACTIVE otherwise.
     * If loadCache found a saved source it is sent again, though sendLogSource still skips it when
     * KEY_SOURCE_LOG is already true.
     */
    public static void sendTracking() {
        try {
            _inst.sendLogOpenApp();
            if (_inst._isCacheSource) {
                _inst.sendLogSource();
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendTracking Error " + e.getMessage());
        }
    }

    public static void logFCM() {

    }

    /**
     * Returns the activity passed to the most recent initTracker.
     */
    public static Activity getActivity() {
        return _inst.getCurrentActivity();
    }

    /**
     * Null arguments become empty strings. zName keeps the URL-encoded name and zId the raw ID for
     * later alive reports; the account JSON is assembled by hand, stripped by filterString and
     * URL-encoded once into accountInfo before the LOGIN request goes out.
     */
    public static void login(String zingId, String accountTypeID, String openId, String zingName) {
        try {
            zingId = zingId == null ? "" : zingId;
            accountTypeID = accountTypeID == null ? "" : accountTypeID;
            openId = openId == null ? "" : openId;
            zingName = zingName == null ? "" : zingName;

            // Encoded without filterString, unlike accountInfo below; generateAliveURL appends it
            // with no further encoding.
            _inst.zName = URLEncoder.encode(zingName, "utf-8");
            _inst.zId = zingId;

            String info = "";

            info += "{";
            info += "\"AccountID\":\"" + zingId + "\",";
            info += "\"AccountType\":\"" + accountTypeID + "\",";
            info += "\"OpenAccount\":\"" + openId + "\",";
            info += "\"ZingName\":\"" + zingName + "\"";
            info += "}";

            // Removes CR, LF and pipes from the whole JSON text, so a name such as a|b is sent as
            // ab.
            info = filterString(info);

            try {
                // URLEncoder raises this only for an unknown charset name; the fallback sends an
                // empty accountinfo.
                _inst.accountInfo = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.accountInfo = "";
            }

            // Every login call sends; there is no once-only flag here. A LOGIN reply whose Result
            // parses to anything but 999 starts the alive loop.
            _inst.sendLogLogin();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send Login Error " + e.getMessage());
        }
    }

    /**
     * Null or empty sources return before the listener or any send. Otherwise the source becomes a
     * JSON object with only a Source field and goes through sendLogSource, which saves and sends
     * it only while no source has been accepted.
     */
    public static void install(String source) {
        try {
            if (source == null || source.equals("")) {
                return;
            }

            // The listener sees the raw source, before filtering and encoding.
            _inst.callListener(source);

            String info = "";
            info += "{";
            info += "\"Source\":\"" + source + "\"";
            info += "}";

            info = filterString(info);

            try {
                // sourceInfo is replaced even when a source was already accepted; sendLogSource
                // then returns before saving, so the new value is neither persisted nor sent.
                _inst.sourceInfo = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }

            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * Same path as install with a Type of GG; for the source abc the query value is
     * %7B%22Type%22%3A%22GG%22%2C%22Source%22%3A%22abc%22%7D.
     */
    public static void installSource(String source) {
        try {
            if (source == null || source.equals("")) {
                return;
            }

            _inst.callListener(source);

            String info = "";
            info += "{";
            info += "\"Type\":\"" + SOURCE_GOOGLE + "\",";
            info += "\"Source\":\"" + source + "\"";
            info += "}";

            info = filterString(info);

            try {
                _inst.sourceInfo = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }

            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * Same path as installSource except that the Type field carries FB.
     */
    public static void installSourceFB(String source) {
        try {
            if (source == null || source.equals("")) {
                return;
            }

            _inst.callListener(source);

            String info = "";
            info += "{";
            info += "\"Type\":\"" + SOURCE_FACEBOOK + "\",";
            info += "\"Source\":\"" + source + "\"";
            info += "}";

            info = filterString(info);

            try {
                _inst.sourceInfo = URLEncoder.encode(info, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }

            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * Sets appName and appVersion from the game, then sends ACTIVE whatever the first-open state.
     * It has no try block, so a call before initTracker throws to the caller.
     */
    public static void activeGame(String gameID, String gameVersion) {
        GSNTracker.setAppInfo(gameID, gameVersion);
        _inst.sendLogActiveApp();
    }

    /**
     * Sends an INSTALL for the given partner and game, signed through generateSignature with those
     * values. Its reply is handled as INSTALL, so Result 1 also writes KEY_FIRST_OPEN as false for
     * this app. There is no try block here either.
     */
    public static void installGame(String partnerID, String gameID, String gameVersion) {
        _inst.sendLogInstallGame(partnerID, gameID, gameVersion);
    }

    // ########################  LOGS  ########################

    public static final String LOG_LOAD_START = "LOAD_START";
    /**
     * These become actionType for debug and direct logs; onResponseService matches none of them,
     * so their replies are only logged.
     */
    public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
    public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
    public static final String LOG_JS_ERROR = "JS_ERROR";
    public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";
    public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";
    public static final String LOG_SCREEN_VIEW = "SCREEN_VIEW";
    public static final String LOG_GAME_STEP = "GAME_STEP";
    public static final String LOG_CUSTOM = "CUSTOM_LOG";


    /**
     * Log load start
     */
    public static void logLoadStart() {
        try {
            _inst.sendLoadStart();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadStartError");
        }
    }

    /**
     * Log load success
     *
     * @param isSkipUpdate : true if skip update
     */
    public static void logLoadSuccess(boolean isSkipUpdate) {
        try {
            _inst.sendLoadSuccess(isSkipUpdate);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Log update error
     *
     * @param messageErr : message error
     */
    public static void logUpdateError(String messageErr) {
        try {
            _inst.sendUpdateError(messageErr);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Log error JS
     *
     * @param fileName   : name file js
     * @param lineNo     : line javascript
     * @param errMessage : message error
     * @param gameVer    : game version
     */
    public static void logJSError(String fileName, String lineNo, String errMessage, String gameVer) {
        try {
            _inst.sendLogJSError(fileName, lineNo, errMessage, gameVer);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Log Image load fail
     *
     * @param messageErr : message error
     */
    public static void logImageLoadFail(String messageErr) {
        try {
            _inst.sendLogImageLoadFail(messageErr);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Log login game fail
     *
     * @param loginType  : type login game
     * @param errType    : type error login game
     * @param account    : name account that you login
     * @param errMessage : message error
     */
    public static void logLoginFail(String loginType, String errType, String account, String errMessage) {
        try {
            _inst.sendLogLoginFail(loginType, errType, account, errMessage);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Log game step
     */
    public static void logGameStep(String gameStepName, String startOrEnd, String gameStepStatus, String gameStepDuration, String extraData) {
        try {
            _inst.sendLogGameStep(gameStepName, startOrEnd, gameStepStatus, gameStepDuration, extraData);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logGameStep " + e.getMessage());
        }
    }

    /**
     * Log screen view
     */
    public static void logScreenView(String gameScreenName, String extraData) {
        try {
            _inst.sendLogScreenView(gameScreenName, extraData);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logScreenView " + e.getMessage());
        }
    }

    /**
     * Log custom
     */
    public static void logCustom(String logName, String extraData) {
        try {
            _inst.sendLogCustom(logName, extraData);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logCustom " + e.getMessage());
        }
    }

    /**
     * It removes the source, first-open and source-logged keys, so the next sendTracking sends
     * INSTALL again and a new source can be sent; the cached advertising ID stays.
     */
    public static void clearCache() {
        if (!_inst._testSDK) return;

        // commit writes synchronously, so the keys are gone before this method returns.
        SharedPreferences.Editor editor = _inst._activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.remove(KEY_SOURCE);
        editor.remove(KEY_FIRST_OPEN);
        editor.remove(KEY_SOURCE_LOG);
        editor.commit();
    }

    // ########################  FUNCTION  ########################
    public Activity getCurrentActivity() {
        return _activity;
    }

    /**
     * Defaults for a new instance: production endpoints, debug logging off, alive reports on, the
     * default partner, and empty strings for the identity and payload fields.
     */
    protected void clear() {
        _activity = null;
        _context = null;

        _testSDK = false;
        isEnableLog = false;
        _isEnableAliveLog = true;
        _isStartAliveLog = false;

        urlRequest = URL_PRODUCT;
        urlLog = URL_DEBUG_PRODUCT;
        urlDirect = URL_DIRECT_PRODUCT;
        partnerId = DEFAULT_PARTNER;
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        zName = "";
        zId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        sourceInfo = "";
        accountInfo = "";
        signature = "";

        _timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;

        lastScreenView = "SCREEN_DEFAULT";
        lastTimeScreenView = System.currentTimeMillis();
    }

    /**
     * Only sets defaults; sends that check _activity do nothing until initApp supplies one, as
     * initTracker does.
     */
    public GSNTracker() {
        clear();
    }

    /**
     * KEY_SOURCE is written by saveSource and removed by removeSource or clearCache, so its
     * presence means a sent source has had no Result 1 reply yet. The stored text is already
     * URL-encoded and is restored into sourceInfo as it is.
     */
    protected void loadCache() {
        SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
        this._isCacheSource = prefs.contains(KEY_SOURCE);

        if (this._isCacheSource) {
            this.sourceInfo = prefs.getString(KEY_SOURCE, "");
        }
    }

    /**
     * Collects identity and device details once per instance. The ID, model and IP lookups fall
     * back to marker strings such as uniqueId_error or ip_error when they throw; the telephony
     * lookup has no such fallback, so its exception ends initApp and reaches the catch in
     * initTracker.
     */
    protected void initApp(Activity activity) {
        this._activity = activity;
        this._context = activity.getApplicationContext();
        this.sessionStartTime = String.valueOf(System.currentTimeMillis());

        // Reset before getAAID, which fills it at once from the cache or later when the background
        // lookup finishes; events sent before then carry an empty AAIDorIDFV.
        this.AAIDorIDFV = "";

        this.getAAID();

        String uniqueId = "uniqueId_error";

        try {
            // Settings.Secure.ANDROID_ID becomes uniqueId, the device key hashed into all but the
            // alive signature.
            uniqueId = Settings.Secure.getString(_context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        String deviceModel = "model_error";
        try {
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception e) {
        }

        String deviceIP = "ip_error";
        try {
            WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            deviceIP = (ipAddress & 0xFF) + "." +
                    ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF);
        } catch (Exception e) {
            Log.e("GSNTracker", "Network Error " + e.getMessage());
        }

        String osVersion = Build.VERSION.RELEASE;

        TelephonyManager telephonyManager = ((TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE));
        String networkOperator = telephonyManager.getNetworkOperator();
        String networkName = telephonyManager.getNetworkOperatorName();

        // Hand-built JSON with a blank MAC entry; formatString below filters and encodes the whole
        // object so it fits in a single deviceinfo value.
        String deviceInfo = "";
        deviceInfo += "{";
        deviceInfo += "\"IP\":\"" + deviceIP + "\",";
        deviceInfo += "\"DeviceModel\":\"" + deviceModel + "\",";
        deviceInfo += "\"DeviceID\":\"" + uniqueId + "\",";
        deviceInfo += "\"MAC\":\"\",";
        deviceInfo += "\"OSVersion\":\"" + osVersion + "\"";
        deviceInfo += "}";

        // Info
        this.networkOperator = formatString(networkOperator);
        this.networkName = formatString(networkName);
        this.osVersion = formatString(osVersion);
        this.deviceModel = formatString(deviceModel);

        this.uniqueId = formatString(uniqueId);
        this.packageName = formatString(_context.getPackageName());
        this.deviceIP = formatString(deviceIP);
        this.deviceInfo = formatString(deviceInfo);
    }


    /**
     * Signature for request-endpoint events: MD5 over partnerId, appName, uniqueId, the last six
     * characters of actionTime and actionType, stored in signature as 32 lowercase hex digits.
     * Callers set actionTime and actionType first, since both are read here.
     */
    protected void initSignature() {
        String actionTimeSuffix = generateActionTime();

        String strGen = this.partnerId + this.appName + this.uniqueId + actionTimeSuffix + this.actionType;

        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(strGen.getBytes());
            byte[] hash = digester.digest();
            StringBuilder hexStringBuilder = new StringBuilder();
            // 0xFF & element turns a signed byte into 0 to 255, and the loop pads to two digits:
            // the byte 0x0A gives a, which is sent as 0a.
            for (byte element : hash) {
                String hexString = Integer.toHexString(0xFF & element);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                hexStringBuilder.append(hexString);
            }
            this.signature = hexStringBuilder.toString();
        } catch (Exception e) {
            // On failure the signature becomes the marker md5_error_encrypt and the request still
            // goes out.
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    /**
     * Null is ignored. The field gets the filtered, encoded form while the preferences keep the
     * raw value for getAAID to reformat on the next launch; an empty string from a failed lookup
     * is stored too and is treated as absent then, so the lookup runs again.
     */
    protected void setAAID(String aaid) {
        if (aaid == null) {
            return;
        }
        try {
            AAIDorIDFV = formatString(aaid);

            SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            editor.putString(KEY_SAVE_AAID, aaid);
            editor.commit();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAAID Error");
        }
    }

    /**
     * Same hash as initSignature with the caller's partner and game in place of partnerId and
     * appName; it returns the hex instead of storing it, so the signature field keeps its last
     * value. It still reads actionTime and actionType, which generateInstallGameURL sets first.
     */
    protected String generateSignature(String partner, String gameId) {
        String actionTimeSuffix = generateActionTime();

        String strGen = partner + gameId + this.uniqueId + actionTimeSuffix + this.actionType;

        String sig = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(strGen.getBytes());
            byte[] hash = digester.digest();
            StringBuilder hexStringBuilder = new StringBuilder();
            for (byte element : hash) {
                String hexString = Integer.toHexString(0xFF & element);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                hexStringBuilder.append(hexString);
            }
            sig = hexStringBuilder.toString();
        } catch (Exception e) {
            sig = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        return sig;
    }

    /**
     * Debug-endpoint signature: the initSignature scheme without partnerId, over appName,
     * uniqueId, the actionTime suffix and actionType.
     */
    protected void initSignatureLog() {
        String actionTimeSuffix = generateActionTime();

        String strGen = this.appName + this.uniqueId + actionTimeSuffix + this.actionType;

        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(strGen.getBytes());
            byte[] hash = digester.digest();
            StringBuilder hexStringBuilder = new StringBuilder();
            for (byte element : hash) {
                String hexString = Integer.toHexString(0xFF & element);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                hexStringBuilder.append(hexString);
            }
            this.signature = hexStringBuilder.toString();
        } catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    /**
     * Direct-endpoint signature; its inputs are the same as those of initSignature.
     */
    protected void initSignatureDirect() {
        String actionTimeSuffix = generateActionTime();

        String strGen = this.partnerId + this.appName + this.uniqueId + actionTimeSuffix + this.actionType;

        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(strGen.getBytes());
            byte[] hash = digester.digest();
            StringBuilder hexStringBuilder = new StringBuilder();
            for (byte element : hash) {
                String hexString = Integer.toHexString(0xFF & element);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                hexStringBuilder.append(hexString);
            }
            this.signature = hexStringBuilder.toString();
        } catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    /**
     * Runs on the caller's thread before any request is queued.
     */
    protected void callListener(String source) {
        if (this.listener != null) {
            this.listener.onInstallReferrer(source);
        }
    }

    /**
     * Open app funcs
     */
    protected void sendLogOpenApp() {
        // KEY_FIRST_OPEN reads as true until an INSTALL reply with Result 1, so INSTALL is sent
        // again on each sendTracking until the server accepts one.
        if (checkFirstOpenApp()) {
            this.sendLogInstall();
        } else {
            this.sendLogActiveApp();
        }
    }

    protected void sendLogInstall() {
        try {
            // Checked again here because this method can also be called directly, not only from
            // sendLogOpenApp.
            if (!checkFirstOpenApp()) {
                return;
            }
            if (_activity != null) {
                // The task is created inside a main-thread runnable, so the URL, actionTime and
                // signature are built when that runnable runs rather than when this method is
                // called. With no activity nothing is sent.
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateInstallURL(), ACTION_INSTALL);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }

        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    protected void sendLogSource() {
        try {
            // Once a source has been accepted nothing more is saved or sent, even for a different
            // source.
            if (checkSoureLogged()) {
                return;
            }

            // Saved before sending, so if the request fails or the app stops, the next initTracker
            // finds it in loadCache and sendTracking sends it again.
            this.saveSource();

            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateSourceURL(), ACTION_SOURCE);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogSource Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    /**
     * Sends on every call; what the reply triggers is decided in onResponseService.
     */
    protected void sendLogLogin() {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateLoginURL(), ACTION_LOGIN);

                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
        }
    }

    /**
     * No first-open check here; sendLogOpenApp and activeGame decide when this runs.
     */
    protected void sendLogActiveApp() {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateActiveAppURL(), ACTION_ACTIVE_APP);

                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
        }
    }

    /*****log alive*****/
    protected void sendLogAlive() {

        // Read on each tick of the alive loop, so setEnableAlive takes effect at the next tick.
        if (!_isEnableAliveLog) {
            return;
        }

        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateAliveURL(), ACTION_ALIVE);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + e.getMessage());
                        }
                    }
                });
            }

        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
        }
    }

    /**
     * The arguments are final so the anonymous runnable can capture them for
     * generateInstallGameURL.
     */
    protected void sendLogInstallGame(final String partnerID, final String gameId, final String appVer) {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateInstallGameURL(partnerID, gameId, appVer), ACTION_INSTALL);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    /******************************************** DEBUG LOG **********************************/

    /**
     * Log load start
     */
    protected void sendLoadStart() {
        // The debug methods share one pattern: set actionTime and actionType, sign with
        // initSignatureLog, append the common parameters to urlLog, then hand the finished URL to
        // sendLogDebug. Unlike the request builders, they build the URL on the caller's thread.
        if (!isEnableLog) {
            return;
        }
        try {

            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_LOAD_START;
            this.initSignatureLog();

            String requestURL = this.urlLog;

            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;
            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;

            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;
            requestURL += "&sig=" + this.signature;

            this.sendLogDebug(this.actionType, requestURL);

        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLoadStart Exception " + e.getMessage());
        }
    }

    /**
     * Log load success
     *
     * @param isSkipUpdate : true if skip update
     */
    protected void sendLoadSuccess(boolean isSkipUpdate) {
        if (!isEnableLog) {
            return;
        }
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_LOAD_SUCCESS;
            this.initSignatureLog();

            String requestURL = this.urlLog;

            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;
            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;
            // Message is SKIP_UPDATE when isSkipUpdate is true and empty otherwise.
            requestURL += "&Message=" + formatString(isSkipUpdate ? "SKIP_UPDATE" : "");
            requestURL += "&sig=" + this.signature;

            this.sendLogDebug(this.actionType, requestURL);

        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLoadSuccess Exception " +
                    e.getMessage());
        }
    }

    /**
     * Log update error
     *
     * @param messageErr : message error
     */
    protected void sendUpdateError(String messageErr) {
        if (!isEnableLog) {
            return;
        }
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_UPDATE_ERROR;
            this.initSignatureLog();

            String requestURL = this.urlLog;

            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;
            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;
            // Caller strings go through formatString, so null becomes an empty value and CR, LF
            // and pipes are removed before encoding.
            requestURL += "&ErrorMessage=" + formatString(messageErr);
            requestURL += "&sig=" + this.signature;

            this.sendLogDebug(this.actionType, requestURL);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendUpdateError Exception " + e.getMessage());
        }
    }

    /**
     * Log error JS
     *
     * @param fileName   : name file js
     * @param lineNo     : line javascript
     * @param errMessage : message error
     * @param gameVer    : game version
     */
    protected void sendLogJSError(String fileName, String lineNo, String errMessage, String gameVer) {
        if (!isEnableLog) {
            return;
        }
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_JS_ERROR;
            this.initSignatureLog();

            String requestURL = this.urlLog;

            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;
            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;

            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;
            requestURL += "&FileName=" + formatString(fileName);
            requestURL += "&LineNo=" + formatString(lineNo);
            requestURL += "&versionCode=" + formatString(gameVer);
            requestURL += "&ErrorMessage=" + formatString(errMessage);
            requestURL += "&sig=" + this.signature;
            this.sendLogDebug(this.actionType, requestURL);

        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogJSError Exception " + e.getMessage());
        }
    }

    /**
     * Log Image load fail
     *
     * @param messageErr : message error
     */
    protected void sendLogImageLoadFail(String messageErr) {
        if (!isEnableLog) {
            return;
        }
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_IMAGE_LOADFAIL;
            this.initSignatureLog();

            String requestURL = this.urlLog;

            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;

            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;

            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;

            requestURL += "&ErrorMessage=" + formatString(messageErr);
            requestURL += "&sig=" + this.signature;
            this.sendLogDebug(this.actionType, requestURL);

        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogLoadFail Exception " + e.getMessage());
        }
    }

    /**
     * Log login game fail
     *
     * @param loginType  : type login game
     * @param errType    : type error login game
     * @param account    : name account that you login
     * @param errMessage : message error
     */
    protected void sendLogLoginFail(String loginType, String errType, String account, String errMessage) {
        if (!isEnableLog) {
            return;
        }
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_LOGIN_FAIL;
            this.initSignatureLog();

            String requestURL = this.urlLog;

            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;

            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;

            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;
            requestURL += "&LoginType=" + formatString(loginType);
            requestURL += "&ErrorType=" + formatString(errType);
            requestURL += "&AccountName=" + formatString(account);
            requestURL += "&ErrorMessage=" + formatString(errMessage);
            requestURL += "&sig=" + this.signature;
            this.sendLogDebug(this.actionType, requestURL);

        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogLoginFail Exception " + e.getMessage());
        }
    }

    /**
     * Log game step
     */
    protected void sendLogGameStep(String gameStepName, String startOrEnd, String gameStepStatus, String gameStepDuration, String extraData) {
        if (!isEnableLog) {
            return;
        }
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_GAME_STEP;
            // Game steps, screen views and custom logs go to urlDirect and are signed by
            // initSignatureDirect, which includes partnerId, yet they still pass through
            // sendLogDebug and its isEnableLog gate.
            this.initSignatureDirect();

            String requestURL = this.urlDirect;

            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;

            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;

            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&StepName=" + formatString(gameStepName);
            requestURL += "&StartOrEnd=" + formatString(startOrEnd);
            requestURL += "&StepStatus=" + formatString(gameStepStatus);
            requestURL += "&Duration=" + formatString(gameStepDuration);
            requestURL += "&ExtraData=" + formatString(extraData);

            requestURL += "&sig=" + this.signature;

            this.sendLogDebug(this.actionType, requestURL);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogStepGame Exception " + e.getMessage());
        }
    }

    /**
     * Log screen view
     */
    protected void sendLogScreenView(String screenViewName, String extraData) {
        if (!isEnableLog) {
            return;
        }
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_SCREEN_VIEW;
            this.initSignatureDirect();

            // Read separately from actionTime. TimeLastScreen is curTime minus the previous view
            // time: a view at 10000 ms after one at 7500 ms reports 2500.
            long curTime = System.currentTimeMillis();

            String requestURL = this.urlDirect;
            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;

            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;

            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;
            requestURL += "&ScreenName=" + formatString(screenViewName);
            requestURL += "&LastScreen=" + formatString(lastScreenView);
            requestURL += "&TimeLastScreen=" + (curTime - lastTimeScreenView);
            requestURL += "&ExtraData=" + formatString(extraData);
            requestURL += "&sig=" + this.signature;

            // Updated after the URL is built so that LastScreen carries the previous screen; calls
            // made while isEnableLog is false return earlier and leave both fields unchanged.
            this.lastScreenView = screenViewName;
            this.lastTimeScreenView = curTime;

            this.sendLogDebug(this.actionType, requestURL);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    /**
     * Log custom
     */
    protected void sendLogCustom(String logName, String extraData) {
        if (!isEnableLog) {
            return;
        }
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_CUSTOM;
            this.initSignatureDirect();

            String requestURL = this.urlDirect;
            requestURL += "partnerid=" + this.partnerId;
            requestURL += "&appname=" + this.appName;
            requestURL += "&appOS=" + this.appOS;
            requestURL += "&appVersion=" + this.appVersion;
            requestURL += "&uniqueid=" + this.uniqueId;
            requestURL += "&actiontype=" + this.actionType;
            requestURL += "&actiontime=" + this.actionTime;

            requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
            requestURL += "&IP=" + this.deviceIP;
            requestURL += "&OSVersion=" + this.osVersion;
            requestURL += "&DeviceModel=" + this.deviceModel;
            requestURL += "&NetworkOperator=" + this.networkOperator;
            requestURL += "&NetworkName=" + this.networkName;
            requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
            requestURL += "&PackageName=" + this.packageName;
            requestURL += "&SessionStartTime=" + this.sessionStartTime;
            requestURL += "&LogName=" + formatString(logName);
            requestURL += "&ExtraData=" + formatString(extraData);
            requestURL += "&sig=" + this.signature;

            this.sendLogDebug(this.actionType, requestURL);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }


    /**
     * The action tag travels to onResponseService, which takes no follow-up action for these log
     * types. The isEnableLog check repeats the callers' gate.
     */
    protected void sendLogDebug(final String actionType, final String requestURL) {
        if (!isEnableLog) {
            return;
        }
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            new TrackerServices().execute(requestURL, actionType);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
        }
    }


    /**
     * The query is built first and prefixed with urlRequest at the end. sourceInfo is already
     * URL-encoded, by the install methods or from preferences, so it is appended unchanged.
     */
    protected String generateSourceURL() {
        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_SOURCE;
        this.initSignature();

        String requestURL = "";
        requestURL += "partnerid=" + this.partnerId;
        requestURL += "&appname=" + this.appName;
        requestURL += "&appOS=" + this.appOS;
        requestURL += "&appVersion=" + this.appVersion;
        requestURL += "&uniqueid=" + this.uniqueId;
        requestURL += "&NetworkOperator=" + this.networkOperator;
        requestURL += "&NetworkName=" + this.networkName;
        requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
        requestURL += "&PackageName=" + this.packageName;
        requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
        requestURL += "&IP=" + this.deviceIP;
        requestURL += "&SessionStartTime=" + this.sessionStartTime;
        requestURL += "&actiontype=" + this.actionType;
        requestURL += "&actiontime=" + this.actionTime;

        requestURL += "&sourceinfo=" + this.sourceInfo;
        requestURL += "&sig=" + this.signature;
        requestURL = this.urlRequest + requestURL;

        return requestURL;
    }

    protected String generateInstallURL() {
        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_INSTALL;
        this.initSignature();

        String requestURL = "";
        requestURL += "partnerid=" + this.partnerId;
        requestURL += "&appname=" + this.appName;
        requestURL += "&appOS=" + this.appOS;
        requestURL += "&appVersion=" + this.appVersion;
        requestURL += "&uniqueid=" + this.uniqueId;
        requestURL += "&actiontype=" + this.actionType;
        requestURL += "&actiontime=" + this.actionTime;
        // deviceinfo goes into INSTALL, ACTIVE and LOGIN queries but not into SOURCE or ALIVE
        // ones.
        requestURL += "&deviceinfo=" + this.deviceInfo;
        requestURL += "&NetworkOperator=" + this.networkOperator;
        requestURL += "&NetworkName=" + this.networkName;
        requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
        requestURL += "&PackageName=" + this.packageName;
        requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
        requestURL += "&IP=" + this.deviceIP;
        requestURL += "&SessionStartTime=" + this.sessionStartTime;

        requestURL += "&sig=" + this.signature;
        requestURL = this.urlRequest + requestURL;

        return requestURL;
    }

    /**
     * Uses the caller's partner, game and version in place of the stored ones and leaves the
     * signature field alone; sig comes from generateSignature, after actionTime and actionType are
     * set above.
     */
    protected String generateInstallGameURL(String partnerID, String gameId, String appVer) {
        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_INSTALL;

        String requestURL = "";
        requestURL += "partnerid=" + partnerID;
        requestURL += "&appname=" + gameId;
        requestURL += "&appOS=" + this.appOS;
        requestURL += "&appVersion=" + appVer;
        requestURL += "&uniqueid=" + this.uniqueId;
        requestURL += "&actiontype=" + this.actionType;
        requestURL += "&actiontime=" + this.actionTime;
        requestURL += "&deviceinfo=" + this.deviceInfo;
        requestURL += "&NetworkOperator=" + this.networkOperator;
        requestURL += "&NetworkName=" + this.networkName;
        requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
        requestURL += "&PackageName=" + this.packageName;
        requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
        requestURL += "&IP=" + this.deviceIP;
        requestURL += "&SessionStartTime=" + this.sessionStartTime;

        requestURL += "&sig=" + this.generateSignature(partnerID, gameId);
        requestURL = this.urlRequest + requestURL;

        return requestURL;
    }

    /**
     * ACTIVE report: the same fields as INSTALL under a different actionType and signature.
     */
    protected String generateActiveAppURL() {
        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_ACTIVE_APP;
        this.initSignature();

        String requestURL = "";
        requestURL += "partnerid=" + this.partnerId;
        requestURL += "&appname=" + this.appName;
        requestURL += "&appOS=" + this.appOS;
        requestURL += "&appVersion=" + this.appVersion;
        requestURL += "&uniqueid=" + this.uniqueId;
        requestURL += "&actiontype=" + this.actionType;
        requestURL += "&actiontime=" + this.actionTime;
        requestURL += "&deviceinfo=" + this.deviceInfo;
        requestURL += "&NetworkOperator=" + this.networkOperator;
        requestURL += "&NetworkName=" + this.networkName;
        requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
        requestURL += "&PackageName=" + this.packageName;
        requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
        requestURL += "&IP=" + this.deviceIP;
        requestURL += "&SessionStartTime=" + this.sessionStartTime;

        requestURL += "&sig=" + this.signature;
        requestURL = this.urlRequest + requestURL;

        return requestURL;
    }

    /**
     * Signs inline with MD5 over partnerId, appName, the actionTime suffix and actionType, leaving
     * out uniqueId. It adds the login name and ID, which stay empty until login, and a fixed fps
     * value of 60.
     */
    protected String generateAliveURL() {
        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_ALIVE;

        String actionTimeSuffix = generateActionTime();
        String strGen = this.partnerId + this.appName + actionTimeSuffix + this.actionType;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(strGen.getBytes());
            byte[] hash = digester.digest();
            StringBuilder hexStringBuilder = new StringBuilder();
            for (byte element : hash) {
                String hexString = Integer.toHexString(0xFF & element);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                hexStringBuilder.append(hexString);
            }
            this.signature = hexStringBuilder.toString();
        } catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        String requestURL = "";
        requestURL += "partnerid=" + this.partnerId;
        requestURL += "&appname=" + this.appName;
        requestURL += "&appOS=" + this.appOS;
        requestURL += "&appVersion=" + this.appVersion;

        requestURL += "&uniqueid=" + this.uniqueId;
        requestURL += "&NetworkOperator=" + this.networkOperator;
        requestURL += "&NetworkName=" + this.networkName;
        requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
        requestURL += "&PackageName=" + this.packageName;
        requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
        requestURL += "&IP=" + this.deviceIP;
        requestURL += "&SessionStartTime=" + this.sessionStartTime;

        requestURL += "&actiontype=" + this.actionType;
        requestURL += "&actiontime=" + this.actionTime;
        // zName was URL-encoded in login; zId is appended as the caller gave it.
        requestURL += "&ZingName=" + this.zName;
        requestURL += "&ZingID=" + this.zId;
        requestURL += "&fps=" + 60;
        requestURL += "&sig=" + this.signature;
        requestURL = this.urlRequest + requestURL;
        return requestURL;
    }

    protected String generateLoginURL() {
        this.actionTime = String.valueOf(System.currentTimeMillis());
        this.actionType = ACTION_LOGIN;
        this.initSignature();

        String requestURL = "";
        requestURL += "partnerid=" + this.partnerId;
        requestURL += "&appname=" + this.appName;
        requestURL += "&appOS=" + this.appOS;
        requestURL += "&appVersion=" + this.appVersion;
        requestURL += "&uniqueid=" + this.uniqueId;
        requestURL += "&actiontype=" + this.actionType;
        requestURL += "&actiontime=" + this.actionTime;
        requestURL += "&deviceinfo=" + this.deviceInfo;
        // accountInfo comes from the latest login call and is already encoded.
        requestURL += "&accountinfo=" + this.accountInfo;
        requestURL += "&NetworkOperator=" + this.networkOperator;
        requestURL += "&NetworkName=" + this.networkName;
        requestURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
        requestURL += "&PackageName=" + this.packageName;
        requestURL += "&SDKVersion=" + GSNTracker.SDK_VERSION_SHORT;
        requestURL += "&IP=" + this.deviceIP;
        requestURL += "&SessionStartTime=" + this.sessionStartTime;

        requestURL += "&sig=" + this.signature;
        requestURL = this.urlRequest + requestURL;

        return requestURL;
    }

    /**
     * Returns the last LENGHT_SIGNATURE_SPLIT characters of actionTime; a value of six or fewer
     * characters, such as the empty string set by clear(), is returned whole.
     */
    protected String generateActionTime() {
        String actionTimeSuffix = this.actionTime;
        if (actionTimeSuffix.length() > LENGHT_SIGNATURE_SPLIT) {
            actionTimeSuffix = actionTimeSuffix.substring(actionTimeSuffix.length() - LENGHT_SIGNATURE_SPLIT, actionTimeSuffix.length());
        }

        return actionTimeSuffix;
    }

    /**
     * Null comes back as null. Filters run in array order, and the while loop repeats a filter
     * until none is left, which catches text that a removal joins together: %5C%5Crr becomes %5Cr
     * after one pass and empty after the next. Removing a pipe can also complete a later filter,
     * so %7|C ends up empty.
     */
    protected static String filterString(String input) {
        if (input == null) {
            return input;
        }

        String ret = input;
        try {
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String filter = FILTER_STRING[i];
                while (ret.indexOf(filter) > -1) {
                    ret = ret.replace(filter, FILTER_REPLACE);
                }
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "FilterString error !");
            ret = input;
        }

        return ret;
    }

    /**
     * Turns any input into a query value: null becomes empty, filterString strips its substrings,
     * and URLEncoder encodes as UTF-8, so a b|c becomes a+bc. If a step throws, the value
     * continues with a filter_ or exception_ prefix.
     */
    protected static String formatString(String data) {

        // Filter data
        if (data == null) {
            data = "";
        }

        try {
            data = GSNTracker.filterString(data);
        } catch (Exception e) {
            data = "filter_" + data;
        }

        try {
            data = URLEncoder.encode(data, "utf-8");
        } catch (Exception e) {
            data = "exception_" + data;
        }

        return data;
    }

    /**
     * commit writes synchronously, so the source is stored before the request is queued.
     */
    protected void saveSource() {
        SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_SOURCE, sourceInfo);
        editor.commit();
    }

    /**
     * Both changes share one commit, so after a Result 1 reply the saved source is gone and
     * KEY_SOURCE_LOG is true at the same time.
     */
    protected void removeSource() {
        SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(KEY_SOURCE);
        editor.putBoolean(KEY_SOURCE_LOG, true);

        editor.commit();
    }

    /**
     * False when never written, so sources can be sent until the first acceptance.
     */
    protected boolean checkSoureLogged() {
        SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SOURCE_LOG, false);
    }

    /**
     * True when never written, which is how a fresh install is detected.
     */
    protected boolean checkFirstOpenApp() {
        SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_FIRST_OPEN, true);
    }

    /**
     * Called on an INSTALL reply with Result 1, whether sendLogInstall or installGame sent it;
     * after that, sendLogOpenApp sends ACTIVE instead.
     */
    protected void firstOpenSuccess() {
        SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_FIRST_OPEN, false);

        editor.commit();
    }

    /* Start Tracker Services */

    private class TrackerServices extends AsyncTask<String, Void, String> {
        /**
         * Each request gets its own task, so this field carries that request's action tag from
         * doInBackground to onPostExecute.
         */
        private String actionType = "";

        @Override
        protected String doInBackground(String... params) {
            // A missing URL or tag leaves an empty string; new URL then fails, the catch below
            // turns that into an empty response, and onResponseService ignores it.
            String url = "";
            try {
                url = params[0];
            } catch (Exception e) {
                // DO NOTHING
            }

            try {
                actionType = params[1];
            } catch (Exception e) {
                actionType = "";
            }

            Log.i(SDK_VERSION, "TrackerService URL : " + url);

            String response = "";
            HttpURLConnection urlConn = null;
            // Reads the full body with line breaks dropped. Any exception, including the
            // IOException that getInputStream throws for HTTP error statuses, yields an empty
            // response, and finally disconnects in every case.
            try {
                URL serviceURL = new URL(url);
                urlConn = (HttpURLConnection) serviceURL.openConnection();
                urlConn.setRequestMethod("GET");
                urlConn.connect();

                InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
                BufferedReader buff = new BufferedReader(in);
                StringBuilder sBuff = new StringBuilder();

                String line;
                while ((line = buff.readLine()) != null) {
                    sBuff.append(line);
                }
                buff.close();
                in.close();

                response = sBuff.toString();
            } catch (Exception e) {
                e.printStackTrace();
                response = "";
            } finally {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Routes to the current _inst, which is a newer instance than the sender if
            // initTracker ran again in the meantime.
            GSNTracker._inst.onResponseService(actionType, result);
        }
    }

    /**
     * Expects a JSON object whose Result value converts to an int, as in {"Result":"1"}. Empty or
     * unparseable replies, and a Result of 999, end here with no effect.
     */
    protected void onResponseService(String action, String data) {
        Log.i(SDK_VERSION, "onResponseService with action " + action + " : " + data);
        int resultCode = 999;

        JSONObject json = null;
        try {
            json = new JSONObject(data);
            // getString accepts a numeric or string Result, and Integer.valueOf then parses it.
            resultCode = Integer.valueOf(json.getString("Result"));
        } catch (JSONException e) {
            json = null;
        }

        // 999 doubles as the no-result marker, so a server reply of 999 is treated like a failed
        // parse.
        if (json == null || resultCode == 999) {
            return;
        }

        // For INSTALL and SOURCE only Result 1 counts; for LOGIN any other code starts the alive
        // loop.
        if (action.equalsIgnoreCase(ACTION_INSTALL)) {
            if (resultCode == 1) {
                this.firstOpenSuccess();
            }
        } else if (action.equalsIgnoreCase(ACTION_LOGIN)) {
            // Scheduled on the main thread so the Handler below binds to the main looper.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!_isStartAliveLog) {
                        Log.i(SDK_VERSION, "start log alive");

                        // The runnable reschedules itself until initTracker replaces this
                        // instance or its activity finishes. setEnableAlive(false) only makes
                        // sendLogAlive return early while the ticks go on.
                        // _timeAliveInterval is read at each reschedule, so a later
                        // setTimeAliveInterval takes effect from the next tick.
                        _runnableAlive = new Runnable() {

                            @Override
                            public void run() {
                                if (_inst != GSNTracker.this || _activity.isFinishing()) {
                                    return;
                                }

                                sendLogAlive();
                                _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                            }
                        };
                        // The first alive report goes out one interval after the login reply, not
                        // at once.
                        _handlerAlive = new Handler();
                        _isStartAliveLog = true;
                        _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                    }
                }
            });
        } else if (action.equalsIgnoreCase(ACTION_SOURCE)) {
            // Result 1 clears the saved source and marks it logged so it is not sent again.
            if (resultCode == 1) {
                this.removeSource();
            }
        }
    }

    /**
     * Returns the Result value, or 0 when the key is missing or the JSON does not parse.
     */
    protected int resultCodeResponse(String data) {
        try {
            JSONObject json = new JSONObject(data);

            if (json.has("Result")) {
                return Integer.valueOf(json.getString("Result"));
            }
        } catch (JSONException e) {
            // DO Nothing
        }

        return 0;
    }

    /**
     * A cached advertising ID is applied at once. Otherwise AdvertisingIdClient, which blocks, is
     * queried in a background AsyncTask and the result is stored by setAAID through _inst rather
     * than this instance.
     */
    private void getAAID() {
        SharedPreferences pre = _activity.getPreferences(Context.MODE_PRIVATE);
        String aaid = pre.getString(KEY_SAVE_AAID, "");

        if (aaid != null && !aaid.equals("")) {
            _inst.setAAID(aaid);
            return;
        }

        new AsyncTask<String, Void, String>() {
            @Override
            public String doInBackground(String... strings) {
                String adId = "";

                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // adInfo is null when the lookup threw; the NullPointerException from getId is
                    // caught and the ID becomes empty.
                    try {
                        adId = adInfo.getId();
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        adId = "";
                    }
                } catch (Exception e) {
                    adId = "";
                }
                return adId;
            }

            @Override
            protected void onPostExecute(String s) {
                Log.i(SDK_VERSION, "AAID : " + s);
                // Also runs for an empty result, because setAAID ignores only null.
                _inst.setAAID(s);
            }
        }.execute();
    }

}
