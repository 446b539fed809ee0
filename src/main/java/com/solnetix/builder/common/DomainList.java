/*
 * Gives the domain list of an app, keeping a cached copy in PageCacheTable and refreshing it from
 * the server on each call. loadDomains reads the cached JSON and its timestamp, sends that
 * timestamp to PageSyncFacade.fetchPageData and, if the reply carries a new list, stores it back
 * under the same key. getDomains turns the resulting JSON array into immutable Domain objects.
 */
package com.solnetix.builder.common;

import android.content.Context;
import android.database.Cursor;

import com.solnetix.builder.storage.PageCacheTable;
import com.solnetix.builder.sync.PageSyncFacade;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainList {

    private static String normalizeRef(String ref) {
        // Domain.ref holds the value produced by StringUtils.hashValue with mode 1, not the ref
        // string the server sent.
        String normRef = StringUtils.hashValue(ref, 1);
        return normRef;
    }

    /**
     * Load domains JSON for app from the cache and update it from the server
     */
    private static JSONArray loadDomains(Context ctx, String appId) throws IOException, JSONException {
        JSONArray domains = null;
        String cacheKey = domainsCacheKey(appId);
        Cursor c = PageCacheTable.queryById(ctx, cacheKey);
        // Stays 0 when nothing is cached, so the server is asked with no previous timestamp.
        long lastUpdate = 0;
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                lastUpdate = c.getLong(c.getColumnIndex("timestamp"));
                domains = new JSONArray(c.getString(c.getColumnIndex("data")));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        String domainsData = PageSyncFacade.fetchPageData(ctx, appId, lastUpdate);
        // The replies "list_empty" and "list_not_altered", or null, leave the cached array as the
        // result. Any other reply must be an object with "timestamp" and "items", which then
        // replaces the cache row.
        if (domainsData != null && !domainsData.equals("list_empty") && !domainsData.equals("list_not_altered")) {
            JSONObject objData = new JSONObject(domainsData);
            lastUpdate = objData.getLong("timestamp");
            domains = objData.getJSONArray("items");
            PageCacheTable.savePage(ctx, cacheKey, lastUpdate, domains.toString(), "");
        }
        return domains;
    }

    private static String domainsCacheKey(String appId) {
        return "domains-" + appId;
    }

    /**
     * Get a list of domains for the app
     */
    public static ArrayList<Domain> getDomains(Context ctx, String appId) throws IOException, JSONException {
        JSONArray domains = loadDomains(ctx, appId);
        ArrayList<Domain> domainList = new ArrayList<>();
        // No cached or fetched array gives an empty list. Each item must have publish_id, type,
        // ref and state, or getString throws a JSONException out of this method.
        if (domains != null) {
            for (int i = 0; i < domains.length(); i++) {
                JSONObject item = domains.getJSONObject(i);
                domainList.add(new Domain(item.getString("publish_id"),
                        item.getString("type"),
                        normalizeRef(item.getString("ref")),
                        item.getString("state"))
                );
            }
        }
        return domainList;
    }

    public static class Domain {

        public final String publishId;
        public final String type;
        public final String ref;
        public final String state;

        Domain(String publishId, String type, String ref, String state) {
            this.publishId = publishId;
            this.type = type;
            this.ref = ref;
            this.state = state;
        }

    }

}
