/*
 * Provides the page-editor tests with a known site and a finger's moves on the main screen.
 * createSite stores the items, and openEditor or openMain starts MainActivity and waits until the
 * home page lists items. The view helpers always look through the activity's current page, so they
 * follow navigation. findText, row and yIn turn a shown text into the view or the height that a
 * tap or drag needs. storedChildren and storedValues read the database directly to check what the
 * editors saved.
 */
package com.solnetix.builder.page.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.item.page.page.PageItemJson;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the page-editor tests: a stored website whose home page holds several items, opened on
 * the main screen as the launcher opens it, and the gestures of a user on that screen.
 */
public abstract class EditorTest extends AppTest {

    protected String appId;
    protected String homeId;
    protected String sectionId;
    /**
     * Set by openMain; every view helper reaches the current page through it.
     */
    protected MainActivity activity;

    /**
     * Home page: "Welcome" (H1), section "Our cakes" holding "Chocolate cake", "Fresh bread daily";
     * a second page "about" under home.
     */
    protected void createSite() throws Exception {
        appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        homeId = pageIdOf(appId, "home");
        // Home's own items get orders 100, 200 and 300, while the section's child gets 100 under
        // its own parent, since order counts among siblings.
        insert("ITEM_TEXT", homeId, 100, "{\"value\":\"Welcome\",\"type\":\"H1\"}");
        // The section's id is kept in sectionId for tests that add or read items inside it.
        sectionId = insert("ITEM_SECTION", homeId, 200, "{\"title\":\"Our cakes\"}", "cakes", true);
        insert("ITEM_TEXT", sectionId, 100, "{\"value\":\"Chocolate cake\",\"type\":\"P\"}");
        insert("ITEM_TEXT", homeId, 300, "{\"value\":\"Fresh bread daily\",\"type\":\"P\"}");
        PageFlags flags = new PageFlags(0);
        flags.setShared(true);
        // The about page is a PAGE row, which storedChildren leaves out, so home starts with three
        // stored children.
        PageHelper.insertPage(context, PageHelper.newPage("PAGE", homeId, 100, flags.getFlags(),
                PageItemJson.buildPageJson("About us", null, null, null, false, null),
                PageHelper.pageKey(appId, "about"), ""));
    }

    protected String insert(String type, String parent, float order, String data) {
        return insert(type, parent, order, data, "", false);
    }

    /** Stores an item as the editors do; a section holding items is marked shared. */
    protected String insert(String type, String parent, float order, String data, String ref, boolean shared) {
        PageFlags flags = new PageFlags(0);
        flags.setShared(shared);
        // newPage makes the id that is returned, which lets a section serve as a parent right
        // away.
        PageEntry entry = PageHelper.newPage(type, parent, order, flags.getFlags(), data, ref, "");
        PageHelper.insertPage(context, entry);
        return entry.pageId;
    }

    /** Starts the main screen as the launcher does and waits until the home page shows its items. */
    protected MainActivity openEditor() throws Exception {
        return openMain(Robolectric.buildActivity(MainActivity.class));
    }

    /** Starts the main screen with the Intent the app itself passed (a restart). */
    protected MainActivity openMain(Intent intent) throws Exception {
        // Checks that the app's own restart intent targets MainActivity before it is replayed.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return openMain(Robolectric.buildActivity(MainActivity.class, intent));
    }

    private MainActivity openMain(org.robolectric.android.controller.ActivityController<MainActivity> controller) throws Exception {
        activity = controller.setup().get();
        // The wait needs a page fragment, its view and at least one item, so a page with no items
        // never satisfies it.
        waitFor(() -> page() != null && page().getView() != null && pageList().items.size() > 0);
        settle();
        return activity;
    }

    protected PageFragment page() {
        // Read from the activity on each call, so after navigation it is the new page.
        return activity.getCurrentPage();
    }

    /** Alias of the page on the screen. */
    protected String pageAlias() {
        return page().pageAlias;
    }

