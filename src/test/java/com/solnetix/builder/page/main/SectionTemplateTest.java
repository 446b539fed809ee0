/*
 * Covers the sections tab of the add toolbar. Templates are fetched from the test backend, stored
 * for the next opening, previewed in their own screen and dropped into the page, where their items
 * are copied as new rows of home. The built-in entries are offered in both cases, and they are the
 * only entries when the backend is down.
 */
package com.solnetix.builder.page.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageSyncer;
import com.solnetix.wb.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** J44 section templates: the feed of the sections tab, preview and drop. */
public class SectionTemplateTest extends EditorTest {

    /**
     * Opens the toolbar's first tab and waits until the loading spinner is gone, by which point
     * the feed has either been fetched or has failed.
     */
    private View openSections() throws Exception {
        View toolbar = openAddToolbar(0);
        waitFor(() -> toolbar.findViewById(R.id.progressBarTemplate).getVisibility() == View.GONE);
        return toolbar;
    }

    @Test
    public void templatesArePreviewedAndADropCopiesTheirItems() throws Exception {
        createSite();
        openEditor();
        View toolbar = openSections();
        assertTrue(visibleTexts(toolbar).containsAll(Arrays.asList("Header", "Two columns", "Closing", "Empty section", "Empty form")));
        // The feed is kept for the next opening.
        assertEquals(3, PageSyncer.loadTemplate(context, context.getString(R.string.APP_ID_TEMPLATE_SECTION)).length());

        // A tap on a template opens its preview, which loads the template's items asynchronously.
        tap(findText(toolbar, "Closing"));
        PreviewActivity preview = openNext(activity, PreviewActivity.class);
        waitFor(() -> visibleTexts(preview).contains("Thank you for visiting."));

        // A drop at 90% of Welcome's row height inserts after Welcome and before the section.
        drag(findText(toolbar, "Closing"), pageList(), yIn("Welcome", 0.9f));
        waitFor(() -> itemTexts().contains("Thank you for visiting."));
        assertEquals(Arrays.asList("Welcome", "Thank you for visiting.", "Our cakes"), itemTexts().subList(0, 3));
        List<PageEntry> stored = storedChildren(homeId);
        assertEquals(Arrays.asList("Welcome", "ITEM_DIVIDER", "Thank you for visiting.", "Our cakes", "Fresh bread daily"),
                storedValues(homeId));
        // The copied divider and text get increasing orders strictly above 100 and below 200,
        // keeping their template order.
        assertTrue(stored.get(1).order > 100 && stored.get(2).order > stored.get(1).order && stored.get(2).order < 200);
    }

    @Test
    public void withoutTheBackendOnlyTheBuiltInSectionsAreOffered() throws Exception {
        createSite();
        openEditor();
        // With the server stopped, the feed request fails.
        server.stop();
        View toolbar = openSections();
        assertTrue(visibleTexts(toolbar).containsAll(Arrays.asList("Empty section", "Empty form")));
        assertNull(findText(toolbar, "Closing"));
        // A failed fetch stores no feed, so nothing is kept for a later opening.
        assertNull(PageSyncer.loadTemplate(context, context.getString(R.string.APP_ID_TEMPLATE_SECTION)));
    }
}
