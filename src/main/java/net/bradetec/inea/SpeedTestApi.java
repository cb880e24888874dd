/*
 * Talks to a speed-test backend: it fetches an init document, turns its server list into
 * SpeedTestServer objects, reads single settings from that JSON, and posts measurement results to
 * several gateways. postInit returns the raw body or a marker string ("error" or "lock"). That
 * body is then handed to parseServers, which also caches the list in Preferences, and to the get*
 * readers, each of which parses the JSON again. The post* methods sign their form data with the
 * compute*Hash helpers and check the reply with isStatusOk, isIntegrityOk or hasIntegrityFlag.
 * Every request runs synchronously on its own OkHttpClient, so callers must stay off the Android
 * main thread.
 */
package net.bradetec.inea;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no instance state; the only shared state is the
 * public endpoint fields and the Preferences store written by parseServers.
 */
public class SpeedTestApi {
    /**
     * Non-final public statics, so reassigning an endpoint changes where every later request that
     * reads it is sent.
     */
    public static String apiUrl = "https://www.probe-api.example/api/android";
    /**
     * Read by postMresult as its fixed target; postInit and postResult take their URL as an
     * argument instead.
     */
    public static String mresultApiUrl = "https://www.probe-api.example/api/android";

    /**
     * Target of postClientStats.
     */
    public static String statsGatewayUrl = "https://stats.gateway.example/api/gateway";
    /**
     * Target of postLegacyResult.
     */
    public static String androidGatewayUrl = "https://android.gateway.example/api/gateway";
    /**
     * Target of postMobileData.
     */
    public static String mobileGatewayUrl = "https://www.mobile-stats.example/api/gateway";

    /**
     * Replaces the whole list with one built-in server, so callers end up with exactly one entry;
     * the last argument is true here and false for servers parsed from JSON, which marks the
     * built-in entry. The caller's coordinates are stored in the server unchanged.
     */
    public static void addDefaultServers(ArrayList<SpeedTestServer> serverList, double longitude, double latitude) {
        serverList.clear();
        serverList.add(new SpeedTestServer(
                70, //id
                new ServerEndpoint("speedtest.isp.example", 8080),
                "http://speedtest.isp.example/probe.php",
                "Example ISP S.A.",
                "Poznań",
                167831263, //longitude
                524074850, //latitude
                longitude, //user longitude
                latitude, //user latitude
                0, //assign
                true)
        );
    }

    /**
     * Rebuilds serverList from the init JSON and returns true only when the received server array
     * differed from the cached copy and both Preferences writes succeeded. Malformed JSON, a
     * missing "servers" key or any exception during parsing leaves the list holding just the
     * built-in default server.
     */
    public static boolean parseServers(Context context, String encodedString, ArrayList<SpeedTestServer> serverList, double longitude, double latitude) {
        boolean dbupdate = false;
        try {
            // Throws on text that is not a JSON object, e.g. the "error" or "lock" markers from
            // postInit, which sends control to the catch block and the default server.
            JSONObject json = new JSONObject(encodedString);

            // 181 / 91 mark an unknown position
            if(longitude==181.0 && !json.isNull("lon")) {
                // The server's guess only fills in when the caller passed the unknown marker; a
                // real caller fix is never overwritten.
                longitude = json.optDouble("lon", 181.0);
            }
            if(latitude==91.0 && !json.isNull("lat")) {
                latitude = json.optDouble("lat", 91.0);
            }

            // When "servers" is absent or null the old list is replaced by the default rather than
            // kept.
            if(!json.isNull("servers")) {
                serverList.clear();

                // optJSONArray yields null when "servers" is not an array; the toString call below
                // then throws, and the catch block installs the default server.
                JSONArray jsonarray = json.optJSONArray("servers");

                if(!TextUtils.isEmpty(jsonarray.toString())) {
                    // Comparing with the cached string skips the Preferences writes when nothing
                    // changed, which keeps dbupdate false for an identical list.
                    if(!jsonarray.toString().equals(Preferences.getServersData(context))) {
                        // Short-circuit: if storing the server array fails, the init document is
                        // not stored and dbupdate is false.
                        dbupdate = Preferences.setServersData(context, jsonarray.toString()) && Preferences.setInitData(context, encodedString);
                    }
                }

                for (int objectIndex = 0; objectIndex < jsonarray.length(); objectIndex++) {
                    // Null entries are skipped; an entry that is not an object gives a null obj,
                    // the next call throws, and the whole list falls back to the default.
                    if(!jsonarray.isNull(objectIndex)) {
                        JSONObject obj = jsonarray.optJSONObject(objectIndex);
                        // Missing fields take defaults: id -1, port 8080, empty strings, and the
                        // 181/91 unknown-position marker for the server coordinates.
                        serverList.add(new SpeedTestServer(
                                obj.optInt("id", -1),
                                new ServerEndpoint(
                                        obj.optString("host", ""),
                                        obj.optInt("port", 8080)
                                ),
                                obj.optString("legacyurl", ""),
                                obj.optString("name", ""),
                                obj.optString("city", ""),
                                obj.optInt("longitude", 181),
                                obj.optInt("latitude", 91),
                                longitude,
                                latitude,
                                obj.optInt("assign", 0),
                                false)
                        );
                    }
                }
            } else {
                addDefaultServers(serverList, longitude, latitude);
            }

            return dbupdate;
        } catch (Exception e) {
            // Clears any servers added before the failure. dbupdate can still be true here if the
            // Preferences writes finished before an entry failed, so the return value reports the
            // cache update even though the list is the default.
            addDefaultServers(serverList, longitude, latitude);
            e.printStackTrace();
        }
        return dbupdate;
    }

