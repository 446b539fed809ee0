/*
 * Drives the navigation menu opened from a home page's navigation bar: adding a link and a button
 * by dragging tiles into it, editing the link, and refusing entries that have no page or an
 * address without a protocol. startWithNavigationBar builds a website with an About us page and an
 * ITEM_NAV item that refers to the menu main. openMenu waits until PageMenuFragment has loaded and
 * keeps its view in menuView, which the later helpers read. dropTile opens the add toolbar, drags
 * a tile to a y offset inside the menu's page list, and returns the PageMenuLinkerActivity that
 * opens. storedMenu reads what was saved under the menu's key, so the tests check storage as well
 * as the screen.
 */
package com.solnetix.builder.page.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.solnetix.builder.common.MenuKeys;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.item.menu.linker.PageMenuLinkerActivity;
import com.solnetix.builder.page.pages.Drag;
import com.solnetix.builder.page.pages.PagesActivity;
import com.solnetix.builder.page.pages.PagesAppTest;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** J32: the navigation menu a page's navigation bar opens, with its links and buttons. */
public class MenuTest extends PagesAppTest {

    /**
     * Set by openMenu; dropTile and the row lookups read this view, so openMenu must run first.
     */
    private View menuView;

    private PageMenuFragment menu() {
        // Returns null while no menu fragment is attached, which the waitFor conditions use to see
        // the menu open or close.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PageMenuFragment) return (PageMenuFragment) f;
        return null;
    }

    /** A website whose home page has a navigation bar for the menu "main", and a page "About us". */
    private void startWithNavigationBar() throws Exception {
        createWebsite();
        addPage(homeId, "About us", "about", 1);
        // The nav item shows the name but no logo, and its reference is MenuKeys.menuRefKey for
        // main, which ties it to the menu that storedMenu finds by MenuKeys.menuKey.
        PageHelper.insertPage(context, PageHelper.newPage("ITEM_NAV", homeId, 1, 0,
                "{\"showLogo\":false,\"showName\":true}", MenuKeys.menuRefKey(appId, "main"), ""));
        startMain();
    }

