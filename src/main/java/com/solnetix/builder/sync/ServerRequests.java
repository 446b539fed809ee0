/*
 * Static pass-throughs to ApiService for loading the config, all settings or one named setting.
 * Each returns the raw response string and lets IOException propagate.
 */
package com.solnetix.builder.sync;

import android.content.Context;

import java.io.IOException;

public class ServerRequests {

    public static String loadConfig(Context context) throws IOException {
        return ApiService.fetchConfig(context);
    }

    public static String loadSettings(Context context) throws IOException {
        return ApiService.fetchSettings(context);
    }

    public static String loadSetting(Context context,String settingName,String defaultValue) throws IOException {
        return ApiService.fetchSetting(context, settingName, defaultValue);
    }

}