    /**
     * Returns the response body when the server answered 200 with a non-empty body whose "status"
     * is exactly "OK"; "lock" for a 200 reply with any other status or unparseable JSON; and
     * "error" for other HTTP codes, an empty body or an I/O failure.
     */
    public static String postInit(String url, String ccode, String version, String pkg, String session) {
        String encodedString = "error";

        // A fresh client per call with 3-second limits; a pool allowing zero idle connections
        // means the socket is not kept for reuse after the call.
        OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
            .build();
        // The app field is the integer app id converted to its decimal string.
        FormBody.Builder builder = new FormBody.Builder()
                .add("action", "init")
                .add("ccode", ccode)
                .add("version", version)
                .add("pkg", pkg)
                .add("session", session)
                .add("app", Integer.valueOf(BradeTecApp.appId).toString());
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        Response response = null;
        try {
            // Blocks the calling thread until the reply arrives or a timeout raises IOException.
            response = httpClient.newCall(request).execute();
            try {
                encodedString = response.body().string();
                // The body is read before the status check, so it is always consumed and then
                // replaced by a marker when the call did not succeed.
                if(response.code()==200 && !TextUtils.isEmpty(encodedString)) {
                    if(SpeedTestApi.isStatusOk(encodedString)) {
                        return encodedString;
                    } else {
                        // "lock" tells callers the server answered but refused, which differs from
                        // "error" for transport or HTTP problems.
                        encodedString = "lock";
                    }
                } else {
                    encodedString = "error";
                }
            } finally {
                // Closing in finally releases the connection on every path, including the early
                // return of the body.
                response.body().close();
            }
        } catch (IOException e) {
            encodedString = "error";
        }
        return encodedString;
    }

    /**
     * Success needs HTTP 200 plus the "integrity: 1" substring, and anything else returns "error".
     */
    public static String postResult(String url, String session, String latency, String jitter, String download, String upload, String app, String server, String isp, String org, double longitude, double latitude, double accuracy, int coordinates_mode, String misc, String custom, String proxy) {
        // Stays "error" unless the reply passes the check below.
        String encodedString = "error";

        // Same short-lived client and 3-second limits as postInit.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();
        FormBody.Builder builder = new FormBody.Builder()
                .add("action", "result")
                .add("session", session)
                .add("latency", latency)
                .add("jitter", jitter)
                .add("download", download)
                .add("upload", upload)
                .add("app", app)
                .add("server", server)
                .add("isp", isp)
                .add("org", org)
                .add("longitude", Double.toString(longitude))
                .add("latitude", Double.toString(latitude))
                .add("accuracy", Double.toString(accuracy))
                .add("coordinates_mode", Integer.toString(coordinates_mode))
                .add("misc", misc)
                .add("custom", custom)
                .add("hash", computeResultHash(session, latency, jitter, download, upload, app, server, isp, org, longitude, latitude, accuracy, coordinates_mode, misc, custom, proxy));
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        Response response = null;
        try {
            // Synchronous, so this blocks until the reply or a timeout.
            response = httpClient.newCall(request).execute();
            try {
                encodedString = response.body().string();
                if(response.code()==200 && !TextUtils.isEmpty(encodedString)) {
                    if(SpeedTestApi.hasIntegrityFlag(encodedString)) {
                        return encodedString;
                    } else {
                        encodedString = "error";
                    }
                } else {
                    encodedString = "error";
                }
            } finally {
                // Runs even after the early return, so the connection is always released.
                response.body().close();
            }
        } catch (IOException e) {
            encodedString = "error";
        }
        return encodedString;
    }

