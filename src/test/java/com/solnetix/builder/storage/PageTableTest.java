/*
 * Checks the page table's storage path: rows are inserted, read back by id and by ref, counted
 * among app rows, refused on a duplicate id, and removed.
 */
package com.solnetix.builder.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.solnetix.builder.AppTest;

import org.junit.Test;

public class PageTableTest extends AppTest {

    @Test
    public void pageRowIsStoredReadAndDeleted() {
        // The first row has type APP and no parent. The second is a PAGE whose parent is app1,
        // which getPageRow reads back.
        PageTable.insertPage(context, "app1", 1L, 0L, "APP", "", 0f, 1, "{}", "", "", 1);
        PageTable.insertPage(context, "home1", 2L, 0L, "PAGE", "app1", 1f, 1, "{\"title\":\"Home\"}", "PAGE:app1:home", "", 1);

        assertEquals("app1", PageTable.getPageRow(context, "home1").parent);
        assertTrue(PageTable.hasPageWithRef(context, "PAGE:app1:home"));
        // The cursor is closed by try-with-resources. Only the APP row is counted, so the count is
        // 1 although two rows exist.
        try (Cursor apps = PageTable.queryAppPages(context)) {
            assertEquals(1, apps.getCount());
        }
        // A second row with the same id is refused by the primary key.
        assertEquals(-1, PageTable.insertPage(context, "home1", 3L, 0L, "PAGE", "app1", 2f, 1, "{}", "", "", 1));

        PageTable.deletePage(context, "home1");
        assertNull(PageTable.getPageRow(context, "home1"));
        // Once the only row carrying the ref is deleted, hasPageWithRef answers false.
        assertFalse(PageTable.hasPageWithRef(context, "PAGE:app1:home"));
    }
}
