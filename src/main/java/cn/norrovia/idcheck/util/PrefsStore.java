/*
 * Reads and writes string and boolean values in private SharedPreferences files, choosing the file
 * by name on each call. The single lazily created instance holds no state of its own. Writes use
 * apply, so they return before the value reaches disk, though a read right after sees it. The
 * tests keep an identity in the file identityInfo under the keys name and identityNumber.
 */
package cn.norrovia.idcheck.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file per store name.
 */
public class PrefsStore {
    private static PrefsStore instance;

    public static PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    private SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String name, String key, String defValue) {
        return getPrefs(context, name).getString(key, defValue);
    }

    public void putString(Context context, String name, String key, String value) {
        getPrefs(context, name).edit().putString(key, value).apply();
    }

    public boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return getPrefs(context, name).getBoolean(key, defValue);
    }

    public void putBoolean(Context context, String name, String key, boolean value) {
        getPrefs(context, name).edit().putBoolean(key, value).apply();
    }

    public void remove(Context context, String name, String key) {
        getPrefs(context, name).edit().remove(key).apply();
    }
}
