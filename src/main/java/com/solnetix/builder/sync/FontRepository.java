/*
 * Copies the server's pages for an app into the local PageTable and reports progress as FontEntry
 * values on an RxJava emitter. loadInitialPages stores the full page list, and loadUpdates applies
 * timestamped batches of SAVE, UPDATE_TIMESTAMP and DELETE actions. Both emit stage 0 first, then
 * 1 once the response parses, 2 with percentages while rows are written, and 3 before completing;
 * loadUpdates skips 1 and 2 when the answer is page_not_altered. Row writes go through savePage,
 * updatePageTimestamp and deletePage, which share one rule: a stored row changes only if its
 * timestamp is older than the incoming one and its sync_state is 0, 2, 3 or 4.
 */
package com.solnetix.builder.sync;

import android.content.Context;
import android.database.Cursor;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;
import com.crashlytics.android.Crashlytics;

import io.reactivex.ObservableEmitter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontRepository {

    public static class FontEntry {

        // Sync stage: 0 connecting, 1 fetched, 2 progress, 3 done
        public int type;
        // Percent of progress for the progress stage
        public int progress;

        /**
         * Used for the stages that carry no percent, so progress stays 0.
         */
        FontEntry(int status) {
            this(status, 0);
        }

        FontEntry(int status, int percent) {
            this.type = status;
            this.progress = percent;
        }

    }

    /**
     * When the incoming timestamp is newer, a row in state 2 only takes that timestamp and stays,
     * while rows in states 0, 3 and 4 are deleted. Missing rows, other states and equal or older
     * timestamps leave the table unchanged.
     */
    private static void deletePage(Context context, String pageId, long timestamp) {
        Cursor existsCursor = null;
        try {
            // Check if page is already saved
            existsCursor = PageTable.queryById(context, pageId);
            if (existsCursor.getCount() > 0) {
                existsCursor.moveToFirst();
                long ts = existsCursor.getLong(existsCursor.getColumnIndex("timestamp"));
                // The comparison is strict, so applying the same timestamp a second time changes
                // nothing.
                if (ts < timestamp) {
                    int syncState = existsCursor.getInt(existsCursor.getColumnIndex("sync_state"));
                    // If exists and is valid to modify
                    if (syncState == 0 || syncState == 2 || syncState == 3 || syncState == 4) {
                        if (syncState == 2) {
                            PageTable.updateTimestamp(context, pageId, timestamp);
                        } else {
                            PageTable.deletePage(context, pageId);
                        }
                    }
                }
            }
        } finally {
            if (existsCursor != null) {
                existsCursor.close();
            }
        }
    }

    private static void savePage(Context context, String pageId, long createDate, long timestamp, String type, String parent,
                                 float order, int visibility, String data, String ref, String state) {

        Cursor existsCursor = null;
        try {
            existsCursor = PageTable.queryById(context, pageId);
            if (existsCursor.getCount() > 0) {
                existsCursor.moveToFirst();
                long ts = existsCursor.getLong(existsCursor.getColumnIndex("timestamp"));
                if (ts < timestamp) {
                    int syncState = existsCursor.getInt(existsCursor.getColumnIndex("sync_state"));
                    if (syncState == 0 || syncState == 2 || syncState == 3 || syncState == 4) {
                        // States 2 and 3 keep their local content and take only the server
                        // timestamp; states 0 and 4 are overwritten with the server fields and
                        // keep their own sync_state.
                        if (syncState == 2
                                || syncState == 3) {
                            PageTable.updateTimestamp(context, pageId, timestamp);
                        } else {
                            PageTable.updatePage(context, pageId, timestamp, type, parent, order, visibility, data, ref, state, syncState);
                        }
                    }
                }
            } else {
                // A page not stored yet is inserted with sync_state 0, whatever its timestamp.
                PageTable.insertPage(context, pageId, createDate, timestamp, type, parent, order, visibility, data, ref, state, 0);
            }
        } finally {
            if (existsCursor != null) {
                existsCursor.close();
            }
        }
    }

    /**
     * Applies the same checks as savePage but only moves the timestamp forward; a missing row is
     * not created.
     */
    private static void updatePageTimestamp(Context context, String pageId, long timestamp) {
        Cursor existsCursor = null;
        try {
            existsCursor = PageTable.queryById(context, pageId);
            if (existsCursor.getCount() > 0) {
                existsCursor.moveToFirst();
                long ts = existsCursor.getLong(existsCursor.getColumnIndex("timestamp"));
                if (ts < timestamp) {
                    int syncState = existsCursor.getInt(existsCursor.getColumnIndex("sync_state"));
                    // If exists and is valid to modify
                    if (syncState == 0
                            || syncState == 2
                            || syncState == 3
                            || syncState == 4) {
                        PageTable.updateTimestamp(context, pageId, timestamp);
                    }
                }
            }
        } finally {
            if (existsCursor != null) {
                existsCursor.close();
            }
        }
    }

    /**
     * Checks if the app has been altered or deleted on server and marks a deleted app locally.
     *
     * @return 0 no changes are made<br />
     * 2 app was deleted and current app is cleared<br />
     * 1 app was altered on server
     */
    public static int checkUpdates(Context context, String appId) throws IOException {
        Cursor appPageCursor = PageTable.queryById(context, appId);
        try {
            if (appPageCursor != null && appPageCursor.getCount() > 0) {
                appPageCursor.moveToFirst();
                long timestamp = appPageCursor.getLong(appPageCursor.getColumnIndex("timestamp"));
                int syncState = appPageCursor.getInt(appPageCursor.getColumnIndex("sync_state"));
                // Closed before the network call so the cursor is not held during the request; the
                // finally block closes it only on paths that leave before this line.
                appPageCursor.close();

                // If PageTable.isSyncableType accepts the stored state, 0 is returned without
                // asking the server.
                if (PageTable.isSyncableType(syncState)) {
                    return 0;
                }

                String status = ApiService.checkUpdates(context, appId, timestamp);
                if (status != null) {
                    if (status.equals("app_altered")) {
                        return 1;
                    } else if (status.equals("app_deleted")) {

                        // A deleted app is marked DELETED rather than removed, and the session is
                        // cleared only when a row was updated and the app is the current one; any
                        // other response, or no updated row, ends in 0.
                        long rows = PageTable.updateState(context, appId, "DELETED");
                        if (rows > 0) {
                            AppSession appSession = AppSession.getInstance(context);
                            if (appId.equals(appSession.getAppId())) {
                                appSession.clearSession();
                            }
                            return 2;
                        }
                    }
                }
            }
        } finally {
            if (appPageCursor != null && !appPageCursor.isClosed()) {
                appPageCursor.close();
            }
        }

        return 0;
    }

    /**
     * Fetches the initial pages of an app and saves them, reporting progress to the emitter.
     */
    public static void loadInitialPages(Context context, ObservableEmitter<FontEntry> e, String appId) throws Exception {
        e.onNext(new FontEntry(0));
        String response = ApiService.getInitialLoad(context, appId);
        // An empty response or either error word becomes an Exception carrying the response as its
        // message, before stage 1 is emitted; a body that is not a JSON array throws JSONException
        // on the next line.
        if (StringUtils.isEmpty(response) || response.equals("permission_denied") || response.equals("page_not_found")) {
            throw new Exception(response);
        }

        JSONArray pages = new JSONArray(response);
        e.onNext(new FontEntry(1));
        savePagesFromJson(context, pages, e);
        e.onNext(new FontEntry(3));
        e.onComplete();
    }

    /**
     * Walks the array from the last entry to the first, and percent counts the entries handled so
     * far, so 4 entries report 25, 50, 75 and 100. An entry with a missing or mistyped field is
     * logged and skipped without a progress update, so the next percent jumps.
     */
    private static void savePagesFromJson(Context context, JSONArray pages, ObservableEmitter<FontEntry> e) {
        int count = pages.length();
        for (int i = count - 1; i >= 0; i--) {
            try {
                JSONObject pageJson = pages.getJSONObject(i);
                savePage(context,
                        pageJson.getString("page_id"),
                        pageJson.getLong("create_date"),
                        pageJson.getLong("timestamp"),
                        pageJson.getString("type"),
                        pageJson.getString("parent"),
                        Float.parseFloat(pageJson.getString("order")),
                        pageJson.getInt("visibility"),
                        pageJson.getString("data"),
                        pageJson.getString("ref"),
                        pageJson.getString("state"));
                int percent = (count-i) * 100 / count;
                e.onNext(new FontEntry(2, percent));
            } catch (JSONException exc) {
                exc.printStackTrace();
                Crashlytics.logException(exc);
            }
        }
    }

    /**
     * Walks a batch's actions from last to first and stamps every one with the batch timestamp. A
     * missing action field means SAVE, an unknown action name matches no case and does nothing,
     * and a malformed action is logged and skipped.
     */
    private static void applyActions(Context context, JSONArray actions, long timestamp, ObservableEmitter<FontEntry> e) {
        int totalSize = actions.length();
        for (int i = totalSize - 1; i >= 0; i--) {
            try {
                JSONObject actionObj = actions.getJSONObject(i);
                String action = actionObj.optString("action", "SAVE");
                switch (action) {
                    case "SAVE":
                        savePage(context,
                                actionObj.getString("page_id"),
                                actionObj.getLong("create_date"),
                                timestamp,
                                actionObj.getString("type"),
                                actionObj.getString("parent"),
                                Float.parseFloat(actionObj.getString("order")),
                                actionObj.getInt("visibility"),
                                actionObj.getString("data"),
                                actionObj.getString("ref"),
                                actionObj.getString("state"));
                        break;
                    case "UPDATE_TIMESTAMP":
                        updatePageTimestamp(context,
                                actionObj.getString("page_id"),
                                timestamp);
                        break;
                    case "DELETE":
                        deletePage(context,
                                actionObj.getString("page_id"),
                                timestamp);
                        break;
                }
            } catch (JSONException exc) {
                // skip the invalid action
                Crashlytics.logException(exc);
            }
        }
    }

    /**
     * Applies batches in array order and reports progress once per batch, so 3 batches give 33, 66
     * and 100, and an empty array reports nothing. A batch lacking timestamp or actions throws out
     * of the method, so later batches are not applied while earlier ones stay written.
     */
    private static void applyActionBatches(Context context, ObservableEmitter<FontEntry> e, JSONArray actionBatches) throws JSONException {
        int totalSize = actionBatches.length();
        for (int i = 0; i < totalSize; i++) {
            JSONObject actionBatch = actionBatches.getJSONObject(i);
            long timestamp = actionBatch.getLong("timestamp");
            applyActions(context, actionBatch.getJSONArray("actions"), timestamp, e);
            e.onNext(new FontEntry(2,  (((i + 1) * 100) / totalSize)));
        }
    }

    public static void loadUpdates(Context context, ObservableEmitter<FontEntry> e, String appId) throws Exception {
        e.onNext(new FontEntry(0));
        // The timestamp sent to get_updates comes from PageHelper.getTimestamp for this app.
        String updatesJson = ApiService.getUpdates(context, appId, PageHelper.getTimestamp(context, appId));
        if (StringUtils.isEmpty(updatesJson) || updatesJson.equals("permission_denied")
                || updatesJson.equals("page_not_found")) {
            throw new Exception(updatesJson);
        }

        // page_not_altered leaves nothing to apply, so stages 1 and 2 are skipped, but stage 3 and
        // completion still follow.
        if( !updatesJson.equals("page_not_altered") ) {
            JSONArray actionBatches = new JSONArray(updatesJson);
            e.onNext(new FontEntry(1));
            applyActionBatches(context, e, actionBatches);
        }

        e.onNext(new FontEntry(3));
        e.onComplete();
    }

}
