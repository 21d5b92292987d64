/*
 * Static helpers for the socket verification flow: building the JSON event string for a socket
 * event, reading the status out of a JSON response, decoding Base64 text and stopping timers.
 * buildEventJson depends on currentTimestamp and getVersionName, and each of the three turns its
 * own failures into a fallback value instead of throwing.
 */
package com.payu.socketverification.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayUUtils {

    /**
     * Uses the default time zone and locale of the device; any exception yields an empty string,
     * so "ts" is then blank.
     */
    private static String currentTimestamp() {
        try {
            Date date = new Date(System.currentTimeMillis());
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns wrapped content for a socket event
     *
     * @param context  application context
     * @param eventKey event key value
     * @return event wrapper
     */
    public static String buildEventJson(Context context, String eventKey, String eventValue, String merchantKey, String txnId) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("txnid", txnId);
            obj.put("merchant_key", merchantKey);
            obj.put("page_type", "");
            obj.put("event_key", eventKey);
            // The value is URL-encoded as UTF-8, so "a b&c" is sent as "a+b%26c"; a null
            // eventValue throws here and the method falls through to "{}".
            obj.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));
            obj.put("bank", "");
            obj.put("package_name", context.getPackageName());
            obj.put("ts", currentTimestamp());
            obj.put("version_code", getVersionName(context));
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the object failed, so callers always get parseable JSON.
        return "{}";
    }

    public static void cancelTimer(Timer timer) {
        // cancel stops further runs and purge drops cancelled tasks from the queue; a null timer
        // is accepted so callers need not check first.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Android Base64 throws IllegalArgumentException on malformed input; the bytes are turned into
     * text with the platform default charset.
     */
    public static String decodeBase64(String base64Encoded) throws IOException {
        return new String(Base64.decode(base64Encoded, Base64.DEFAULT));
    }

    /**
     * {"result":{"status":"success"}} gives "success"; a missing "result" or "status", a
     * non-object "result" or unparseable text all give "failure".
     */
    public static String parseStatus(String nativeResponse) {
        try {
            JSONObject obj = new JSONObject(nativeResponse);
            if (obj.has("result")) {
                JSONObject res = obj.getJSONObject("result");
                if (res.has("status")) {
                    return res.getString("status");
                }
            }
            return "failure";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "failure";
    }

    /**
     * Returns an empty string if the package manager cannot find the app's own package.
     */
    private static String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            DebugLogger.logWithTag("PayU", "Version name " + packageInfo.versionName);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
