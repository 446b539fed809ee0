/*
 * Drives the add-item toolbar on the editor's home page and checks both the screen and the stored
 * rows. A dropped title opens the text editor, and its confirmed text appears where it was
 * dropped. An empty text is refused and leaving adds nothing, while the empty form goes in with no
 * editor at all. Each test counts stored children against the three that createSite puts on the
 * home page.
 */
package com.solnetix.builder.page.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioGroup;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.item.page.text.PageItemTextActivity;
import com.solnetix.wb.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** J33 add-item toolbar and drop, J34 text and title editor. */
public class AddItemTest extends EditorTest {

    @Test
    public void droppedTitleIsWrittenInItsEditorAndShowsWhereItWasDropped() throws Exception {
        createSite();
        openEditor();

        // The floating button opens the toolbar; dragging a tile hides it again.
        dropTile("ITEM_TITLE", yIn("Welcome", 0.9f));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_TOOLBAR").isHidden());

        // The drop at 0.9 of the Welcome row's height is in its lower part, so the new item is
        // expected right after Welcome.
        PageItemTextActivity editor = openNext(activity, PageItemTextActivity.class);
        // A dropped title opens with H1 chosen; switching to H2 is what the stored type is later
        // checked against.
        assertEquals(R.id.type_texth1, ((RadioGroup) editor.findViewById(R.id.rdType)).getCheckedRadioButtonId());
        ((RadioGroup) editor.findViewById(R.id.rdType)).check(R.id.type_texth2);
        type(editor, R.id.edtText, "Fresh every morning");
        tapAction(editor, R.string.confirm);
        returnResult(activity, editor);

        assertEquals(Arrays.asList("Welcome", "Fresh every morning", "Our cakes"), itemTexts().subList(0, 3));
        // The test waits until four children are stored: the three from createSite plus the new
        // one.
        waitFor(() -> storedChildren(homeId).size() == 4);
        PageEntry stored = storedChildren(homeId).get(1);
        assertEquals("ITEM_TEXT", stored.type);
        // Dropped between Welcome at order 100 and the section at order 200, the item gets their
        // midpoint, 150.
        assertEquals(150f, stored.order, 0f);
        assertEquals("Fresh every morning", stored.getDataJson().optString("value"));
        assertEquals("H2", stored.getDataJson().optString("type"));
    }

    @Test
    public void emptyTextIsRefusedAndLeavingTheEditorAddsNothing() throws Exception {
        createSite();
        openEditor();
        List<String> before = itemTexts();
        // Two pixels above the list's bottom puts the drop below the last item.
        dropTile("ITEM_TEXT", pageList().getHeight() - 2);
        PageItemTextActivity editor = openNext(activity, PageItemTextActivity.class);

        tapAction(editor, R.string.confirm);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.required), errorOf(editor, R.id.edtText).toString());

        tapNavigation(editor, R.id.toolbar_item);
        returnResult(activity, editor);
        // Leaving through the toolbar's navigation must report RESULT_CANCELED, and neither the
        // screen nor the database changes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(before, itemTexts());
        assertEquals(3, storedChildren(homeId).size());
    }

    @Test
    public void droppingTheEmptyFormInsertsItWithoutAnEditor() throws Exception {
        createSite();
        openEditor();
        android.view.View toolbar = openAddToolbar(0);
        // The tile is looked for in tab 0, the sections tab, and the test waits until it shows.
        waitFor(() -> findText(toolbar, "Empty form") != null);
        drag(findText(toolbar, "Empty form"), pageList(), pageList().getHeight() - 2);

        // No activity was started, so the form went in without any editor.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(itemTexts().contains("Send"));
        waitFor(() -> storedChildren(homeId).size() == 4);
        // Dropped at the bottom, the form is the fourth child, after Fresh bread daily at order
        // 300.
        PageEntry form = storedChildren(homeId).get(3);
        assertEquals("FORM", form.type);
        assertEquals("Contact form", form.getDataJson().optString("name"));
        assertTrue(form.getPageFlags().isShared());
    }
}
