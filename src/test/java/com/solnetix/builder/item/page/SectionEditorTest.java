/*
 * Exercises the section editor: dropping an empty section, filling in its title and styles, and
 * managing its background image from the section's popup menu. Results flow back the same way each
 * time: a child screen finishes, returnResult hands its intent to the parent, and the stored
 * PageEntry is awaited and checked. The style screen's result is merged into the section editor
 * before the section editor's own result reaches the page. storedSection reads the fixture section
 * again on each call so every assertion sees the newest row.
 */
package com.solnetix.builder.item.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.item.page.section.PageItemSectionActivity;
import com.solnetix.builder.item.page.section.SectionStyleActivity;
import com.solnetix.builder.page.image.ImageActivity;
import com.solnetix.builder.page.main.EditorTest;
import com.solnetix.wb.R;

import org.junit.Test;

import java.util.Arrays;

/** J36 sections: title and style, background image and its options. */
public class SectionEditorTest extends EditorTest {

    @Test
    public void newSectionGetsItsTitleAndStyles() throws Exception {
        createSite();
        openEditor();
        // The add toolbar loads its tiles asynchronously, so the test waits for the Empty section
        // tile before dragging it to the end of the list.
        View toolbar = openAddToolbar(0);
        waitFor(() -> findText(toolbar, "Empty section") != null);
        drag(findText(toolbar, "Empty section"), pageList(), pageList().getHeight() - 2);
        PageItemSectionActivity editor = openNext(activity, PageItemSectionActivity.class);
        type(editor, R.id.edtTitle, "Breads");
        ((CheckBox) editor.findViewById(R.id.chkPadding)).setChecked(false);

        // "More styles" opens the style screen; what it returns goes into the section.
        editor.findViewById(R.id.btnStyleMerge).performClick();
        SectionStyleActivity style = openNext(editor, SectionStyleActivity.class);
        ((Spinner) style.findViewById(R.id.spnWidthMax)).setSelection(3);
        settle();
        tapNavigation(style, R.id.toolbar_page);
        // Leaving by the toolbar's navigation finishes the style screen, and its result is passed
        // to the section editor, not to the page.
        assertTrue(style.isFinishing());
        returnResult(editor, style);

        tapAction(editor, R.string.confirm);
        returnResult(activity, editor);
        // The page list shows the new section's title followed by the text Section as its last two
        // item texts.
        assertEquals(Arrays.asList("Breads", "Section"), itemTexts().subList(itemTexts().size() - 2, itemTexts().size()));
        waitFor(() -> storedChildren(homeId).size() == 4);
        PageEntry section = storedChildren(homeId).get(3);
        assertEquals("ITEM_SECTION", section.type);
        assertEquals("Breads", section.ref);
        // The title is stored as the entry's ref, and new sections get the shared page flag.
        assertTrue(section.getPageFlags().isShared());
        assertTrue(section.getStyleJson().optBoolean("has-margin"));
        assertFalse(section.getStyleJson().has("has-padding"));
        assertEquals("1200px", section.getStyleMergeJson().optString("page-max-width"));
    }

    @Test
    public void backgroundImageIsAddedStyledAndRemovedFromTheSectionMenu() throws Exception {
        createSite();
        openEditor();
        View section = pageList().findItemView(sectionId).getItemView();

        // Add: the image screen's pick is stored in the section.
        section.findViewById(R.id.btnOptions).performClick();
        choosePopup(context.getString(R.string.menu_title_add_background));
        Intent pick = nextStarted(activity);
        assertEquals(ImageActivity.class.getName(), pick.getComponent().getClassName());
        // The image screen is started with the action IMAGE_MENU; the faked answer supplies
        // folder, file name, width and height.
        assertEquals("IMAGE_MENU", pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("EXTRA_IMAGE_FOLDER", appId).putExtra("EXTRA_IMAGE_FILENAME", "cakes.jpg")
                .putExtra("EXTRA_IMAGE_WIDTH", 800).putExtra("EXTRA_IMAGE_HEIGHT", 600));
        settle();
        // The picked image is stored in the section's data as backImg, backImgFolder and
        // backImgWidth.
        waitFor(() -> "cakes.jpg".equals(storedSection().getDataJson().optString("backImg")));
        assertEquals(appId, storedSection().getDataJson().optString("backImgFolder"));
        assertEquals(800, storedSection().getDataJson().optInt("backImgWidth"));

        // Options: the background editor saves when leaving it.
        section.findViewById(R.id.btnOptions).performClick();
        choosePopup(context.getString(R.string.menu_title_edit_background));
        // The background options sit in a second popup reached through the edit-background entry.
        choosePopup(context.getString(R.string.menu_title_background_options));
        Intent started = nextStarted(activity);
        assertEquals("SECTION_BACKGROUND", started.getStringExtra("EXTRA_TYPE"));
        // The options screen is the section activity itself, started with EXTRA_TYPE
        // SECTION_BACKGROUND and opened from that exact intent.
        PageItemSectionActivity options = open(PageItemSectionActivity.class, started);
        ((CheckBox) options.findViewById(R.id.chkBackDark)).setChecked(true);
        // Leaving by navigation is what saves, so is-back-dark is stored without a confirm tap,
        // and the image stays set.
        tapNavigation(options, R.id.toolbar_item);
        returnResult(activity, options);
        waitFor(() -> storedSection().getStyleJson().optBoolean("is-back-dark"));
        assertEquals("cakes.jpg", storedSection().getDataJson().optString("backImg"));

        // Remove: the image is cleared, the section stays.
        section.findViewById(R.id.btnOptions).performClick();
        choosePopup(context.getString(R.string.menu_title_edit_background));
        choosePopup(context.getString(R.string.menu_title_remove_image));
        // Removing the image only empties backImg; the section and its text stay on the page.
        waitFor(() -> storedSection().getDataJson().optString("backImg").isEmpty());
        assertTrue(itemTexts().contains("Our cakes"));
    }

    private PageEntry storedSection() {
        // The home page's second stored child is the fixture's section in these tests.
        return storedChildren(homeId).get(1);
    }
}
