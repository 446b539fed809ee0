/*
 * Wraps PageTable with page-level operations: building keys, reading entries from cursors,
 * creating and inserting pages, and updating page fields while choosing each row's next sync
 * state. A successful insert or update may call touchPage, which walks up the parent chain and
 * sets rows still at sync state 0 to state 3, so a change to a page is also recorded on its
 * ancestors. The cursor-reading helpers close the cursor they are given.
 */
package com.solnetix.builder.common;

import android.content.Context;
import android.database.Cursor;

import java.util.Random;
import java.util.UUID;

import com.solnetix.builder.item.page.text.TextStyleJson;
import com.solnetix.builder.storage.PageTable;

public class PageHelper
{
    /**
     * For folder "f" and hash "ab12" this gives "PAGE:f:ab12"; uniquePageId and
     * PageSyncer.toRecordData build refs in this form.
     */
    public static String pageKey(final String folder, final String hashKey) {
        return "PAGE:" + folder + ":" + hashKey;
    }

    public static String shortHash(final String pageId) {
        return StringUtils.hashValue(pageId, 2);
    }

    /**
     * Looks columns up by name, reading the order from column "order_"; the cursor must already be
     * positioned on a row.
     */
    public static PageEntry fromCursor(final Cursor cursor) {
        return new PageEntry(cursor.getString(cursor.getColumnIndex("page_id")), cursor.getLong(cursor.getColumnIndex("create_date")), cursor.getLong(cursor.getColumnIndex("timestamp")), cursor.getString(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("parent")), cursor.getFloat(cursor.getColumnIndex("order_")), cursor.getInt(cursor.getColumnIndex("visibility")), cursor.getString(cursor.getColumnIndex("data")), cursor.getString(cursor.getColumnIndex("ref")), cursor.getString(cursor.getColumnIndex("state")));
    }

