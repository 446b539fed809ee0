package com.solnetix.builder.page.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.item.page.page.PageItemJson;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.PageQueries;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.main.PageFragment;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * Base of the page tests: a stored website "Bakery" with pages, the main screen showing it, and
 * helpers that play Android's part between the screens the app starts.
 */
public abstract class PagesAppTest extends AppTest {

    protected String appId;
    protected String homeId;
    protected MainActivity main;

    /** Spinners tell their listener of a new selection once, on layout, as on Android. */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void resetSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Stores the website "Bakery" (home page and templates folder) as the new-website screen does. */
    protected void createWebsite() throws Exception {
        appId = AppStateManager.createAppWithData(context, "Bakery", 10);
        homeId = page("home").pageId;
    }

    /** Stores a page under the parent with the title, alias and order given. */
    protected String addPage(String parentId, String title, String alias, float order, boolean isPrivate) {
        return insertPage(parentId, title, alias, order, isPrivate, null);
    }

    protected String addPage(String parentId, String title, String alias, float order) {
        return insertPage(parentId, title, alias, order, false, null);
    }

    /** Stores a template page in the templates folder. */
    protected String addTemplate(String title, String alias) {
        return insertPage(page("templates").pageId, title, alias, 1, false, "template");
    }

    private String insertPage(String parentId, String title, String alias, float order, boolean isPrivate, String subtype) {
        PageFlags flags = new PageFlags(0);
        flags.setShared(true);
        flags.setDefault(isPrivate);
        PageEntry page = PageHelper.newPage("PAGE", parentId, order, flags.getFlags(),
                PageItemJson.buildPageJson(title, null, null, null, false, subtype), PageHelper.pageKey(appId, alias), "");
        PageHelper.insertPage(context, page);
        return page.pageId;
    }

    /** Launches the app and waits for the home page in edit mode. */
    protected void startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> currentPage() != null && visibleTexts(main).contains(main.getString(R.string.edit_page)));
    }

    protected PageFragment currentPage() {
        return main.getCurrentPage();
    }

    /** The alias of the page the main screen shows. */
    protected String currentAlias() {
        return currentPage().getArguments().getString("EXTRA_PAGE_ALIAS");
    }

    /** The stored page of the alias, or null. */
    protected PageEntry page(String alias) {
        return PageHelper.firstPage(PageTable.queryByRef(context, PageHelper.pageKey(appId, alias)));
    }

    protected PageEntry byId(String pageId) {
        return PageHelper.firstPage(PageTable.queryById(context, pageId));
    }

    /** The stored items of the page, as a page shows them. */
    protected ArrayList<PageEntry> itemsOf(String pageId) {
        ArrayList<PageEntry> items = new ArrayList<>();
        PageQueries.loadPageItems(context, items, pageId, true, null);
        return items;
    }

    /** Starts the activity the caller asked for last, with the caller's intent, as Android would. */
    protected static <T extends Activity> T follow(Activity caller, Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(caller).getNextStartedActivity()) != null);
        Intent intent = next[0];
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return started;
    }

    /** Hands the finished activity's result back to its caller, as Android would. */
    protected static void returnResult(Activity caller, Activity finished) throws Exception {
        ShadowActivity done = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
        settle();
    }

    /** The row of the first page list of the activity whose title shows the text. */
    protected static View row(Activity activity, String title) {
        return row(activity.getWindow().getDecorView(), title);
    }

    /** The row of the first page list under the root whose title shows the text. */
    protected static View row(View root, String title) {
        PageList list = root.findViewById(R.id.page_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView txt = list.getChildAt(i).findViewById(R.id.txtTitle);
            if (txt != null && title.contentEquals(txt.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + visibleTexts(list));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    protected static CharSequence errorOf(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    /** Taps the navigation button of the toolbar. */
    protected static void tapNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Taps the toolbar action of the title, as a tap on its menu item would. */
    protected static void tapAction(Toolbar toolbar, int titleRes) {
        MenuBuilder menu = (MenuBuilder) toolbar.getMenu();
        String title = toolbar.getContext().getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /** Opens the pages screen from the drawer of the main screen. */
    protected PagesActivity openPages() throws Exception {
        main.findViewById(R.id.actionPages).performClick();
        return shownPages(follow(main, PagesActivity.class));
    }

    /** Waits until the pages screen has loaded its list. */
    protected static PagesActivity shownPages(PagesActivity pages) throws Exception {
        waitFor(() -> pages.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return pages;
    }

    /** Shows the page of the title on the main screen, chosen on the pages screen as a user would. */
    protected void showPage(String title, String alias) throws Exception {
        PagesActivity pages = openPages();
        row(pages, title).findViewById(R.id.divItem).performClick();
        returnResult(main, pages);
        waitFor(() -> alias.equals(currentAlias()) && visibleTexts(main).contains(title));
    }
}
