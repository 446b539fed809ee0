/*
 * Walks the pages screen's tree. The list shows a page as its header followed by that page's
 * children, a forward button enters a child's level, and a tap on the header or a row picks a page
 * for the main screen. Back climbs one level at a time and closes the screen at the top.
 */
package com.solnetix.builder.page.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.solnetix.wb.R;

import org.junit.Test;

import java.util.Arrays;

/** J26: the page tree on the pages screen, opened from the drawer and from the page title. */
public class PagesTest extends PagesAppTest {

    @Test
    public void drawerPagesBrowsesTheTreeAndOpensAPage() throws Exception {
        createWebsite();
        String about = addPage(homeId, "About us", "about", 1);
        addPage(homeId, "Drafts", "drafts", 2, true);
        addPage(about, "Team", "team", 1);
        startMain();

        PagesActivity pages = openPages();
        // At the top level home is the header and its children follow in order. The private
        // "Drafts" is still listed and marked by its icon.
        assertEquals(Arrays.asList("Pages", "home", "Templates", "About us", "Drafts"), visibleTexts(pages));
        assertEquals(View.VISIBLE, row(pages, "Drafts").findViewById(R.id.imgPrivate).getVisibility());
        // The forward button opens About us's children instead of picking it.
        row(pages, "About us").findViewById(R.id.btnForward).performClick();
        waitFor(() -> visibleTexts(pages).contains("Team"));
        assertEquals(Arrays.asList("Pages", "About us", "Team"), visibleTexts(pages));

        // a tap on the header chooses the page shown
        pages.findViewById(R.id.divHeader).performClick();
        // Tapping the header finishes the screen with About us as its choice.
        assertTrue(pages.isFinishing());
        returnResult(main, pages);
        waitFor(() -> "about".equals(currentAlias()));
        assertTrue(visibleTexts(main).contains("About us"));
    }

    @Test
    public void titleTapShowsThePageAmongItsSiblingsAndBackClimbsThenCloses() throws Exception {
        createWebsite();
        String about = addPage(homeId, "About us", "about", 1);
        addPage(about, "Team", "team", 1);
        addPage(about, "History", "history", 2);
        startMain();
        PagesActivity pages = openPages();
        row(pages, "About us").findViewById(R.id.btnForward).performClick();
        waitFor(() -> visibleTexts(pages).contains("Team"));
        row(pages, "Team").findViewById(R.id.divItem).performClick();
        returnResult(main, pages);
        waitFor(() -> "team".equals(currentAlias()));

        // Tapping the page title opens the picker at the shown page's level, with About us as
        // header and Team among its siblings.
        currentPage().getView().findViewById(R.id.divTitle).performClick();
        PagesActivity picker = shownPages(openNext(main, PagesActivity.class));
        assertEquals(Arrays.asList("Pages", "About us", "Team", "History"), visibleTexts(picker));
        // The first back climbs to home's level within the same screen.
        picker.findViewById(R.id.btnBack).performClick();
        waitFor(() -> visibleTexts(picker).contains("home"));
        assertEquals(Arrays.asList("Pages", "home", "Templates", "About us"), visibleTexts(picker));
        // Back at the top level closes the picker with RESULT_CANCELED, so the main screen keeps
        // showing Team.
        picker.findViewById(R.id.btnBack).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        returnResult(main, picker);
        assertEquals("team", currentAlias());
    }
}