    /** Opens the menu with the navigation bar's menu button. */
    private void openMenu() throws Exception {
        currentPage().getView().findViewById(R.id.btnMenu).performClick();
        // The progress bar going GONE marks the menu as loaded, so its rows are in place before
        // the test uses them.
        waitFor(() -> menu() != null && menu().getView() != null
                && menu().getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        menuView = menu().getView();
    }

    /** Drags a tile of the add toolbar into the menu at the y given and follows to the editor. */
    private PageMenuLinkerActivity dropTile(String tag, float y) throws Exception {
        menuView.findViewById(R.id.btnAdd).performClick();
        settle();
        // Tiles are looked up by tag in the activity's grid, not in the menu view.
        View tile = main.findViewById(R.id.grid).findViewWithTag(tag);
        tile.performLongClick();
        // The long click starts the drag. y is measured inside page_list, so it decides where the
        // new entry lands among the existing rows.
        Drag.dragTo(tile, menuView.findViewById(R.id.page_list), y);
        return openNext(main, PageMenuLinkerActivity.class);
    }

    private List<PageEntry> storedMenu() {
        // The menu is stored as a page found by its key, and its items are read back in stored
        // order, which the assertions treat as menu order.
        PageEntry menuPage = PageHelper.firstPage(PageTable.queryByRef(context, MenuKeys.menuKey(appId, "main")));
        return itemsOf(menuPage.pageId);
    }

    @Test
    public void addLinkAndButtonThenEditTheLink() throws Exception {
        startWithNavigationBar();
        openMenu();

        PageMenuLinkerActivity linker = dropTile("MENU_LINKER_LINK", 10);
        type(linker, R.id.edtTitle, "Visit us");
        ((Spinner) linker.findViewById(R.id.spnClick)).setSelection(0); // open a page
        settle();
        // Choosing to open a page launches the picker, whose list starts with the choose_page
        // heading and then shows the pages home and About us.
        PagesActivity picker = shownPages(openNext(linker, PagesActivity.class));
        assertEquals(Arrays.asList(linker.getString(R.string.choose_page), "home", "About us"), visibleTexts(picker));
        row(picker, "About us").findViewById(R.id.divItem).performClick();
        // Each returnResult passes a finishing screen's result up one level: picker to editor,
        // then editor to main, where the menu shows.
        returnResult(linker, picker);
        tapAction(linker, R.string.confirm);
        returnResult(main, linker);
        assertEquals(Arrays.asList("Visit us"), visibleTexts(menuView));

        View first = row(menuView, "Visit us");
        // Dropping 10 below the bottom of the first row places the button after Visit us.
        linker = dropTile("MENU_LINKER_BUTTON", first.getBottom() + 10);
        type(linker, R.id.edtTitle, "Order");
        ((Spinner) linker.findViewById(R.id.spnClick)).setSelection(1); // web link
        settle();
        type(linker, R.id.edtLinkValue, "https://shop.example.com");
        tapAction(linker, R.string.confirm);
        returnResult(main, linker);
        assertEquals(Arrays.asList("Visit us", "Order"), visibleTexts(menuView));

        row(menuView, "Visit us").findViewById(R.id.btnItemEdit).performClick();
        linker = openNext(main, PageMenuLinkerActivity.class);
        // Reopened, the link shows its page by alias, about, not by its name.
        assertTrue(visibleTexts(linker).contains("about"));
        type(linker, R.id.edtTitle, "About the bakery");
        tapAction(linker, R.string.confirm);
        returnResult(main, linker);
        settle();
        assertEquals(Arrays.asList("About the bakery", "Order"), visibleTexts(menuView));

        List<PageEntry> stored = storedMenu();
        assertEquals(2, stored.size());
        // Two stored items in menu order: the link keeps the page alias under clickData.pageAlias,
        // and the button has isButton and keeps its address under clickData.value.
        JSONObject link = stored.get(0).getDataJson();
        assertEquals("About the bakery", link.optString("title"));
        assertEquals("about", link.optJSONObject("clickData").optString("pageAlias"));
        JSONObject button = stored.get(1).getDataJson();
        assertTrue(button.optBoolean("isButton"));
        assertEquals("https://shop.example.com", button.optJSONObject("clickData").optString("value"));

        // the link leads to its page
        row(menuView, "About the bakery").findViewById(R.id.container).performClick();
        // Tapping the link must both show the about page and close the menu.
        waitFor(() -> "about".equals(currentAlias()) && menu() == null);
    }

    @Test
    public void linkWithoutPageOrWithBadAddressIsRefused() throws Exception {
        startWithNavigationBar();
        openMenu();

        PageMenuLinkerActivity linker = dropTile("MENU_LINKER_LINK", 10);
        type(linker, R.id.edtTitle, "Visit us");
        ((Spinner) linker.findViewById(R.id.spnClick)).setSelection(0);
        settle();
        PagesActivity picker = shownPages(openNext(linker, PagesActivity.class));
        picker.findViewById(R.id.btnBack).performClick(); // leaves the picker without a page
        returnResult(linker, picker);
        tapAction(linker, R.string.confirm);
        // With no page chosen, confirm shows page_not_informed and keeps the editor open.
        assertEquals(linker.getString(R.string.page_not_informed), ShadowToast.getTextOfLatestToast());
        assertFalse(linker.isFinishing());

        ((Spinner) linker.findViewById(R.id.spnClick)).setSelection(1);
        settle();
        // An address without a scheme gets invalid_url_protocol as the field's error.
        type(linker, R.id.edtLinkValue, "shop.example.com");
        tapAction(linker, R.string.confirm);
        assertEquals(linker.getString(R.string.invalid_url_protocol), errorOf(linker, R.id.edtLinkValue));
        assertFalse(linker.isFinishing());
        settle();
        // Neither refused attempt stored anything in the menu.
        assertTrue(storedMenu().isEmpty());
    }
}
