/*
 * Drives the editor's main screen through editing, deleting, dragging and section-menu actions,
 * then checks both the shown rows (itemTexts) and what is stored under home and the section. Each
 * test first stores the site and opens the editor. Home then holds Welcome, the section "Our
 * cakes" with "Chocolate cake", and "Fresh bread daily" as its third child. Storage is written
 * after the screen updates, so stored values are read inside waitFor.
 */
package com.solnetix.builder.page.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.item.page.text.PageItemTextActivity;
import com.solnetix.wb.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** J41 editing and deleting by tap, J42 moving by drag, J43 duplicating and deleting a section. */
public class ItemEditTest extends EditorTest {

    /**
     * "Fresh bread daily" is home's third stored child, at index 2. Its id is taken before any
     * change, so later lookups still find the row after it moves or is deleted.
     */
    private String freshId() {
        return storedChildren(homeId).get(2).pageId;
    }

    @Test
    public void tappingAnItemEditsItInPlace() throws Exception {
        createSite();
        openEditor();
        tap("Fresh bread daily");
        PageItemTextActivity editor = openNext(activity, PageItemTextActivity.class);
        assertTrue(visibleTexts(editor).contains("Fresh bread daily"));
        type(editor, R.id.edtText, "Fresh bread every day");
        tapAction(editor, R.string.confirm);
        // The main screen applies the editor's change only when the result is handed back; without
        // this step the list would still show the old text.
        returnResult(activity, editor);

        assertEquals(Arrays.asList("Welcome", "Our cakes", "Section", "Chocolate cake", "Fresh bread every day"), itemTexts());
        waitFor(() -> storedValues(homeId).contains("Fresh bread every day"));
        // Editing the text keeps the item's place: it stays third, with order 300.
        assertEquals(300f, storedChildren(homeId).get(2).order, 0f);
    }

    @Test
    public void deletingFromTheEditorRemovesTheItemOnlyWhenConfirmed() throws Exception {
        createSite();
        openEditor();
        String id = freshId();
        tap("Fresh bread daily");
        PageItemTextActivity editor = openNext(activity, PageItemTextActivity.class);

        tapAction(editor, R.string.delete);
        // The negative answer cancels, so the editor stays open and the item is kept.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());

        tapAction(editor, R.string.delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        returnResult(activity, editor);
        assertFalse(itemTexts().contains("Fresh bread daily"));
        // A row never published is only marked as deleted locally (sync state 5).
        waitFor(() -> stored(id).syncState == 5);
    }

    @Test
    public void draggingAnItemMovesItAndStoresItsPlace() throws Exception {
        createSite();
        openEditor();
        String id = freshId();

        // A drop at 10% of Welcome's row height lands above Welcome. The item becomes the first
        // row and gets order 0, before every other child.
        drag(findText(pageList(), "Fresh bread daily"), pageList(), yIn("Welcome", 0.1f));
        assertEquals(Arrays.asList("Fresh bread daily", "Welcome", "Our cakes"), itemTexts().subList(0, 3));
        waitFor(() -> storedValues(homeId).get(0).equals("Fresh bread daily"));
        assertEquals(0f, storedChildren(homeId).get(0).order, 0f);

        // Into the section, below its item: the item changes parent.
        drag(findText(pageList(), "Fresh bread daily"), pageList(), yIn("Our cakes", 0.95f));
        // The stored parent becomes the section, and home keeps only Welcome and the section. The
        // shown list reads as it did at the start because a section's items are shown right after
        // its header.
        waitFor(() -> homeIdOf(id).equals(sectionId));
        assertEquals(Arrays.asList("Chocolate cake", "Fresh bread daily"), storedValues(sectionId));
        assertEquals(Arrays.asList("Welcome", "Our cakes"), storedValues(homeId));
        assertEquals(Arrays.asList("Welcome", "Our cakes", "Section", "Chocolate cake", "Fresh bread daily"), itemTexts());
    }

    private String homeIdOf(String id) {
        return stored(id).parent;
    }

    @Test
    public void sectionMenuDuplicatesTheSectionWithItsItemsAndDeletesIt() throws Exception {
        createSite();
        openEditor();
        View section = pageList().findItemView(sectionId).getItemView();

        section.findViewById(R.id.btnOptions).performClick();
        choosePopup(context.getString(R.string.menu_title_duplicate));
        // Duplicating adds a fourth child to home. The copy's header and its copied "Chocolate
        // cake" are shown right after the original section.
        waitFor(() -> storedChildren(homeId).size() == 4);
        assertEquals(Arrays.asList("Welcome", "Our cakes", "Section", "Chocolate cake", "Our cakes", "Section",
                "Chocolate cake", "Fresh bread daily"), itemTexts());
        PageEntry copy = storedChildren(homeId).get(2);
        // The copy is stored third, at 250, which sorts it after the original section and before
        // "Fresh bread daily" at 300.
        assertEquals(250f, copy.order, 0f);
        assertEquals(Arrays.asList("Chocolate cake"), storedValues(copy.pageId));

        // The sync-state check on sectionId shows that this menu acts on the original section, not
        // on the copy.
        section.findViewById(R.id.btnOptions).performClick();
        choosePopup(context.getString(R.string.menu_title_delete));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Welcome", "Our cakes", "Section", "Chocolate cake", "Fresh bread daily"), itemTexts());
        waitFor(() -> stored(sectionId).syncState == 5);
        List<PageEntry> left = storedChildren(homeId);
        // With the original gone from home's children, the copy moves up to index 1 and its items
        // stay on screen.
        assertEquals(copy.pageId, left.get(1).pageId);
    }
}
