/*
 * Gathers device and app details, signs each event with an MD5 hash and sends it as a GET request
 * to a regional tracking endpoint, all through one shared instance. initTracker must run first: it
 * creates _inst, fills device fields through initApp and picks default endpoints with
 * changeLocalURL. The static setters then adjust _inst, and logCustom builds a query string in
 * sendLogCustom, which sendLogDebug hands to a background thread running the TrackerServices task;
 * its result ends in onResponseService.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class GSNTrackerServices extends GSNTracker {
    /**
     * Endpoint prefixes ending in a question mark, so query parameters are appended directly after
     * them; changeLocalURL sets them per region.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String partnerId;
    protected String appOS;
    protected String appName;
    protected String appVersion;

    /**
     * Per-event state: sendLogCustom overwrites actionTime and actionType before signing, and
     * signature holds the hash from the most recent signing call.
     */
    protected String uniqueId;
    protected String actionTime;
    protected String sessionStartTime;
    protected String actionType;
    protected String deviceInfo;
    protected String signature;

    /**
     * Set by initApp and nulled by clear; initApp uses it for system services, settings and the
     * package name.
     */
    protected Context _context;

    /**
     * Used by sendLogCustom; clear leaves it untouched, so only changeLocalURL assigns it.
     */
    protected String urlDirect;

    /**
     * Filled by initApp through formatString, so these values are already filtered and URL-encoded
     * when appended to query strings.
     */
    protected String packageName;
    protected String deviceIP;
    protected String networkOperator;
    protected String networkName;
    protected String AAIDorIDFV;
    protected String deviceModel;
    protected String osVersion;

    /**
     * Creates the shared instance, reads device data, then selects the LOCAL_VIETNAM endpoints. If
     * initApp throws, the catch logs it; _inst is already assigned by then, but changeLocalURL
     * does not run.
     */
    public static void initTracker(Context context) {
        try {
            Log.i(SDK_VERSION, SDK_VERSION);
            _inst = new GSNTrackerServices();
            _inst.initApp(context);
            changeLocalURL(LOCAL_VIETNAM);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "initTrackerServices error " + e.getMessage());
        }
    }

    public static void changeLocalURL(int mode) {
        try {
            // _testSDK ends false only for LOCAL_TEST and true for every other mode; an unmatched
            // mode still sets it to true but leaves all three URLs as they were.
            _inst._testSDK = true;
            if (mode == LOCAL_TEST) {
                _inst._testSDK = false;
            }
            switch (mode) {
                case LOCAL_VIETNAM:
                    _inst.urlRequest = "https://tracking.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://tracking.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://tracking.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_TEST:
                    _inst.urlRequest = URL_TEST;
                    _inst.urlLog = URL_DEBUG_TEST;
                    _inst.urlDirect = URL_DIRECT_TEST;
                    break;
                case LOCAL_SEA:
                    _inst.urlRequest = "https://tracking-sea.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://tracking-sea.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://tracking-sea.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_INDIA:
                    _inst.urlRequest = "https://tracking-in.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://tracking-in.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://tracking-in.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_BRAZIL:
                    _inst.urlRequest = "https://tracking-br.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://tracking-br.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://tracking-br.example/TrackClickInstall/log_directstep.php?";
                    break;
            }
            Log.i(SDK_VERSION, "changeLocalURL " + mode + " : " + _inst.urlRequest);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "changeLocalURL Error");
        }
    }

    /**
     * Changing partnerId alters both the partnerid parameter and the signature of later events.
     */
    public static void setPartnerID(String _partnerId) {
        try {
            _inst.partnerId = _partnerId;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }

    /**
     * appOS is set only here, so it stays empty from clear until setAppInfo runs; appName and
     * appVersion are stored as given, without formatString, and enter the query string and
     * signature that way.
     */
    public static void setAppInfo(String _appName, String _appVersion) {
        try {
            _inst.appName = _appName;
            _inst.appVersion = _appVersion;
            _inst.appOS = APP_OS;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }

    public static void logCustom(String logName, String extraData) {
        try {
            _inst.sendLogCustom(logName, extraData);
        } catch (Exception ex) {
            Log.e(SDK_VERSION, "logCustom " + ex.getMessage());
        }
    }

    /**
     * The constructor applies clear's defaults; initApp must still run to give the instance a
     * context and device fields.
     */
    public GSNTrackerServices() {
        clear();
    }

    /**
     * The single instance every static method uses; it is null until initTracker, so static calls
     * before then throw inside their try blocks and are only logged.
     */
    private static GSNTrackerServices _inst;

    /**
     * Resets to defaults: partnerId becomes DEFAULT_PARTNER and most string fields become empty,
     * while urlDirect, sessionStartTime and the formatted device fields from initApp keep their
     * values.
     */
    @Override
    protected void clear() {
        this._context = null;
        this.urlRequest = "https://tracking.example/TrackClickInstall/log_directclient.php?";
        this.urlLog = "https://tracking.example/TrackClickInstall/log_direct_debug.php?";
        this.partnerId = DEFAULT_PARTNER;
        this.appName = "";
        this.appOS = "";
        this.appVersion = "";
        this.uniqueId = "";
        this.actionTime = "";
        this.actionType = "";
        this.deviceInfo = "";
        this.signature = "";
    }

    protected void initApp(Context context) {
        this._context = context;
        // Fixed once per initApp call and sent with every custom log as SessionStartTime.
        this.sessionStartTime = String.valueOf(System.currentTimeMillis());
        String uniqueId = "uniqueId_error"; //Android Unique ID

        // If the settings lookup throws, the uniqueId_error placeholder is kept; a null result
        // turns into an empty string later in formatString.
        try {
            uniqueId = Settings.Secure.getString(this._context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }

        String deviceModel = "model_error";
        try {
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception ex) {
        }

        //Thong tin network
        String macAddress = "";
        String osVersion;
        String localIPAddress;
        try {
            int ipAddress = ((WifiManager) this._context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            // WifiManager reports the IPv4 address with the first octet in the low byte, so bytes
            // are read from low to high: 0x0100A8C0 gives 192.168.0.1. Masking with 0xFF keeps the
            // sign-extending shift of a negative int from producing negative octets.
            localIPAddress = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF);
        } catch (Exception ex) {
            Log.e("GSNTracker", "Network Error " + ex.getMessage());
            localIPAddress = "ip_error";
        }

        //Thong tin Version
        osVersion = Build.VERSION.RELEASE;

        String jInfo = "";

        //Thong tin MNC
        TelephonyManager telephonyManager = (TelephonyManager) this._context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike the lookups above, the telephony calls have no fallback, so an exception here
        // leaves initApp and is logged by initTracker's catch.
        String networkOperator = telephonyManager.getNetworkOperator();
        String networkOperatorName = telephonyManager.getNetworkOperatorName();

        // A JSON-like object built by concatenation; MAC is always empty here, and the whole text
        // is filtered and URL-encoded into deviceInfo below.
        jInfo += "{";
        jInfo += "\"IP\":\"" + localIPAddress + "\",";
        jInfo += "\"DeviceModel\":\"" + deviceModel + "\",";
        jInfo += "\"DeviceID\":\"" + uniqueId + "\",";
        jInfo += "\"MAC\":\"" + macAddress + "\",";
        jInfo += "\"OSVersion\":\"" + osVersion + "\"";
        jInfo += "}";
        this.networkOperator = formatString(networkOperator);
        this.networkName = formatString(networkOperatorName);

        this.osVersion = formatString(osVersion);
        this.deviceModel = formatString(deviceModel);

        this.uniqueId = formatString(uniqueId);
        this.packageName = formatString(this._context.getPackageName());
        this.deviceIP = formatString(localIPAddress);
        this.deviceInfo = formatString(jInfo);
    }

    @Override
    protected void initSignature() {
        // Hashes partnerId, appName, uniqueId, the shortened action time and actionType joined
        // without separators; actionTime and actionType are read from fields, so they must be set
        // before the call.
        String actionTimeSuffix = generateActionTime();
        String strGen = this.partnerId + this.appName + this.uniqueId + actionTimeSuffix + this.actionType;
        try {
            // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters:
            // 0xFF & -1 turns the byte into 255, written ff, and padding turns 0x0A's a into 0a.
            // getBytes uses the platform default charset, UTF-8 on Android.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(strGen.getBytes());
            StringBuilder hexStringBuilder = new StringBuilder();
            byte[] buffer = digest.digest();
            for (byte aBuffer : buffer) {
                String output = Integer.toHexString(0xFF & aBuffer);
                while (output.length() < 2) {
                    output = "0" + output;
                }
                hexStringBuilder.append(output);
            }
            this.signature = hexStringBuilder.toString();

        } catch (Exception ex) {
            // On failure the fixed text md5_error_encrypt is sent as the signature rather than
            // dropping the event.
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    @Override
    protected String generateSignature(String partner, String gameId) {
        String actionTimeSuffix = generateActionTime();
        String strGen = partner + gameId + this.uniqueId + actionTimeSuffix + this.actionType;
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(strGen.getBytes());
            StringBuilder hexStringBuilder = new StringBuilder();
            byte[] buffer = digest.digest();
            for (byte aBuffer : buffer) {
                String output = Integer.toHexString(0xFF & aBuffer);
                while (output.length() < 2) {
                    output = "0" + output;
                }
                hexStringBuilder.append(output);
            }
            result = hexStringBuilder.toString();

        } catch (Exception ex) {
            result = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        return result;
    }

    @Override
    protected void initSignatureLog() {
        String actionTimeSuffix = generateActionTime();
        // Unlike initSignature, partnerId is left out of the hashed text.
        String strGen = this.appName + this.uniqueId + actionTimeSuffix + this.actionType;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(strGen.getBytes());
            StringBuilder hexStringBuilder = new StringBuilder();
            byte[] buffer = digest.digest();
            for (byte aBuffer : buffer) {
                String output = Integer.toHexString(0xFF & aBuffer);
                while (output.length() < 2) {
                    output = "0" + output;
                }
                hexStringBuilder.append(output);
            }
            this.signature = hexStringBuilder.toString();

        } catch (Exception ex) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    @Override
    protected void initSignatureDirect() {
        // Hashes the same fields in the same order as initSignature; sendLogCustom uses it for
        // requests to urlDirect.
        String actionTimeSuffix = generateActionTime();
        String strGen = this.partnerId + this.appName + this.uniqueId + actionTimeSuffix + this.actionType;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(strGen.getBytes());
            StringBuilder hexStringBuilder = new StringBuilder();
            byte[] buffer = digest.digest();
            for (byte aBuffer : buffer) {
                String output = Integer.toHexString(0xFF & aBuffer);
                while (output.length() < 2) {
                    output = "0" + output;
                }
                hexStringBuilder.append(output);
            }
            this.signature = hexStringBuilder.toString();

        } catch (Exception ex) {
            this.signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    @Override
    protected void sendLogCustom(String logName, String extraData) {
        try {
            // actionTime and actionType are set before initSignatureDirect because the signature
            // covers them; sig is appended last, after the fields it signs.
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_CUSTOM;
            initSignatureDirect();
            String strURL = this.urlDirect + "partnerid=" + this.partnerId;
            strURL += "&appname=" + this.appName;
            strURL += "&appOS=" + this.appOS;
            strURL += "&appVersion=" + this.appVersion;
            strURL += "&uniqueid=" + this.uniqueId;
            strURL += "&actiontype=" + this.actionType;
            strURL += "&actiontime=" + this.actionTime;
            strURL += "&SDKVersion=" + SDK_VERSION_SHORT;
            strURL += "&IP=" + this.deviceIP;
            strURL += "&OSVersion=" + this.osVersion;
            strURL += "&DeviceModel=" + this.deviceModel;
            strURL += "&NetworkOperator=" + this.networkOperator;
            strURL += "&NetworkName=" + this.networkName;
            strURL += "&AAIDorIDFV=" + this.AAIDorIDFV;
            strURL += "&PackageName=" + this.packageName;

            strURL += "&SessionStartTime=" + this.sessionStartTime;
            // Only logName and extraData are encoded here; the device fields were encoded in
            // initApp, while partnerId, appName and appVersion go in as stored.
            strURL += "&LogName=" + formatString(logName);
            strURL += "&ExtraData=" + formatString(extraData);
            strURL += "&sig=" + this.signature;
            // sendLogDebug performs the actual request for this event.
            this.sendLogDebug(this.actionType, strURL);
        } catch (Exception ex) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + ex.getMessage());
        }
    }

    @Override
    protected void sendLogDebug(final String actionType, final String url) {
        try {
            // A new thread calls execute on a TrackerServices task, passing the URL as values[0]
            // and the action type as values[1]; exceptions on either thread are only logged.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        new TrackerServices().execute(url, actionType);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + ex.getMessage());
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLogDebug Exception " + ex.getMessage());
        }
    }

    @Override
    protected String generateActionTime() {
        // Keeps only the last LENGHT_SIGNATURE_SPLIT characters of actionTime for signing, so a
        // 13-digit millisecond time longer than that limit loses its leading digits; a shorter or
        // equal value is used whole, and an empty one gives an empty suffix.
        if (this.actionTime.length() > LENGHT_SIGNATURE_SPLIT) {
            return this.actionTime.substring(this.actionTime.length() - LENGHT_SIGNATURE_SPLIT, this.actionTime.length());
        }
        return this.actionTime;
    }

    protected static String filterString(String source) {
        if (source == null) {
            return source;
        }
        String output = source;
        try {
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String filter = FILTER_STRING[i];
                // replace already substitutes every occurrence; the loop repeats it until the
                // filter text no longer appears, catching occurrences that a replacement itself
                // creates.
                while (output.indexOf(filter) > -1) {
                    output = output.replace(filter, FILTER_REPLACE);
                }
            }
        } catch (Exception ex) {
            // On error the unfiltered source is returned.
            output = source;
            Log.i(SDK_VERSION, "FilterString error !");
        }
        return output;
    }

    /**
     * null becomes empty, then filterString runs and URLEncoder encodes as UTF-8, turning a
     * remaining space into + and a double quote into %22; a failed step prefixes filter_ or
     * exception_ instead of throwing.
     */
    protected static String formatString(String source) {
        if (source == null) {
            source = "";
        }
        String output;
        try {
            output = filterString(source);
        } catch (Exception ex) {
            output = "filter_" + source;
        }
        try {
            output = URLEncoder.encode(output, "utf-8");
        } catch (Exception ex) {
            output = "exception_" + output;
        }
        return output;
    }

    /**
     * Runs one GET request per task; the action type is kept in a field during doInBackground so
     * onPostExecute can report it.
     */
    private class TrackerServices extends AsyncTask<String, Void, String> {

        private String actionType = "";

        @Override
        protected String doInBackground(String... values) {
            String requestURL = "";
            try {
                // If values has no first element, requestURL stays empty and new URL fails below;
                // if it has no second, the action type becomes empty.
                requestURL = values[0];
            } catch (Exception ex) {

            }
            try {
                this.actionType = values[1];
            } catch (Exception ex) {
                this.actionType = "";
            }
            Log.i(SDK_VERSION, "TrackerService URL : " + requestURL);
            String result = "";
            URL url;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(requestURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader bufReader = new BufferedReader(streamReader);
                StringBuilder builderResponse = new StringBuilder();
                String line;
                // Lines are joined without separators, so a body of ok and 1 on two lines becomes
                // ok1.
                while ((line = bufReader.readLine()) != null) {
                    builderResponse.append(line);
                }
                bufReader.close();
                streamReader.close();
                result = builderResponse.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Reports through the shared _inst rather than through the enclosing instance of this
            // task.
            GSNTrackerServices._inst.onResponseService(actionType, result);
        }
    }

    @Override
    protected void onResponseService(String actionType, String response) {
        Log.i(SDK_VERSION, "onResponseService with action " + actionType + " : " + response);
    }
}
