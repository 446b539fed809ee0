package com.solnetix.builder.page.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipDescription;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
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
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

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
    protected MainActivity activity;

    /**
     * Home page: "Welcome" (H1), section "Our cakes" holding "Chocolate cake", "Fresh bread daily";
     * a second page "about" under home.
     */
    protected void createSite() throws Exception {
        appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        homeId = pageIdOf("home");
        insert("ITEM_TEXT", homeId, 100, "{\"value\":\"Welcome\",\"type\":\"H1\"}");
        sectionId = insert("ITEM_SECTION", homeId, 200, "{\"title\":\"Our cakes\"}", "cakes", true);
        insert("ITEM_TEXT", sectionId, 100, "{\"value\":\"Chocolate cake\",\"type\":\"P\"}");
        insert("ITEM_TEXT", homeId, 300, "{\"value\":\"Fresh bread daily\",\"type\":\"P\"}");
        PageFlags flags = new PageFlags(0);
        flags.setShared(true);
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
        PageEntry entry = PageHelper.newPage(type, parent, order, flags.getFlags(), data, ref, "");
        PageHelper.insertPage(context, entry);
        return entry.pageId;
    }

    protected String pageIdOf(String alias) {
        PageEntry page = PageHelper.firstPage(PageTable.queryByRef(context, PageHelper.pageKey(appId, alias)));
        return page == null ? null : page.pageId;
    }

    /** Starts the main screen as the launcher does and waits until the home page shows its items. */
    protected MainActivity openEditor() throws Exception {
        return openMain(Robolectric.buildActivity(MainActivity.class));
    }

    /** Starts the main screen with the Intent the app itself passed (a restart). */
    protected MainActivity openMain(Intent intent) throws Exception {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return openMain(Robolectric.buildActivity(MainActivity.class, intent));
    }

    private MainActivity openMain(org.robolectric.android.controller.ActivityController<MainActivity> controller) throws Exception {
        activity = controller.setup().get();
        waitFor(() -> page() != null && page().getView() != null && pageList().items.size() > 0);
        settle();
        return activity;
    }

    protected PageFragment page() {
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
        if (root.getVisibility() != View.VISIBLE) return null;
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
        while (!(view.getParent() instanceof PageList))
            view = (View) view.getParent();
        return view;
    }

    /** A height inside the row of the text, in page-list coordinates (0 its top, 1 its bottom). */
    protected float yIn(String text, float fraction) {
        View row = row(text);
        float y = row.getHeight() * fraction;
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
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Opens the add-item toolbar with the floating add button and shows its tab (0 sections, 1 items). */
    protected View openAddToolbar(int tab) throws Exception {
        page().getView().findViewById(R.id.btnAdd).performClick();
        settle();
        View toolbar = activity.getSupportFragmentManager().findFragmentByTag("TAG_TOOLBAR").getView();
        ((TabLayout) toolbar.findViewById(R.id.tabs)).getTabAt(tab).select();
        settle();
        return toolbar;
    }

    /** Drags the tile of the items tab onto the page at the height y of the page list. */
    protected void dropTile(String type, float y) throws Exception {
        drag(openAddToolbar(1).findViewWithTag(type), pageList(), y);
    }

    /**
     * Drags source to the height y inside target as on a device: the long press lets the app
     * start the drag itself (View.startDragAndDrop), then the window gets the drag events the
     * system sends (started, locations, drop, ended) through its ViewRootImpl, which hands them to
     * the views with the drag's local state.
     */
    protected void drag(View source, View target, float y) throws Exception {
        // The press goes to the innermost view under the finger that handles long presses.
        while (!source.isLongClickable() && source.getParent() instanceof View)
            source = (View) source.getParent();
        assertTrue(source.performLongClick());
        settle();
        // As the user would, the page is scrolled so the drop point is on the screen.
        ScrollView scroll = page().getView().findViewById(R.id.scroll_list);
        int contentY = (int) y;
        for (View v = target; v != scroll && v.getParent() instanceof View; v = (View) v.getParent())
            contentY += v.getTop();
        scroll.scrollTo(0, contentY - scroll.getHeight() / 2);
        settle();
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        float x = loc[0] + target.getWidth() / 2f;
        float windowY = loc[1] + y;
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        send(root, DragEvent.ACTION_DRAG_STARTED, x, windowY);
        send(root, DragEvent.ACTION_DRAG_LOCATION, x, windowY);
        shadowOf(Looper.getMainLooper()).idle();
        send(root, DragEvent.ACTION_DRAG_LOCATION, x, windowY);
        shadowOf(Looper.getMainLooper()).idle();
        // The system ends the drag as soon as the window has reported the drop.
        send(root, DragEvent.ACTION_DROP, x, windowY);
        send(root, DragEvent.ACTION_DRAG_ENDED, x, windowY);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    private static void send(ViewRootImpl root, int action, float x, float y) {
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setClipDescription(new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}))
                .setResult(action == DragEvent.ACTION_DRAG_ENDED).build());
    }

    /** The activity the app asked Android to start last, or null. */
    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen the app asked Android to start, with the Intent the app passed. */
    protected <T extends Activity> T openStarted(Class<T> type, Intent started) throws Exception {
        assertNotNull("nothing was started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started).setup().get();
        settle();
        return screen;
    }

    protected static void setText(Activity screen, int inputId, String text) {
        ((TextInputLayout) screen.findViewById(inputId)).getEditText().setText(text);
    }

    protected static CharSequence errorOf(Activity screen, int inputId) {
        return ((TextInputLayout) screen.findViewById(inputId)).getError();
    }

    /** Taps the editor's toolbar action with the given title (action button or overflow entry). */
    protected static void clickMenu(Activity screen, int titleRes) throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar_item);
        String title = screen.getString(titleRes);
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /** Taps the toolbar's navigation button (close or back arrow). */
    protected static void clickNavigation(Activity screen, int toolbarId) throws Exception {
        Toolbar toolbar = screen.findViewById(toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child.getContentDescription() != null
                    && child.getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                child.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Hands the finished screen's result back to the main screen, as Android does. */
    protected void returnResult(Intent started, Activity screen) throws Exception {
        assertTrue("the screen did not close", screen.isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    /** Chooses the entry with the given title in the popup menu on the screen. */
    protected void choosePopup(String title) throws Exception {
        PopupWindow popup = shadowOf((Application) context).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A submenu's list starts with its title, which is no entry.
            Object entry = list.getAdapter().getItem(i);
            if (entry instanceof MenuItem && title.contentEquals(((MenuItem) entry).getTitle())) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    /** Taps a button of the dialog on the screen. */
    protected static void answerDialog(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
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
        for (PageEntry e : storedChildren(parent))
            values.add(e.getDataJson().optString("value", e.getDataJson().optString("title", e.type)));
        return values;
    }

    protected PageTable.PageRow stored(String pageId) {
        return PageTable.getPageRow(context, pageId);
    }
}
