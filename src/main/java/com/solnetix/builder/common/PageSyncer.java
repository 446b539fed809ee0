/*
 * Copies page trees inside PageTable and fills it from JSON kept in PageCacheTable.
 * createChildPage, cloneWithOrder and syncPage copy a page's children recursively, descending only
 * into children whose flags are shared, while importFromSection inserts the items of a cached
 * section. fetchRemotePages downloads pages through HomeFetcher and caches each page, plus a
 * summary list under a template key that loadTemplate later reads back. References of copied or
 * imported items may be rewritten by toRecordData so that they point into the target folder.
 */
package com.solnetix.builder.common;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solnetix.builder.item.app.app.AppJsonHelper;
import com.solnetix.builder.sync.HomeFetcher;
import com.solnetix.builder.storage.PageCacheTable;
import com.solnetix.builder.storage.PageTable;

public class PageSyncer
{
    /**
     * putOpt skips null values and isIconAvatar is written only when true, so absent fields stay
     * absent; a JSONException gives null.
     */
    private static JSONObject buildPageJson(final String title, final String iconFolder, final String icon, final String iconData, final boolean isIconAvatar, final String pageId) {
        final JSONObject item = new JSONObject();
        try {
            item.putOpt("title", title);
            item.putOpt("iconFolder", iconFolder);
            item.putOpt("icon", icon);
            item.putOpt("iconData", iconData);
            if (isIconAvatar) {
                item.put("isIconAvatar", true);
            }
            item.putOpt("pageId", pageId);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return item;
    }

    /**
     * The source page must exist with non-null type and state, since firstPage returns null for a
     * missing row. Only an APP page whose state is not "DELETED" is copied: it becomes a new root
     * APP (parent "", order 0) with only the shared flag set, and its children are then copied
     * under it.
     */
    public static PageEntry createChildPage(final Context context, final String sourcePageId, final String id) {
        final PageEntry child = PageHelper.firstPage(PageTable.queryById(context, sourcePageId));
        if (child.type.equals("APP")) {
            if (!child.state.equals("DELETED")) {
                final PageFlags childFlags = new PageFlags(0);
                childFlags.setShared(true);
                final String json = AppJsonHelper.putNameDescription(child.getDataJson(), id, null);
                final PageEntry entry = PageHelper.newPage("APP", "", 0.0f, childFlags.getFlags(), json, "", "");
                final long inserted = PageHelper.insertPage(context, entry);
                if (inserted > 0L) {
                    final String newPageId = entry.pageId;
                    // The new page id serves both as the folder that refs are rewritten into and
                    // as the parent of the first level of copies.
                    copyChildren(context, newPageId, sourcePageId, newPageId);
                    return entry;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * parent stays fixed through the recursion, so every rewritten ref points at the top copy,
     * while id and source move down one level per call.
     */
    private static void copyChildren(final Context context, final String parent, final String id, final String source) {
        Cursor cursor = null;
        try {
            cursor = PageTable.queryByParent(context, id);
            while (cursor.moveToNext()) {
                final int state = cursor.getInt(cursor.getColumnIndex("sync_state"));
                // Rows at sync state 4 or 5 are skipped, as are LIB_IMG items and pages whose
                // state is "DELETED"; a null state throws here.
                if (state != 4) {
                    if (state == 5) {
                        continue;
                    }
                    final PageEntry page = PageHelper.fromCursor(cursor);
                    if (page.type.equals("LIB_IMG")) {
                        continue;
                    }
                    if (page.state.equals("DELETED")) {
                        continue;
                    }
                    // Holds the rewritten ref, which goes into newPage's ref slot; data itself is
                    // copied unchanged.
                    final String data = toRecordData(page.type, parent, page.ref);
                    final PageEntry child = PageHelper.newPage(page.type, source, page.order, page.visibility, page.data, data, page.state);
                    final long inserted = PageHelper.insertPage(context, child);
                    if (inserted <= 0L) {
                        continue;
                    }
                    // Only a shared page has its own children copied, below the copy just
                    // inserted; a failed insert skips the whole subtree.
                    if (!page.getPageFlags().isShared()) {
                        continue;
                    }
                    copyChildren(context, parent, page.pageId, child.pageId);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works like copyChildren, but refs are copied unchanged, PAGE items are skipped, and LIB_IMG
     * or "DELETED" items are copied.
     */
    private static void syncChildren(final Context context, final String id, final String source) {
        Cursor cursor = null;
        try {
            cursor = PageTable.queryByParent(context, id);
            while (cursor.moveToNext()) {
                final PageEntry page = PageHelper.fromCursor(cursor);
                final int state = cursor.getInt(cursor.getColumnIndex("sync_state"));
                if (page.type.equals("PAGE")) {
                    continue;
                }
                if (state == 5) {
                    continue;
                }
                if (state == 4) {
                    continue;
                }
                final PageEntry child = PageHelper.newPage(page.type, source, page.order, page.visibility, page.data, page.ref, page.state);
                final long inserted = PageHelper.insertPage(context, child);
                if (inserted <= 0L) {
                    continue;
                }
                if (!page.getPageFlags().isShared()) {
                    continue;
                }
                syncChildren(context, page.pageId, child.pageId);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void syncPage(final Context context, final String pageId, final String currPage) {
        syncChildren(context, pageId, currPage);
    }

    /**
     * The source must exist. The copy keeps type, visibility, data, ref and state under the new
     * parent and order. Descendants follow only when the source is shared, and null is returned if
     * the insert fails.
     */
    public static PageEntry cloneWithOrder(final Context context, final String sourceId, final String parent, final float order) {
        final PageEntry sourcePage = PageHelper.firstPage(PageTable.queryById(context, sourceId));
        final PageEntry newPage = PageHelper.newPage(sourcePage.type, parent, order, sourcePage.visibility, sourcePage.data, sourcePage.ref, sourcePage.state);
        final long inserted = PageHelper.insertPage(context, newPage);
        if (inserted > 0L) {
            if (sourcePage.getPageFlags().isShared()) {
                syncChildren(context, sourceId, newPage.pageId);
            }
            return newPage;
        }
        return null;
    }

    /**
     * Reads the section JSON cached under key and returns false when there is no cached data or it
     * does not parse. A JSONException after some items were inserted still returns false, and
     * those items remain. An object without "items" returns true with nothing inserted.
     */
    static boolean importFromSection(final Context context, final String id, final String key, final String parent, final float start, final float end) {
        String data = null;
        final String cacheKey = key;
        Cursor cursor = null;
        try {
            cursor = PageCacheTable.queryById(context, cacheKey);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                data = cursor.getString(cursor.getColumnIndex("data"));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (StringUtils.isEmpty(data)) {
            return false;
        }
        try {
            JSONArray children = new JSONObject(data).optJSONArray("items");
            insertItems(context, children, id, parent, true, start, end);
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Top-level items are placed between 'from' and 'to' by repeated halving; nested items keep their stored order.
    private static void insertItems(final Context context, final JSONArray items, final String id, final String folder, final boolean increment, float from, final float to) throws JSONException {
        if (!increment) {
            from = 0.0f;
        }
        if (items != null) {
            for (int n = 0; n < items.length(); ++n) {
                final JSONObject node = items.getJSONObject(n);
                if (!increment) {
                    from = (float)node.optDouble("order", 0.0);
                }
                final String type = node.optString("type");
                // id is the folder that refs are rewritten into at every depth, while folder is
                // the parent of the current level.
                final PageEntry page = PageHelper.newPage(type, folder, from, node.optInt("visibility", 0), node.optString("data"), toRecordData(type, id, node.optString("ref")), node.optString("state"));
                final long inserted = PageHelper.insertPage(context, page);
                if (inserted > 0L) {
                    // The shared flag comes from the node's visibility; only then are the node's
                    // "items" inserted below the new page.
                    if (page.getPageFlags().isShared()) {
                        insertItems(context, node.optJSONArray("items"), id, page.pageId, false, 0.0f, 0.0f);
                    }
                    // With from 1 and to 2, top-level orders go 1, 1.5, 1.75, since from moves
                    // halfway to 'to' after each successful insert; a failed insert leaves from
                    // unchanged for the next item.
                    if (increment) {
                        from = (from + to) / 2.0f;
                    }
                }
            }
        }
    }

    /**
     * The same cache key serves fetchRemotePages when saving and loadTemplate when reading.
     */
    private static String templateKey(final String kId) {
        return "section-template-" + kId;
    }

    /**
     * Returns null when nothing is cached under the key or the cached text is not a JSON array.
     */
    public static JSONArray loadTemplate(final Context context, final String kId) {
        Cursor cursor = null;
        try {
            cursor = PageCacheTable.queryById(context, templateKey(kId));
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final String data = cursor.getString(cursor.getColumnIndex("data"));
                return new JSONArray(data);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Rewrites a reference so that it points into the given folder.
    public static String toRecordData(final String type, final String parent, final String ref) {
        // A null type throws NullPointerException from the string switch. MENU refs go through
        // hashKeyForId and ITEM_NAV refs through hashKeyForName, while a PAGE ref "x" in folder
        // "f" becomes "PAGE:f:" plus shortHash("x"). Empty refs of these types give "", and refs
        // of other types pass through unchanged.
        switch (type) {
            case "MENU": {
                if (StringUtils.isEmpty(ref)) {
                    return "";
                }
                return MenuKeys.menuKey(parent, MenuKeys.hashKeyForId(ref));
            }
            case "ITEM_NAV": {
                if (StringUtils.isEmpty(ref)) {
                    return "";
                }
                return MenuKeys.menuRefKey(parent, MenuKeys.hashKeyForName(ref));
            }
            case "PAGE": {
                if (StringUtils.isEmpty(ref)) {
                    return "";
                }
                return PageHelper.pageKey(parent, PageHelper.shortHash(ref));
            }
            default: {
                return ref;
            }
        }
    }

    public static JSONArray fetchRemotePages(final Context context, final String kId, final long cTimestamp) {
        try {
            final String json = HomeFetcher.fetchHomePages(context, kId, cTimestamp);
            if (!StringUtils.isEmpty(json)) {
                // An empty reply and "page_not_altered" both return null with nothing cached.
                if (!json.equals("page_not_altered")) {
                    final JSONObject object = new JSONObject(json);
                    final long timestamp = object.getJSONObject("page").getLong("timestamp");
                    final JSONArray items = object.getJSONArray("items");
                    final JSONArray feedItems = new JSONArray();
                    for (int index = 0; index < items.length(); ++index) {
                        final JSONObject item = items.getJSONObject(index);
                        final JSONObject data = StringUtils.parseJson(item.getString("data"));
                        final String pageId = item.getString("page_id");
                        // Items for which parseJson returns null are neither cached nor listed;
                        // getString still throws if "data" or "page_id" is missing.
                        if (data != null) {
                            // Each page is cached under its own id, with its own timestamp and its
                            // full item JSON, before the summary list is saved.
                            PageCacheTable.savePage(context, pageId, item.getLong("timestamp"), item.toString(), "");
                            final JSONObject feedItem = buildPageJson(data.optString("title"), data.optString("iconFolder"), data.optString("icon"), data.optString("iconData"), data.optBoolean("isIconAvatar", false), pageId);
                            feedItems.put(feedItem);
                        }
                    }
                    // The summary list is cached with the timestamp of the "page" object, not that
                    // of any item.
                    PageCacheTable.savePage(context, templateKey(kId), timestamp, feedItems.toString(), "");
                    return feedItems;
                }
            }
        }
        catch (JSONException | IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
