/*
 * Fetches an app's "home" pages from ApiService, passing lastUpdate through and returning the raw
 * response.
 */
package com.solnetix.builder.sync;

import android.content.Context;

import java.io.IOException;

public class HomeFetcher {

    public static String fetchHomePages(Context context, String appId, long lastUpdate) throws IOException {
        return ApiService.fetchPagesByType(context, appId, "home", lastUpdate);
    }

}
