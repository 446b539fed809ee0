/*
 * Forwards form submissions to ApiService and copies an app's fetched entries into FormPostTable,
 * moving a cached per-app timestamp forward.
 */
package com.solnetix.builder.sync;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.storage.FormPostTable;

public class PageSyncer {
    public static String submitForm(Context context, String formId, String values) throws IOException {
        return ApiService.postForm(context, formId, values);
    }

    /**
     * Returns how many inserts did not report -1. A null or "permission_denied" reply returns 0.
     * On a mid-array JSON error, rows already inserted stay stored and are counted, but the
     * timestamp is not saved.
     */
    public static int syncPages(Context context, String appId, long lastTimestamp)
    {
        int count = 0;
        long newLastTimestamp = 0;
        try
        {
            String jsonRespone = ApiService.fetchPagesSince(context, appId, lastTimestamp);
            if(jsonRespone == null || jsonRespone.equals("permission_denied"))
                return count;

            JSONArray jArr = new JSONArray(jsonRespone);
            for (int i = 0; i < jArr.length(); i++)
            {
                JSONObject item = jArr.getJSONObject(i);

                // Entries without a page_id are skipped; they are neither counted nor used for the
                // timestamp.
                String pageId = item.optString("page_id");
                if(pageId.isEmpty())
                    continue;

                // A missing timestamp counts as 0.
                long timestamp = item.optLong("timestamp", 0);
                long rows = FormPostTable.insertFormPost(context, pageId, appId, timestamp, item.optString("data"));
                if(rows != -1)
                    count++;

                if(newLastTimestamp < timestamp)
                    newLastTimestamp = timestamp;
            }

            // The cached value only moves forward. With lastTimestamp 100 and entries at 90 and
            // 120, 120 is stored; if every entry is at or below 100, nothing changes. Entries
            // whose insert failed still advance it.
            boolean newRecords = newLastTimestamp > lastTimestamp;
            if(newRecords)
            {
                AppSession.getInstance(context).putCachedLong("lastTimestamp-"+appId, newLastTimestamp);
            }
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }
        return count;
    }

}
