/*
 * Keeps the two monitoring flags as strings in the "uploadSettings" preferences and returns the
 * Settings defaults for a key that was never stored; only isMonitoring is written here.
 */
package com.melrolia.UploadAgentService.sharedPref;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.UploadAgentService.util.Settings;

/**
 * The agent's monitoring settings: whether the server monitors this device ("on"/"off") and
 * whether device management asks for monitoring ("on"/"off"/"none").
 */
public class SharedPrefHelper {
    private static final String PREFS_NAME = "uploadSettings";
    private static final String IS_MONITORING = "isMonitoring";
    private static final String IS_DMC_MONITORING = "isDMCMonitoring";

    public String getIsMonitoring(Context context) {
        return getPrefs(context).getString(IS_MONITORING, Settings.IS_MONITORING_DEFAULT);
    }

    public String getIsDMCMonitoring(Context context) {
        return getPrefs(context).getString(IS_DMC_MONITORING, Settings.IS_DMC_MONITORING_DEFAULT);
    }

    public void updateIsMonitoring(Context context, String isMonitoring) {
        // commit writes synchronously, so the value is on disk before this returns.
        getPrefs(context).edit().putString(IS_MONITORING, isMonitoring).commit();
    }

    private SharedPreferences getPrefs(Context context) {
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
        // changed it.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }
}