    /**
     * Returns "-" when the body is not JSON or has no non-null "ip"; the same parse-and-default
     * pattern is used by every getter below.
     */
    public static String getIp(String encodedString) {
        String ip = "-";
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("ip")) {
                ip = json.optString("ip", "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Empty string means no post URL was supplied or the body was not JSON.
     */
    public static String getPostUrl(String encodedString) {
        String posturl = "";
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("posturl")) {
                posturl = json.optString("posturl", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return posturl;
    }

    /**
     * Empty string when "logourl" is absent, null or the body is unparseable.
     */
    public static String getLogoUrl(String encodedString) {
        String logourl = "";
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("logourl")) {
                logourl = json.optString("logourl", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logourl;
    }

    /**
     * Empty string when "key" is absent, null or the body is unparseable.
     */
    public static String getKey(String encodedString) {
        String key = "";
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("key")) {
                key = json.optString("key", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * 0 when the key is missing; optInt also gives 0 for a non-numeric value such as "abc".
     */
    public static int getPolicyWindow(String encodedString) {
        int policywindow = 0;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("policywindow")) {
                policywindow = json.optInt("policywindow");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policywindow;
    }

    /**
     * Empty string when "policyurl" is absent, null or the body is unparseable.
     */
    public static String getPolicyUrl(String encodedString) {
        String policyurl = "";
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("policyurl")) {
                policyurl = json.optString("policyurl", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policyurl;
    }

    /**
     * The default 1 applies only when "port" is absent, null or the body is not JSON; a present
     * but non-numeric value such as "abc" yields 0 from optInt, not 1.
     */
    public static int getPort(String encodedString) {
        int port = 1;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("port")) {
                port = json.optInt("port");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return port;
    }

    /**
     * Same defaulting as getPort: 1 when missing, 0 for a non-numeric value.
     */
    public static int getSort(String encodedString) {
        int sort = 1;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("sort")) {
                sort = json.optInt("sort");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sort;
    }

    /**
     * 0 both when "proxy" is missing and when it is not a number.
     */
    public static int getProxy(String encodedString) {
        int proxy = 0;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("proxy")) {
                proxy = json.optInt("proxy");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return proxy;
    }

    /**
     * "-" when "isp" is absent, null or the body is unparseable.
     */
    public static String getIsp(String encodedString) {
        String isp = "-";
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("isp")) {
                isp = json.optString("isp", "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isp;
    }

    /**
     * "-" when "org" is absent, null or the body is unparseable.
     */
    public static String getOrg(String encodedString) {
        String org = "-";
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("org")) {
                org = json.optString("org", "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return org;
    }

    /**
     * Falls back to 1 only when the key is missing; a non-numeric value such as "fast" makes
     * optDouble return NaN, so callers can receive NaN.
     */
    public static double getSocketTimeout(String encodedString) {
        double sockettimeout = 1;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(!json.isNull("sockettimeout")) {
                sockettimeout = json.optDouble("sockettimeout");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sockettimeout;
    }

    /**
     * Reads one integer flag from the nested "stats" object; if "stats" is not an object,
     * optJSONObject returns null, the next call throws, and the result stays 0.
     */
    public static int getAppStat(String encodedString) {
        int stat = 0;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(json!=null && !json.isNull("stats")) {
                JSONObject stats = json.optJSONObject("stats");
                if(!stats.isNull("bradetec")) {
                    stat = stats.optInt("bradetec", 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stat;
    }

    /**
     * Sends a result to the fixed mresultApiUrl and returns the body only when its JSON has status
     * "ok" in lower case and integrity equal to 1; any other outcome, including I/O failure,
     * returns "error".
     */
    public static String postMresult(String session, String latency, String jitter, String download, String upload, String server, boolean socket, double longitude, double latitude, double accuracy, int coordinates_mode, String misc, String custom, String proxy) {
        String encodedString = "error";
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();
        // The proxy argument is not sent as a field but is part of the hash, so the server must
        // already know it to verify the hash.
        FormBody.Builder builder = new FormBody.Builder()
                .add("action", "mresult")
                .add("session", session)
                .add("latency", latency)
                .add("jitter", jitter)
                .add("download", download)
                .add("upload", upload)
                .add("server", server)
                .add("socket", socket?"1":"0")
                .add("longitude", Double.toString(longitude))
                .add("latitude", Double.toString(latitude))
                .add("accuracy", Double.toString(accuracy))
                .add("coordinates_mode", Integer.toString(coordinates_mode))
                .add("misc", misc)
                .add("custom", custom)
                .add("hash", computeMresultHash(session, latency, jitter, download, upload, server, socket, longitude, latitude, accuracy, coordinates_mode, misc, custom, proxy));
        // Uses the static endpoint rather than a URL argument, so changing mresultApiUrl redirects
        // every later call.
        Request request = new Request.Builder()
                .url(mresultApiUrl)
                .post(builder.build())
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            try {
                encodedString = response.body().string();
                if(response.code()==200 && !TextUtils.isEmpty(encodedString)) {
                    // Note the lower-case "ok" here, unlike the upper-case "OK" that postInit
                    // requires through isStatusOk.
                    if(SpeedTestApi.isIntegrityOk(encodedString)) {
                        return encodedString;
                    } else {
                        encodedString = "error";
                    }
                } else {
                    encodedString = "error";
                }
            } finally {
                // Runs before either return, so the connection is released on every path.
                response.body().close();
            }
        } catch (IOException e) {
            encodedString = "error";
        }
        return encodedString;
    }

    /**
     * This is the only request with 60 s timeouts. Fields are renamed on the wire: appId as "src",
     * value as "result", connections as "threads" and testParams as "misc". Any non-empty 200 body
     * counts as success without further checks.
     */
    public static String postLegacyResult(String mode, String ccode, double longitude, double latitude, double accuracy, int coordinates_mode, long timestamp, int appId, int value, long data, boolean legacy, int connections, String os_version, int app_version, String testParams, int offline, int bg) {
        String encodedString = "error";
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();
        // Its hash takes the offline value as its last numeric input; bg is added after it and is
        // left out of the hash, so changing bg does not change the hash.
        FormBody.Builder builder = new FormBody.Builder()
                .add("action", "android")
                .add("mode", mode)
                .add("ccode", ccode)
                .add("longitude", Double.toString(longitude))
                .add("latitude", Double.toString(latitude))
                .add("accuracy", Double.toString(accuracy))
                .add("coordinates_mode", Integer.toString(coordinates_mode))
                .add("started", Long.toString(timestamp))
                .add("src", Integer.toString(appId))
                .add("result", Integer.toString(value))
                .add("data", Long.toString(data))
                .add("legacy", legacy?"1":"0")
                .add("threads", Integer.toString(connections))
                .add("os_version", os_version)
                .add("app_version", Integer.toString(app_version))
                .add("misc", testParams)
                .add("offline", Integer.valueOf(offline).toString())
                .add("hash", computeSessionHash(mode, ccode, longitude, latitude, accuracy, coordinates_mode, timestamp, appId, value, data, legacy, connections, os_version, app_version, testParams, offline))
                .add("bg", Integer.toString(bg));
        Request request = new Request.Builder()
                .url(androidGatewayUrl)
                .post(builder.build())
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            try {
                encodedString = response.body().string();
                if(response.code()==200 && !TextUtils.isEmpty(encodedString)) {
                    return encodedString;
                } else {
                    encodedString = "error";
                }
            } finally {
                // Released before the early return takes effect.
                response.body().close();
            }
        } catch (IOException e) {
            encodedString = "error";
        }
        return encodedString;
    }

    /**
     * Sent without a hash.
     */
    public static String postClientStats(double longitude, double latitude, double accuracy, int coordinates_mode, int app, int latency, int download, int upload, String misc, String ccode, boolean socket, int bg) {
        // Returns the body for any non-empty 200 reply, otherwise "error".
        String encodedString = "error";
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();
        // Integers go out as decimal strings and socket as "1" or "0".
        FormBody.Builder builder = new FormBody.Builder()
                .add("action", "android")
                .add("longitude", Double.toString(longitude))
                .add("latitude", Double.toString(latitude))
                .add("accuracy", Double.toString(accuracy))
                .add("coordinates_mode", Integer.toString(coordinates_mode))
                .add("app", Integer.toString(app))
                .add("download", Integer.toString(download))
                .add("upload", Integer.toString(upload))
                .add("latency", Integer.toString(latency))
                .add("misc", misc)
                .add("ccode", ccode)
                .add("socket", socket?"1":"0")
                .add("bg", Integer.toString(bg));
        Request request = new Request.Builder()
                .url(statsGatewayUrl)
                .post(builder.build())
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            try {
                encodedString = response.body().string();
                if(response.code()==200 && !TextUtils.isEmpty(encodedString)) {
                    return encodedString;
                } else {
                    encodedString = "error";
                }
            } finally {
                // Closed on both the success and failure paths.
                response.body().close();
            }
        } catch (IOException e) {
            encodedString = "error";
        }
        return encodedString;
    }

    /**
     * True only for one or more ASCII digits: "42" passes, while "", "-1" and "1.5" fail; a null
     * argument throws inside the try and gives false.
     */
    public static boolean isNumeric(String str) {
        try {
            if (str.matches("[0-9]+")) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Case-sensitive: only "status" equal to "OK" passes; a missing key, non-JSON text or "ok" all
     * give false.
     */
    public static boolean isStatusOk(String encodedString) {
        String status = "-";
        try {
            if (!TextUtils.isEmpty(encodedString)) {
                JSONObject json = new JSONObject(encodedString);
                if (!json.isNull("status")) {
                    status = json.optString("status", "-");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status.equals("OK");
    }

    /**
     * Both conditions must hold: {"status":"ok","integrity":1} passes, while
     * {"status":"OK","integrity":1} or a missing integrity key fail.
     */
    public static boolean isIntegrityOk(String encodedString) {
        String status = "";
        int integrity = 0;
        try {
            if (!TextUtils.isEmpty(encodedString)) {
                JSONObject json = new JSONObject(encodedString);
                if (!json.isNull("status")) {
                    status = json.optString("status");
                }
                if (!json.isNull("integrity")) {
                    integrity = json.optInt("integrity");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status.equals("ok") && integrity == 1;
    }

    /**
     * A literal substring test with no JSON parsing, so spacing matters: text containing
     * "integrity:1" without the space does not match.
     */
    public static boolean hasIntegrityFlag(String encodedString) {
        return !TextUtils.isEmpty(encodedString) && encodedString.contains("integrity: 1");
    }

    /**
     * Concatenates the inputs with no separators after the "mresult" prefix; each string is
     * wrapped in HashUtils.emptyIfNull, socket becomes 1 or 0, and the doubles use Java's string
     * form. For example, longitude 16.9 and latitude 52.4 append "16.952.4". Argument order must
     * match what the receiver expects.
     */
    public static String computeMresultHash(String session, String latency, String jitter, String download, String upload, String server, boolean socket, double longitude, double latitude, double accuracy, int coordinates_mode, String misc, String custom, String proxy) {
        return HashUtils.md5("mresult" + HashUtils.emptyIfNull(session) + HashUtils.emptyIfNull(latency) + HashUtils.emptyIfNull(jitter) + HashUtils.emptyIfNull(download) + HashUtils.emptyIfNull(upload) + HashUtils.emptyIfNull(server) + (socket?1:0) + longitude + latitude + accuracy + coordinates_mode + HashUtils.emptyIfNull(misc) + HashUtils.emptyIfNull(custom) + HashUtils.emptyIfNull(proxy));
    }

    /**
     * Concatenates "result" with the result fields in a fixed order, appending the doubles and the
     * mode as Java prints them (52.0 stays "52.0"), and returns HashUtils.md5 of that string.
     */
    public static String computeResultHash(String session, String latency, String jitter, String download, String upload, String app, String server, String isp, String org, double longitude, double latitude, double accuracy, int coordinates_mode, String misc, String custom, String proxy) {
        // The proxy value is hashed but never sent as a form field, and reordering either call
        // changes the hash.
        return HashUtils.md5("result" + HashUtils.emptyIfNull(session) + HashUtils.emptyIfNull(latency) + HashUtils.emptyIfNull(jitter) + HashUtils.emptyIfNull(download) + HashUtils.emptyIfNull(upload) + HashUtils.emptyIfNull(app) + HashUtils.emptyIfNull(server) + HashUtils.emptyIfNull(isp) + HashUtils.emptyIfNull(org) + longitude + latitude + accuracy + coordinates_mode + HashUtils.emptyIfNull(misc) + HashUtils.emptyIfNull(custom) + HashUtils.emptyIfNull(proxy));
    }

    /**
     * Concatenates with no prefix: each string is wrapped in HashUtils.emptyIfNull, legacy becomes
     * 1 or 0, numbers are appended as printed, and the fixed trailing constant is added last
     * before HashUtils.md5. The first two arguments are Strings, so later numbers are appended as
     * text rather than summed.
     */
    public static String computeSessionHash(String mode, String ccode, double longitude, double latitude, double accuracy, int coordinates_mode, long timestamp, int appId, int value, long datasize, boolean legacy, int connections, String os_version, int app_version, String misc, int bg) {
        return HashUtils.md5(HashUtils.emptyIfNull(mode) + HashUtils.emptyIfNull(ccode) + longitude + latitude + accuracy + coordinates_mode + timestamp + appId + value + datasize + (legacy?1:0) + connections + HashUtils.emptyIfNull(os_version) + app_version + HashUtils.emptyIfNull(misc) + bg + "HASH_SALT_PLACEHOLDER");
    }

    /**
     * Unsigned and sent without a session; unlike the other posts, failure returns an empty
     * string, and a non-empty 200 body is returned as is.
     */
    public static String postMobileData(String latency, String jitter, String download, String upload, String mobile_data) {
        String encodedString = "";
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();
        // Only these six fields are sent; no coordinates or hash accompany the mobile result.
        FormBody.Builder builder = new FormBody.Builder()
                .add("action", "mobile-result")
                .add("latency", latency)
                .add("jitter", jitter)
                .add("download", download)
                .add("upload", upload)
                .add("mobile_data", mobile_data);
        Request request = new Request.Builder()
                .url(mobileGatewayUrl)
                .post(builder.build())
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            try {
                encodedString = response.body().string();
                if(response.code()==200 && !TextUtils.isEmpty(encodedString)) {
                    return encodedString;
                } else {
                    encodedString = "";
                }
            } finally {
                // Closed on every path, including the early return.
                response.body().close();
            }
        } catch (IOException e) {
            encodedString = "";
        }
        return encodedString;
    }

    /**
     * Reads the "stats" entry nested inside the "stats" object, giving 0 when either level is
     * missing or the outer value is not an object.
     */
    public static int getStatsStat(String encodedString) {
        int stat = 0;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(json!=null && !json.isNull("stats")) {
                JSONObject stats = json.optJSONObject("stats");
                if(!stats.isNull("stats")) {
                    stat = stats.optInt("stats", 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stat;
    }

    /**
     * 0 unless "stats" is an object holding a non-null "mobile" value; non-numeric values also
     * give 0.
     */
    public static int getMobileStat(String encodedString) {
        int stat = 0;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(json!=null && !json.isNull("stats")) {
                JSONObject stats = json.optJSONObject("stats");
                if(!stats.isNull("mobile")) {
                    stat = stats.optInt("mobile", 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stat;
    }

    /**
     * Same nested lookup as getAppStat under its own key, defaulting to 0 whenever "stats" or that
     * key is missing or unparseable.
     */
    public static int getPortalStat(String encodedString) {
        int stat = 0;
        try {
            JSONObject json = new JSONObject(encodedString);
            if(json!=null && !json.isNull("stats")) {
                JSONObject stats = json.optJSONObject("stats");
                if(!stats.isNull("speedtestpl")) {
                    stat = stats.optInt("speedtestpl", 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stat;
    }
}