    /**
     * Closes the cursor in the finally block even when it returns a page; an empty or null cursor
     * gives null.
     */
    public static PageEntry firstPage(final Cursor cursor) {
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return fromCursor(cursor);
                }
            }
            finally {
                cursor.close();
            }
        }
        return null;
    }

    public static String firstString(final Cursor cursor, final String column) {
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getString(cursor.getColumnIndex(column));
                }
            }
            finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A row whose state passes isSyncableType moves to 5, and any other row to 4. Ancestors are
     * touched only when the row was at state 0 before the change.
     */
    public static boolean deletePage(final Context context, final String id) {
        final PageTable.PageRow row = PageTable.getPageRow(context, id);
        if (row != null) {
            final int newState = PageTable.isSyncableType(row.syncState) ? 5 : 4;
            final long updated = PageTable.updateSyncState(context, id, newState);
            if (updated > 0L && row.syncState == 0) {
                touchPage(context, row.parent);
            }
            return updated > 0L;
        }
        return false;
    }

    public static boolean updateStringField(final Context context, final String id, final String data) {
        final PageTable.PageRow row = PageTable.getPageRow(context, id);
        if (row == null) {
            return false;
        }
        int newState;
        // Rows that pass isSyncableType keep their state, rows at state 4 are refused without
        // writing, and every other row moves to state 2.
        if (PageTable.isSyncableType(row.syncState)) {
            newState = row.syncState;
        }
        else if (row.syncState == 4) {
            return false;
        }
        else {
            newState = 2;
        }
        final long updated = PageTable.updateDataAndSyncState(context, id, data, newState);
        if (updated > 0L && row.syncState == 0) {
            touchPage(context, row.parent);
        }
        return updated > 0L;
    }

    public static boolean updateIntField(final Context context, final String id, final String data, final int pageVisibility) {
        final PageTable.PageRow row = PageTable.getPageRow(context, id);
        if (row == null) {
            return false;
        }
        int newState;
        if (PageTable.isSyncableType(row.syncState)) {
            newState = row.syncState;
        }
        else if (row.syncState == 4) {
            return false;
        }
        else {
            newState = 2;
        }
        // Writes data and visibility together, under the same state rule as updateStringField.
        final long updated = PageTable.updateDataVisibilityAndSyncState(context, id, data, pageVisibility, newState);
        if (updated > 0L && row.syncState == 0) {
            touchPage(context, row.parent);
        }
        return updated > 0L;
    }

    public static boolean updateTypedField(final Context context, final String id, final String data, final int pageVisibility, final String type, final String ref) {
        final PageTable.PageRow row = PageTable.getPageRow(context, id);
        if (row == null) {
            return false;
        }
        int newState;
        if (PageTable.isSyncableType(row.syncState)) {
            newState = row.syncState;
        }
        else if (row.syncState == 4) {
            return false;
        }
        else {
            newState = 2;
        }
        // Also replaces type and ref; the state and touch rules are the same as in
        // updateStringField.
        final long updated = PageTable.updateContent(context, id, data, pageVisibility, type, ref, newState);
        if (updated > 0L && row.syncState == 0) {
            touchPage(context, row.parent);
        }
        return updated > 0L;
    }

    /**
     * Writes parent and order. Unlike the data updates, on success it touches the new parent
     * whatever the row's previous state; the old parent is not touched.
     */
    public static boolean updateFloatField(final Context context, final String id, final String parent, final float f) {
        final PageTable.PageRow row = PageTable.getPageRow(context, id);
        if (row == null) {
            return false;
        }
        int newState;
        if (PageTable.isSyncableType(row.syncState)) {
            newState = row.syncState;
        }
        else if (row.syncState == 4) {
            return false;
        }
        else {
            newState = 2;
        }
        final long updated = PageTable.updateParentAndOrder(context, id, parent, f, newState);
        if (updated > 0L) {
            touchPage(context, parent);
        }
        return updated > 0L;
    }

    public static boolean updateParent(final Context context, final String id, final String parent) {
        final PageTable.PageRow row = PageTable.getPageRow(context, id);
        if (row == null) {
            return false;
        }
        int newState;
        if (PageTable.isSyncableType(row.syncState)) {
            newState = row.syncState;
        }
        else if (row.syncState == 4) {
            return false;
        }
        else {
            newState = 2;
        }
        // Uses the same state rule and new-parent touch as updateFloatField, but leaves order
        // unchanged.
        final long updated = PageTable.updateParentAndSyncState(context, id, parent, newState);
        if (updated > 0L) {
            touchPage(context, parent);
        }
        return updated > 0L;
    }

    /**
     * Returns 0 when the cursor is null or empty; the finally block closes the cursor on every
     * path.
     */
    public static long getTimestamp(final Context context, final String pageId) {
        Cursor cursor = null;
        try {
            cursor = PageTable.queryById(context, pageId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getLong(cursor.getColumnIndex("timestamp"));
                }
            }
            return 0L;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Each non-blank line becomes a text item; leading '#' marks choose the heading level.
    static String importMarkdown(final Context context, final String key, final String text, float order) {
        if (!StringUtils.isEmpty(text)) {
            // Splitting on "\n" leaves a trailing "\r" from CRLF text, which trim removes.
            final String[] lines = text.split("\n");
            for (final String line : lines) {
                if (line != null) {
                    if (!line.trim().isEmpty()) {
                        String tag = "P";
                        String body = line;
                        // The longest marker is tested first so that "###" is not taken as "#".
                        // More than four marks keep the rest, so "#####x" becomes H4 with body
                        // "#x".
                        if (body.startsWith("####")) {
                            tag = "H4";
                            body = body.substring(4);
                        }
                        else if (body.startsWith("###")) {
                            tag = "H3";
                            body = body.substring(3);
                        }
                        else if (body.startsWith("##")) {
                            tag = "H2";
                            body = body.substring(2);
                        }
                        else if (body.startsWith("#")) {
                            tag = "H1";
                            body = body.substring(1);
                        }
                        body = body.trim();
                        // A line of only marks, such as "##", trims to empty and is skipped
                        // without using an order value.
                        if (!body.isEmpty()) {
                            final String json = TextStyleJson.buildTextJson(body, tag, null, null, null, false, null, null, null, null, null, null);
                            if (json != null) {
                                insertPage(context, newPage("ITEM_TEXT", key, order, 0, json, "", ""));
                                // Orders go up by 1 per inserted item: starting from 2.0, three
                                // lines get 2.0, 3.0 and 4.0.
                                ++order;
                            }
                        }
                    }
                }
            }
        }
        // The result is "OK" whether or not anything was inserted.
        return "OK";
    }

    public static long insertPage(final Context context, final PageEntry page) {
        // The parent chain is touched only when the insert returns a positive value; an empty
        // parent stops touchPage at once.
        final long inserted = PageTable.insertPage(context, page.pageId, page.createDate, page.timestamp, page.type, page.parent, page.order, page.visibility, page.data, page.ref, page.state, 1);
        if (inserted > 0L) {
            touchPage(context, page.parent);
        }
        return inserted;
    }

    public static PageEntry newPage(final String type, final String parent, final float order, final int visibility, final String data, final String ref, final String state) {
        // The timestamp starts at 0, while createDate takes the current time in milliseconds.
        return new PageEntry(UUID.randomUUID().toString(), System.currentTimeMillis(), 0L, type, parent, order, visibility, data, ref, state);
    }

    public static String uniquePageId(final Context context, final String folder, String pageId) {
        // The base id is lowercased and then passed through StringUtils.sanitize before any
        // lookup.
        pageId = StringUtils.sanitize(pageId.toLowerCase());
        // Makes nine attempts: the base id, then id-1 to id-8, each checked as a ref of the form
        // pageKey(folder, candidate). For "about", with "about" and "about-1" taken, "about-2" is
        // returned.
        for (int attempt = 0; attempt < 9; ++attempt) {
            final String candidate = (attempt > 0) ? (pageId + "-" + attempt) : pageId;
            final String key = pageKey(folder, candidate);
            if (!PageTable.hasPageWithRef(context, key)) {
                return candidate;
            }
        }
        // nextInt(900) gives 0 to 899, so the suffix runs from 100 to 999, as in "about_457".
        return pageId + "_" + (new Random().nextInt(900) + 100);
    }

    // Marks unchanged ancestors as modified, walking up the parent chain.
    private static void touchPage(final Context context, final String key) {
        // Ends at an empty key, a missing row or a row not at state 0, so an ancestor that is
        // already marked stops the walk. With A's parent B and B's parent C all at 0, touching A
        // sets A, B and C to 3.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        final PageTable.PageRow row = PageTable.getPageRow(context, key);
        if (row != null && row.syncState == 0) {
            PageTable.updateSyncState(context, key, 3);
            touchPage(context, row.parent);
        }
    }
}
