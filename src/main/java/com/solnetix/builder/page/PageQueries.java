/*
 * Reads page rows from PageTable cursors and turns them into PageEntry objects, dropping rows by
 * type, visibility flags, state and sync state. loadPageItems appends a page's content rows and
 * loadPageSections its PAGE rows to the caller's list. findEntry resolves a page by reference
 * under the session's app id, checks it and returns one of its visible sections, throwing
 * ErrorException with a short code on each failure. The cursors iterated here are closed in
 * finally blocks.
 */
package com.solnetix.builder.page;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ErrorException;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.storage.PageTable;

import java.util.ArrayList;

public class PageQueries {

    /**
     * Returns the first ITEM_SECTION child, outside sync states 4 and 5, whose ref equals
     * sectionRef, only if its flags are not default; otherwise null. sectionRef is the receiver of
     * equals, so a null ref in a row simply does not match.
     */
    private static PageEntry findVisibleSection(Context context, String pageId, String sectionRef) {
        Cursor sectionCursor = PageTable.queryByParentAndType(context, pageId, "ITEM_SECTION");
        if (sectionCursor != null) {
            try {
                while (sectionCursor.moveToNext()) {
                    int syncState = sectionCursor.getInt(sectionCursor.getColumnIndex("sync_state"));
                    if (syncState != 4 && syncState != 5) {
                        String ref = sectionCursor.getString(sectionCursor.getColumnIndex("ref"));
                        if (sectionRef.equals(ref)) {
                            int visibility = sectionCursor.getInt(sectionCursor.getColumnIndex("visibility"));
                            PageFlags pageFlags = new PageFlags(visibility);
                            if (!pageFlags.isDefault()) {
                                return PageHelper.fromCursor(sectionCursor);
                            }
                        }
                    }
                }
            } finally {
                sectionCursor.close();
            }
        }
        return null;
    }

    /**
     * A null context adds nothing. Rows are always skipped when they are PAGE rows, DELETED, or in
     * sync state 4 or 5; outside preview, default-flag and ITEM_CODE rows are skipped too;
     * ITEM_LINK_SECTION rows are skipped only when extras set EXTRA_ALLOW_LINKED_SECTION to false,
     * so absent extras or key allow them.
     */
    public static void loadPageItems(Context context, ArrayList<PageEntry> pageEntries, String parentId, boolean isPreview, Bundle extras) {
        if (context == null) return;
        Cursor pageElementCursor = PageTable.queryByParent(context, parentId);
        if (pageElementCursor != null) {
            try {
                while (pageElementCursor.moveToNext()) {
                    String type = pageElementCursor.getString(pageElementCursor.getColumnIndex("type"));
                    int visibility = pageElementCursor.getInt(pageElementCursor.getColumnIndex("visibility"));
                    PageFlags pageFlags = new PageFlags(visibility);
                    int syncState = pageElementCursor.getInt(pageElementCursor.getColumnIndex("sync_state"));
                    String state = pageElementCursor.getString(pageElementCursor.getColumnIndex("state"));

                    if (type.equals("PAGE")) continue;
                    if (!isPreview && pageFlags.isDefault()) continue;
                    if (!isPreview && type.equals("ITEM_CODE")) continue;
                    if (type.equals("ITEM_LINK_SECTION") && extras != null && !extras.getBoolean("EXTRA_ALLOW_LINKED_SECTION", true))
                        continue;
                    if (state.equals("DELETED")) continue;
                    if (syncState == 4 || syncState == 5) continue;

                    String pageId = pageElementCursor.getString(pageElementCursor.getColumnIndex("page_id"));
                    // create_date is read with getLong, so a stored value beyond the int range
                    // keeps its full value.
                    long createDate = pageElementCursor.getLong(pageElementCursor.getColumnIndex("create_date"));
                    long syncDate = pageElementCursor.getLong(pageElementCursor.getColumnIndex("timestamp"));
                    float order = pageElementCursor.getFloat(pageElementCursor.getColumnIndex("order_"));
                    int flags = pageFlags.getFlags();
                    String data = pageElementCursor.getString(pageElementCursor.getColumnIndex("data"));
                    String ref = pageElementCursor.getString(pageElementCursor.getColumnIndex("ref"));

                    PageEntry pageEntry = new PageEntry(pageId, createDate, syncDate, type, parentId, order, flags, data, ref, state);
                    // Every entry gets the same extras Bundle object, not a copy.
                    pageEntry.extras = extras;
                    pageEntries.add(pageEntry);
                }
                pageElementCursor.moveToFirst();
            } finally {
                pageElementCursor.close();
            }
        }
    }

