/*
 * Shared setup for the form tests. It creates a site either through the async factory or directly,
 * and inserts form and field rows with the flags the editors use. It reads stored rows back in
 * order and publishes the site. appId is set by newSite or localSite and must be set before
 * storeForm or publish use it. tagged walks the view tree so tests can find toolbar tiles by tag.
 */
package com.solnetix.builder.item.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the form tests: a website whose home page the main screen shows, forms and fields
 * stored as the editors store them, and the website published for a signed-in owner with a plan
 * (a visitor can only post to a form the backend knows).
 */
public abstract class FormAppTest extends AppTest {

    protected static final String EMAIL = "ana@example.org";

    protected String appId;

    /** A new website, made as the new-website screen makes a blank one. */
    protected String newSite() {
        // blockingGet waits for the creation, so appId holds the new id before the method returns.
        appId = FontTaskFactory.createAppWithDataAsync(context, "Bakery Site", 10).blockingGet();
        return appId;
    }

    /** The first visible view under root whose tag is tag: a tile of the toolbar on screen. */
    protected static View tagged(View root, String tag) {
        // A view that is not visible hides its children too, so the search does not descend below
        // it.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The tag string is the receiver of equals, so a view with a null tag never matches.
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The search is depth-first, so the first match in child order wins.
                View found = tagged(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A website made on a fresh install: the main screen picks it and opens it in edit mode. */
    protected String localSite() throws Exception {
        appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        return appId;
    }

    /** The rows under parent that are not marked deleted (sync_state 4 or 5), as "TYPE label" in order. */
    protected List<String> children(String parent) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = PageTable.queryByParent(context, parent)) {
            while (cursor.moveToNext()) {
                int state = cursor.getInt(cursor.getColumnIndex("sync_state"));
                if (state == 4 || state == 5) continue;
                // A row without a label in its JSON gives an empty label, so its entry reads "TYPE
                // " with a trailing space.
                String label = StringUtils.parseJson(cursor.getString(cursor.getColumnIndex("data"))).optString("label");
                rows.add(cursor.getString(cursor.getColumnIndex("type")) + " " + label);
            }
        }
        return rows;
    }

    /** The id of the only row of that type under parent. */
    protected String childId(String parent, String type) {
        try (Cursor cursor = PageTable.queryByParentAndType(context, parent, type)) {
            // More or fewer than one matching row fails the test instead of returning one at
            // random.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("page_id"));
        }
    }

    /** Stores a row as the editors do and waits for it. */
    protected PageEntry store(String type, String parent, float order, int flags, JSONObject data) throws Exception {
        PageEntry entry = PageHelper.newPage(type, parent, order, flags, data.toString(), "", "");
        FontTaskFactory.insertItemAsync(context, entry);
        // The insert completes later, so the method waits until the row can be read back by its
        // id.
        waitFor(() -> PageTable.getPageRow(context, entry.pageId) != null);
        return entry;
    }

    /** A form row as the page editor drops it (shared flag), with the given data. */
    protected PageEntry storeForm(JSONObject data) throws Exception {
        PageFlags flags = new PageFlags(0);
        flags.setShared(true);
        // The form is placed under the home page of appId at order 1.
        return store("FORM", pageIdOf(appId, "home"), 1, flags.getFlags(), data);
    }

    /** A field row as the field editors save a new one (hidden flag: enabled). */
    protected PageEntry storeField(PageEntry form, String type, float order, JSONObject data) throws Exception {
        PageFlags flags = new PageFlags(0);
        flags.setHidden(true);
        return store(type, form.pageId, order, flags.getFlags(), data);
    }

    /** Publishes the website as the publish screen does; the owner has a plan. */
    protected void publish() throws Exception {
        server.setPlan(EMAIL, "v4.starter.y", 3600);
        List<String> events = publish(appId);
        // The event list is the failure message, so a failed publish shows what happened.
        assertTrue(events.toString(), events.contains("20/0"));
    }
}