    protected PageList pageList() {
        return page().getView().findViewById(R.id.page_list);
    }

    /** Texts of the current page, toolbar included. */
    protected List<String> pageTexts() {
        return visibleTexts(page().getView());
    }

    /** Texts of the items of the current page, in their order on the screen. */
    protected List<String> itemTexts() {
        return visibleTexts(pageList());
    }

    /** The first visible view under root whose text is the given one, or null. */
    protected static TextView findText(View root, String text) {
        // Searches depth first with children in order, skips invisible and gone subtrees, and
        // returns the first match.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Texts are compared whole after toString, so a partial match is not found.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row of the page list that shows the text. */
    protected View row(String text) {
        View view = findText(pageList(), text);
        assertNotNull("no item shows " + text, view);
        // Climbs to the direct child of the PageList, which is the row the list lays out.
        while (!(view.getParent() instanceof PageList))
            view = (View) view.getParent();
        return view;
    }

    /** A height inside the row of the text, in page-list coordinates (0 its top, 1 its bottom). */
    protected float yIn(String text, float fraction) {
        View row = row(text);
        float y = row.getHeight() * fraction;
        // Each view's top is relative to its parent, so adding the tops up to the list converts
        // the height; for example, a row at top 40 with height 100 and fraction 0.9 gives 40 + 90
        // = 130.
        for (View v = row; v != pageList(); v = (View) v.getParent())
            y += v.getTop();
        return y;
    }

    /**
     * Taps the text as a finger would: the touch goes to the innermost view under it that handles
     * clicks (the text itself or the row holding it).
     */
    protected void tap(String text) throws Exception {
        View view = findText(page().getView(), text);
        assertNotNull("no view shows " + text, view);
        tap(view);
    }

    protected static void tap(View view) throws Exception {
        // Climbs until a view has a click listener or its parent is no longer a view, then clicks
        // that one.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Opens the add-item toolbar with the floating add button and shows its tab (0 sections, 1 items). */
    protected View openAddToolbar(int tab) throws Exception {
        page().getView().findViewById(R.id.btnAdd).performClick();
        settle();
        // The toolbar is found by its fragment tag, the same tag AddItemTest checks is hidden
        // after a drag.
        View toolbar = activity.getSupportFragmentManager().findFragmentByTag("TAG_TOOLBAR").getView();
        ((TabLayout) toolbar.findViewById(R.id.tabs)).getTabAt(tab).select();
        settle();
        return toolbar;
    }

    /** Drags the tile of the items tab onto the page at the height y of the page list. */
    protected void dropTile(String type, float y) throws Exception {
        // Tiles carry their item type as their tag, such as ITEM_TITLE or IMPORT_TEXT.
        drag(openAddToolbar(1).findViewWithTag(type), pageList(), y);
    }

    /** The stored items under parent (pages and deleted rows left out), in order. */
    protected List<PageEntry> storedChildren(String parent) {
        List<PageEntry> list = new ArrayList<>();
        try (Cursor c = PageTable.queryByParent(context, parent)) {
            while (c.moveToNext()) {
                int sync = c.getInt(c.getColumnIndex("sync_state"));
                if (sync == 4 || sync == 5 || "PAGE".equals(c.getString(c.getColumnIndex("type")))) continue;
                list.add(PageHelper.fromCursor(c));
            }
        }
        return list;
    }

    /** The stored values of the items under parent, in order. */
    protected List<String> storedValues(String parent) {
        List<String> values = new ArrayList<>();
        // Falls back from value to title to the type: a section gives its title, and a FORM row
        // with neither gives FORM.
        for (PageEntry e : storedChildren(parent))
            values.add(e.getDataJson().optString("value", e.getDataJson().optString("title", e.type)));
        return values;
    }

    protected PageTable.PageRow stored(String pageId) {
        return PageTable.getPageRow(context, pageId);
    }
}
