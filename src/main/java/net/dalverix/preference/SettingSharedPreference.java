/*
 * Stores and reads string and boolean settings through one lazily created instance that holds a
 * single SharedPreferences handle. Each method opens the file from its Context argument only while
 * that handle is still null, so later calls reuse the first handle whatever Context they pass.
 * Saves use commit, which writes synchronously, so the value is stored when saveData returns.
 */
package net.dalverix.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single access point to the "dalverix_setting" preferences file, which is opened on first use.
 */
public class SettingSharedPreference {
    private SharedPreferences sp;
    private static SettingSharedPreference instance;

    private SettingSharedPreference() {

    }

    public static SettingSharedPreference getSharedPreferenceUtils() {

        // The first caller creates the instance, and every later caller gets that same object
        // back.
        if (instance == null) {
            instance = new SettingSharedPreference();
        }
        return instance;
    }

    public void saveData(Context context, String key, String value) {
        if (sp == null) {
            sp = context.getSharedPreferences("dalverix_setting",
                    Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveData(Context context, String key, boolean value) {
        if (sp == null) {
            sp = context.getSharedPreferences("dalverix_setting",
                    Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getData(Context context, String key, String defValue) {

        if (sp == null) {
            sp = context.getSharedPreferences("dalverix_setting",
                    Context.MODE_PRIVATE);
        }
        // getString returns defValue when the key is absent, and throws ClassCastException if the
        // key holds a boolean saved by the other overload.
        return sp.getString(key, defValue);
    }

    public boolean getData(Context context, String key, boolean defValue) {

        if (sp == null) {
            sp = context.getSharedPreferences("dalverix_setting",
                    Context.MODE_PRIVATE);
        }
        return sp.getBoolean(key, defValue);
    }
}
