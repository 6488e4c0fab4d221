/*
 * Keeps the last rehearsal code and the fetched organization JSON as strings in the app's default
 * shared preferences, and each getter returns an empty string when nothing was saved. The setters
 * use apply(), which updates the in-memory value at once and writes to disk in the background, so
 * a later get sees the new value.
 */
package com.telrafen.telrafen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SharedPrefsHelper {

    private static final String LAST_ACCESS_CODE = "lastAccessCode";
    private static final String ORGANIZATION = "organization";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static String getLastRehearsalCode(Context context) {
        return getPreferences(context).getString(LAST_ACCESS_CODE, "");
    }

    static void setLastRehearsalCode(Context context, String lastRehearsalCode) {
        getPreferences(context).edit().putString(LAST_ACCESS_CODE, lastRehearsalCode).apply();
    }

    static String getOrganization(Context context) {
        return getPreferences(context).getString(ORGANIZATION, "");
    }

    static void setOrganization(Context context, String organization) {
        getPreferences(context).edit().putString(ORGANIZATION, organization).apply();
    }
}
