/*
 * Checks how the main screen shows stored pages: items in order, link items that scroll to a
 * section or open another page with back navigation, and the switch between edit mode and preview.
 * Rows are stored with insert before openEditor, so the screen loads them when it starts. The mode
 * is switched through AppSession and a restart of the screen; the tests follow the restart by
 * taking the started Intent and opening it with openMain.
 */
package com.solnetix.builder.page.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.wb.R;

import org.junit.Test;

import java.util.Arrays;

/** J24 viewing pages, J25 edit mode and preview. */
public class PageViewTest extends EditorTest {

    @Test
    public void homeShowsItsItemsAndLinksLeadToSectionsAndPages() throws Exception {
        createSite();
        insert("ITEM_TEXT", pageIdOf(appId, "about"), 100, "{\"value\":\"We bake since 1990\"}");
        // Six extra texts at orders 301 to 306 sit after "Fresh bread daily" and make home long
        // enough to scroll. The links follow at 400 and 500.
        for (int i = 1; i <= 6; i++)
            insert("ITEM_TEXT", homeId, 300 + i, "{\"value\":\"Bread " + i + "\"}");
        // clickData names both a page alias and a section alias, so this link targets the cakes
        // section on home itself. The next link names only a page.
        insert("ITEM_LINKER", homeId, 400, "{\"title\":\"See cakes\",\"clickType\":\"LINKPAGE\",\"clickData\":{\"pageAlias\":\"home\",\"sectionAlias\":\"cakes\"}}");
        insert("ITEM_LINKER", homeId, 500, "{\"title\":\"About us\",\"clickType\":\"LINKPAGE\",\"clickData\":{\"pageAlias\":\"about\"}}");
        openEditor();

        assertEquals("home", pageTexts().get(0));
        assertEquals(Arrays.asList("Welcome", "Our cakes", "Section", "Chocolate cake", "Fresh bread daily"),
                itemTexts().subList(0, 5));

        // A link to a section of the same page scrolls to that section.
        ScrollView scroll = page().getView().findViewById(R.id.scroll_list);
        // Scrolling to the bottom first makes the jump visible: afterwards the scroll offset must
        // equal the top of the section's row.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        tap("See cakes");
        assertEquals(row("Our cakes").getTop(), scroll.getScrollY());

        // A link to another page opens it over home; back returns to home.
        tap("About us");
        // The other page loads asynchronously, so the test waits for both its alias and its stored
        // text.
        waitFor(() -> "about".equals(page().pageAlias) && itemTexts().contains("We bake since 1990"));
        assertEquals("About us", pageTexts().get(0));
        activity.onBackPressed();
        // settle lets the screen finish going back before home's items are read.
        settle();
        assertEquals("home", page().pageAlias);
        assertTrue(itemTexts().contains("Welcome"));
        assertFalse(activity.isFinishing());

        // Back on home, the last page, closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewHidesEditingAndClosingItReturnsToEditMode() throws Exception {
        createSite();
        PageFlags hidden = new PageFlags(0);
        hidden.setDefault(true);
        // The flag set through setDefault makes "Draft note" an item that edit mode shows and
        // preview hides. At 350 it sits after the seeded items.
        PageHelper.insertPage(context, PageHelper.newPage("ITEM_TEXT", homeId, 350, hidden.getFlags(),
                "{\"value\":\"Draft note\"}", "", ""));
        String aboutId = pageIdOf(appId, "about");
        // The navigation item on the about page provides the bar whose title "Bakery Site" is
        // tapped later to return home.
        insert("ITEM_NAV", aboutId, 50, "{}");
        insert("ITEM_TEXT", aboutId, 100, "{\"value\":\"We bake since 1990\"}");
        insert("ITEM_LINKER", homeId, 500, "{\"title\":\"About us\",\"clickType\":\"LINKPAGE\",\"clickData\":{\"pageAlias\":\"about\"}}");
        openEditor();
        assertTrue(itemTexts().contains("Draft note"));

        // The drawer's preview entry switches the mode and restarts the screen.
        activity.findViewById(R.id.actionPreview).performClick();
        // The current screen finishes and the mode is stored in AppSession before the new screen
        // is opened from the captured Intent.
        Intent restart = nextStarted(activity);
        assertTrue(activity.isFinishing());
        assertFalse(AppSession.getInstance(context).isEditMode());
        openMain(restart);
        // Preview puts a "Preview" label above the page title.
        assertEquals(Arrays.asList("Preview", "home"), pageTexts().subList(0, 2));
        assertFalse(itemTexts().contains("Draft note"));
        assertEquals(View.GONE, page().getView().findViewById(R.id.btnEditPage).getVisibility());
        assertTrue(page().getView().findViewById(R.id.btnAdd).getVisibility() != View.VISIBLE);

        // Items don't open their editor in preview; links still lead to their pages, and the
        // navigation bar leads home.
        tap("Welcome");
        // No activity was started, so tapping an item in preview opens no editor.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap("About us");
        waitFor(() -> "about".equals(page().pageAlias) && itemTexts().contains("We bake since 1990"));
        tap("Bakery Site");
        assertEquals("home", page().pageAlias);
        assertTrue(itemTexts().contains("Welcome"));

        // Closing the preview goes back to editing.
        page().getView().findViewById(R.id.btnClosePreview).performClick();
        // Closing the preview restarts the screen again with edit mode stored back on, so the
        // hidden item and the edit button return.
        restart = nextStarted(activity);
        assertTrue(AppSession.getInstance(context).isEditMode());
        openMain(restart);
        assertEquals(View.VISIBLE, page().getView().findViewById(R.id.btnEditPage).getVisibility());
        assertTrue(itemTexts().contains("Draft note"));
    }
}
