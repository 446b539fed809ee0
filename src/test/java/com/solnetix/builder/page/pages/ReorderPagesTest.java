/*
 * Checks that pages moved by drag on the pages screen keep their new place. A dragged row gets a
 * new order among its siblings. The new-page button, dropped into the list, opens the page editor
 * and stores the new page at the drop position. Each drag is played with Drag.dragTo after a long
 * click starts it.
 */
package com.solnetix.builder.page.pages;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.item.page.page.PageItemNewPageActivity;
import com.solnetix.wb.R;

import org.junit.Test;

import java.util.Arrays;

/** J28: pages reordered by drag on the pages screen. */
public class ReorderPagesTest extends PagesAppTest {

    @Test
    public void draggedPageKeepsItsNewPlace() throws Exception {
        createWebsite();
        String about = addPage(homeId, "About us", "about", 1);
        String menu = addPage(homeId, "Menu", "menu", 2);
        startMain();
        PagesActivity pages = openPages();

        View aboutRow = row(pages, "About us");
        View menuRow = row(pages, "Menu").findViewById(R.id.divItem);
        // The long click starts the drag whose local state dragTo reads.
        menuRow.performLongClick();
        // over the lower half of "About us", then its upper half, and dropped there
        Drag.dragTo(menuRow, pages.findViewById(R.id.page_list), aboutRow.getBottom() - 5, aboutRow.getTop() + 5);
        // settle lets the list apply the drop and write the new order.
        settle();

        assertEquals(Arrays.asList("Pages", "home", "Templates", "Menu", "About us"), visibleTexts(pages));
        PageEntry moved = byId(menu);
        assertEquals(homeId, moved.parent);
        // Menu stays under home and gets 0.5, which sorts before About us at 1. About us keeps 1,
        // so only the moved row is rewritten.
        assertEquals(0.5f, moved.order, 0f);
        pages.findViewById(R.id.btnBack).performClick();
        PagesActivity again = openPages();
        // Reopening loads the list from storage, so the same order shows the move was saved.
        assertEquals(Arrays.asList("Pages", "home", "Templates", "Menu", "About us"), visibleTexts(again));
        assertEquals(1f, byId(about).order, 0f);
    }

    @Test
    public void newPageButtonDroppedIntoTheListOpensTheEditorAtThatPlace() throws Exception {
        createWebsite();
        addPage(homeId, "About us", "about", 1);
        addPage(homeId, "Menu", "menu", 3);
        startMain();
        PagesActivity pages = openPages();

        View newPage = pages.findViewById(R.id.btnNewPage);
        newPage.performLongClick();
        View menuRow = row(pages, "Menu");
        // A drop over the top of Menu's row places the new page before Menu.
        Drag.dragTo(newPage, pages.findViewById(R.id.page_list), menuRow.getTop() + 5);
        PageItemNewPageActivity editor = openNext(pages, PageItemNewPageActivity.class);
        type(editor, R.id.edtName, "Prices");
        // The template cell tagged -1 is tapped to finish the editor.
        editor.findViewById(R.id.gridTemplates).findViewWithTag(-1).performClick();
        returnResult(pages, editor);
        waitFor(() -> visibleTexts(pages).contains("Prices"));

        assertEquals(Arrays.asList("Pages", "home", "Templates", "About us", "Prices", "Menu"), visibleTexts(pages));
        // The new page gets order 2, between About us at 1 and Menu at 3.
        assertEquals(2f, page("prices").order, 0f);
    }
}
