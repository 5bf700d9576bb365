/*
 * Reads and writes int preferences in the app's default shared preferences. Each name is stored
 * under the key "pref" plus the name, so "Launches" is kept as "prefLaunches". The application
 * context is always used.
 */
package com.ixvofen.ratebolt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PrefsHelper {
    public static int getPrefInt(String name, Context c) {
        // A missing key reads as 0.
        return getPrefInt(name, c, 0);
    }

    public static int getPrefInt(String name, Context c, int fallback) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        return pref.getInt("pref" + name, fallback);
    }


    public static void setPrefInt(int value, String name, Context c) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("pref" + name, value);
        // commit writes synchronously, so a value set here is on disk before the next read.
        editor.commit();
    }
}
