/*
 * Creates pages from the new-page grid on the pages screen. Opened inside the Templates folder,
 * the grid makes a template; opened outside it, a tile named after a template makes a normal page
 * that copies the template's items. Pages are found by alias through the inherited page helper,
 * and the pages list is checked through its visible texts in order. A page without a name is
 * refused and nothing is stored.
 */
package com.solnetix.builder.item.page.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.page.pages.PagesActivity;
import com.solnetix.builder.page.pages.PagesAppTest;
import com.solnetix.wb.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** J27: new pages and template pages from the pages screen. */
public class NewPageTest extends PagesAppTest {

    /** Taps the tile of the new-page grid whose name is the text. */
    private static void tapTile(PageItemNewPageActivity editor, String name) {
        // Tiles are matched by their shown name, so a template tile and the blank-page tile are
        // found the same way.
        ViewGroup grid = editor.findViewById(R.id.gridTemplates);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView txt = grid.getChildAt(i).findViewById(R.id.txtName);
            if (name.contentEquals(txt.getText())) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test at once rather than letting a missing tile show up later as a timeout.
        throw new AssertionError("no tile " + name);
    }

    private static PageItemNewPageActivity openNewPage(PagesActivity pages, String title) throws Exception {
        pages.findViewById(R.id.btnNewPage).performClick();
        PageItemNewPageActivity editor = openNext(pages, PageItemNewPageActivity.class);
        // Templates load into the grid asynchronously; tiles are only tappable once the progress
        // bar is gone.
        waitFor(() -> editor.findViewById(R.id.progressBarTemplates).getVisibility() == View.GONE);
        type(editor, R.id.edtName, title);
        return editor;
    }

    @Test
    public void newTemplateThenAPageFromItCopiesItsItems() throws Exception {
        createWebsite();
        addPage(homeId, "About us", "about", 1);
        startMain();
        PagesActivity pages = openPages();

        row(pages, "Templates").findViewById(R.id.divItem).performClick();
        // About us dropping out of the list shows that the Templates folder is now the one listed.
        waitFor(() -> !visibleTexts(pages).contains("About us"));
        PageItemNewPageActivity editor = openNewPage(pages, "Promo");
        // Opened from the Templates folder, the screen's first text is the new-template title
        // instead of the one for a normal page.
        assertEquals(editor.getString(R.string.new_template), visibleTexts(editor).get(0));
        tapTile(editor, editor.getString(R.string.blank_page));
        returnResult(pages, editor);
        waitFor(() -> visibleTexts(pages).contains("Promo"));
        PageEntry promo = page("promo");
        assertEquals(page("templates").pageId, promo.parent);
        // A page made inside Templates goes under the templates page and is marked with the
        // template subtype.
        assertEquals("template", promo.getDataJson().optString("subtype"));
        // the template gets an item, as the page editor would store it
        PageHelper.insertPage(context, PageHelper.newPage("ITEM_TEXT", promo.pageId, 1, 0, "{\"text\":\"Sale\"}", "", ""));

        pages.findViewById(R.id.btnBack).performClick();
        waitFor(() -> visibleTexts(pages).contains("About us"));
        // The same title "Promo" is reused, so the copy gets the alias promo-1, since promo is
        // taken.
        editor = openNewPage(pages, "Promo");
        tapTile(editor, "Promo");
        returnResult(pages, editor);
        // Index 2 puts the new page directly under home, ahead of the Templates folder.
        waitFor(() -> visibleTexts(pages).indexOf("Promo") == 2);

        assertEquals(Arrays.asList("Pages", "home", "Promo", "Templates", "About us"), visibleTexts(pages));
        PageEntry copy = page("promo-1");
        assertEquals(homeId, copy.parent);
        // The copy drops the template subtype, so it is a normal page.
        assertEquals("", copy.getDataJson().optString("subtype"));
        ArrayList<PageEntry> items = itemsOf(copy.pageId);
        assertEquals(1, items.size());
        assertEquals("Sale", items.get(0).getDataJson().optString("text"));
        // The template keeps its own item, so the items were copied, not moved.
        assertEquals(1, itemsOf(promo.pageId).size());
    }

    @Test
    public void pageWithoutNameIsRefused() throws Exception {
        createWebsite();
        startMain();
        PagesActivity pages = openPages();

        // An empty title, followed by a tile tap that would otherwise create the page.
        PageItemNewPageActivity editor = openNewPage(pages, "");
        tapTile(editor, editor.getString(R.string.blank_page));
        settle();

        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.required), errorOf(editor, R.id.edtName));
        assertEquals(Arrays.asList("Pages", "home", "Templates"), visibleTexts(pages));
        // No page with an empty alias exists, so the refusal stored nothing.
        assertNull(page(""));
    }
}
