/*
 * Small helpers: a connectivity check, and lenient readers that turn a fastjson value into a
 * number or a string with a fallback.
 */
package cn.norrovia.idcheck.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;

public class SystemUtil {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static long getLong(JSONObject json, String key, long defValue) {
        Object value = json.get(key);
        // Only Number values count, so a numeric string such as "5" yields defValue, not 5; a
        // double is truncated by longValue.
        return value instanceof Number ? ((Number) value).longValue() : defValue;
    }

    public static int getInt(JSONObject json, String key, int defValue) {
        return optInt(json.get(key), defValue);
    }

    public static String optString(Object value, String defValue) {
        // Only null maps to the default; any other object, number or string, goes through
        // toString.
        return value == null ? defValue : value.toString();
    }

    public static int optInt(Object value, int defValue) {
        return value instanceof Number ? ((Number) value).intValue() : defValue;
    }
}