    /**
     * Fails with page_not_found, page_private for default flags, or page_deleted before the
     * section lookup, and with section_not_found when findVisibleSection returns null.
     */
    public static PageEntry findEntry(Context context, String pageRef, String sectionRef) throws ErrorException {
        AppSession session = AppSession.getInstance(context);
        String pageKey = PageHelper.pageKey(session.getAppId(), pageRef);
        PageEntry entry = PageHelper.firstPage(PageTable.queryByRef(context, pageKey));
        if (entry == null) {
            throw new ErrorException("page_not_found");
        }
        if (entry.getPageFlags().isDefault()) {
            throw new ErrorException("page_private");
        }
        if (entry.state.equals("DELETED")) {
            throw new ErrorException("page_deleted");
        }

        PageEntry section = findVisibleSection(context, entry.pageId, sectionRef);
        if (section == null) {
            throw new ErrorException("section_not_found");
        }

        // A new Bundle replaces any extras, so loadPageItems given these extras leaves out
        // ITEM_LINK_SECTION rows.
        section.extras = new Bundle();
        section.extras.putBoolean("EXTRA_ALLOW_LINKED_SECTION", false);
        return section;
    }

    /**
     * Keeps only PAGE rows under pageId, the reverse of loadPageItems' type filter. Outside
     * preview default-flag rows are dropped, pinned rows are dropped unless showLinkSections is
     * set, and sync states 4 and 5 are always dropped; each entry's parent is pageId.
     */
    public static void loadPageSections(Context context, ArrayList<PageEntry> outEntries, String pageId, boolean isPreview, boolean showLinkSections) {
        Cursor sectionCursor = PageTable.queryByParent(context, pageId);
        if (sectionCursor != null) {
            try {
                while (sectionCursor.moveToNext()) {
                    String type = sectionCursor.getString(sectionCursor.getColumnIndex("type"));
                    int visibility = sectionCursor.getInt(sectionCursor.getColumnIndex("visibility"));
                    PageFlags pageFlags = new PageFlags(visibility);
                    int syncState = sectionCursor.getInt(sectionCursor.getColumnIndex("sync_state"));
                    if (!type.equals("PAGE")) continue;
                    if (!isPreview && pageFlags.isDefault()) continue;
                    if (!showLinkSections && pageFlags.isPinned()) continue;
                    if (syncState == 4 || syncState == 5) continue;

                    outEntries.add(new PageEntry(sectionCursor.getString(sectionCursor.getColumnIndex("page_id")),
                            sectionCursor.getLong(sectionCursor.getColumnIndex("create_date")),
                            sectionCursor.getLong(sectionCursor.getColumnIndex("timestamp")),
                            type,
                            pageId,
                            sectionCursor.getFloat(sectionCursor.getColumnIndex("order_")),
                            pageFlags.getFlags(),
                            sectionCursor.getString(sectionCursor.getColumnIndex("data")),
                            sectionCursor.getString(sectionCursor.getColumnIndex("ref")),
                            sectionCursor.getString(sectionCursor.getColumnIndex("state"))));
                }
                sectionCursor.moveToFirst();
            } finally {
                sectionCursor.close();
            }
        }
    }
}
