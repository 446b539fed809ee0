/*
 * Keeps named image libraries as LIB pages and adds LIB_IMG entries under them. A library page is
 * found by its "LIB:" ref and created on first use, so later calls reuse the same page.
 */
package com.solnetix.builder.common;

import android.content.Context;

import com.solnetix.builder.media.library.json.FontDownloadInfoHelper;
import com.solnetix.builder.storage.PageTable;

public class LibraryHelper {

    private static String libraryKey(String libraryName) {
        return "LIB:" + libraryName;
    }

    private static String getLibraryPageId(Context ctx, String name) {
        String ref = libraryKey(name);
        // The first page with ref "LIB:<name>" is reused. If none exists, a shared LIB page is
        // created with the library name as its parent and that ref.
        String pageId = PageHelper.firstString(PageTable.queryByRef(ctx, ref), "page_id");
        if (pageId == null) {
            PageFlags libFlags = new PageFlags(0);
            libFlags.setShared(true);
            PageEntry libEntry = PageHelper.newPage("LIB", name, 0, libFlags.getFlags(), "", ref, "");
            long insertedPage = PageHelper.insertPage(ctx, libEntry);
            // A failed insert leaves pageId null, and addLibraryImage then returns false.
            if (insertedPage > 0) {
                pageId = libEntry.pageId;
            }
        }
        return pageId;
    }

    /**
     * Adds a LIB_IMG entry under the library and reports whether the insert succeeded.
     */
    public static boolean addLibraryImage(Context ctx, String libraryName, FontDownloadInfo image) {
        String libraryPageId = getLibraryPageId(ctx, libraryName);
        if (libraryPageId == null) {
            return false;
        }
        String newData = FontDownloadInfoHelper.buildLibraryImageData(image.folder, image.fileName,
                image.width, image.height);
        // Null image data or an insert result of 0 or less both give false. On success the entry
        // is stored as a child of the library page with order 0 and flags 0.
        if (newData != null) {
            long insertedPage = PageHelper.insertPage(ctx, PageHelper.newPage("LIB_IMG", libraryPageId,
                    0, 0, newData, "", ""));
            if (insertedPage > 0) {
                return true;
            }
        }
        return false;
    }
}
