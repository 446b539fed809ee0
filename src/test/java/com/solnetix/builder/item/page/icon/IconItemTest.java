/*
 * Drives an icon item from its drop on the home page through the icon picker and back, and gives a
 * template page an icon through its name screen. Both tests chain screens with openNext and
 * returnResult, so each picker result lands in the screen that opened it before the next step
 * reads it. What is checked is the stored JSON row: the "iconSvg" marker and the full SVG text in
 * "iconData". The picker's last category and its recent list are remembered through AppSession
 * between openings, which the first test relies on when it reopens the picker.
 */
package com.solnetix.builder.item.page.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.item.page.page.PageEditActivity;
import com.solnetix.builder.item.page.page.PageEditNameActivity;
import com.solnetix.builder.page.image.IconActivity;
import com.solnetix.builder.page.image.PictureTest;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J35: pick an icon for an icon item (by category, then from the recent icons) and for a template page. */
public class IconItemTest extends PictureTest {

    /**
     * Picks an icon from a category, stores the item, then edits it and picks the same icon from
     * the recent list, so the second pick depends on what the first one recorded.
     */
    @Test
    public void iconPickedByCategoryThenFromRecent() throws Exception {
        openHomePage();
        dropItem("ITEM_ICON");
        PageItemIconActivity editor = openNext(main, PageItemIconActivity.class);

        // The picker lists the icons of a category of svg/md/list.json; the third "image" one.
        editor.findViewById(R.id.imgIcon).performClick();
        IconActivity picker = openNext(editor, IconActivity.class);
        waitFor(() -> picker.findViewById(R.id.spnFilter).isEnabled());
        // Every category the picker names shows icons.
        RecyclerView grid = picker.findViewById(R.id.list_icons);
        // Positions 1 to 16 are the named categories; position 0 is left out because it lists
        // recently used icons, which are empty at this point.
        for (int category = 1; category < 17; category++) {
            ((Spinner) picker.findViewById(R.id.spnFilter)).setSelection(category);
            settle();
            assertTrue(grid.getAdapter().getItemCount() > 0);
        }
        ((Spinner) picker.findViewById(R.id.spnFilter)).setSelection(10);
        // The SVG text itself is the expected value, since the picker tags each cell and the
        // editor's preview with the text rather than with a path.
        String circle = StringUtils.readAsset(context, "svg/md/image/circle.svg");
        // Category 10 must show exactly three icons, with the circle third, before the tap.
        pickIcon(picker, 3, 2, circle);
        returnResult(editor, picker);
        // The editor's preview carries the picked SVG as its tag, which proves the result came
        // back from the picker.
        assertEquals(circle, editor.findViewById(R.id.imgIcon).getTag(R.id.svg));

        tapAction(editor, R.string.confirm);
        returnResult(main, editor);
        // The item is the only ITEM_ICON row, and it must hang under the page that the list shows.
        JSONObject data = rows("ITEM_ICON").get(0).getJSONObject("data");
        assertEquals(pageList.getPageId(), rows("ITEM_ICON").get(0).getString("parent"));
        assertEquals("iconSvg", data.getString("icon"));
        assertEquals(circle, data.getString("iconData"));
        // The recent key holds the icon's path relative to svg/md, not its SVG text.
        assertEquals("image/circle.svg", AppSession.getInstance(context).getCachedString("KEY_RECENT"));

        // Editing the item: the recent icons come first in the picker's list.
        waitFor(() -> pageList.findViewById(R.id.imgIcon) != null
                && circle.equals(pageList.findViewById(R.id.imgIcon).getTag(R.id.svg)));
        // A tap on the stored item's container opens the editor on that item instead of creating a
        // new one.
        pageList.findViewById(R.id.container).performClick();
        editor = openNext(main, PageItemIconActivity.class);
        editor.findViewById(R.id.imgIcon).performClick();
        IconActivity again = openNext(editor, IconActivity.class);
        waitFor(() -> again.findViewById(R.id.spnFilter).isEnabled());
        // The picker reopens on category 10, the last one used, so that choice outlived the first
        // picker.
        assertEquals(10, ((Spinner) again.findViewById(R.id.spnFilter)).getSelectedItemPosition());
        ((Spinner) again.findViewById(R.id.spnFilter)).setSelection(0);
        // The recent position holds just the one icon picked before, so the count is 1 and the
        // circle sits at index 0.
        pickIcon(again, 1, 0, circle);
        returnResult(editor, again);
        // One step of the size control is what makes the stored icon-size "54" below.
        editor.findViewById(R.id.btnSizePlus).performClick();
        tapAction(editor, R.string.confirm);
        returnResult(main, editor);
        // Still a single row: editing rewrote the existing item rather than adding a second one.
        assertEquals(1, rows("ITEM_ICON").size());
        data = rows("ITEM_ICON").get(0).getJSONObject("data");
        assertEquals("54", data.getJSONObject("style").getString("icon-size"));
        assertEquals(circle, data.getString("iconData"));
    }

    /**
     * The template page is inserted straight into storage, and its settings screen is built
     * directly with the page id, so no page list is involved.
     */
    @Test
    public void templatePageGetsAPickedIcon() throws Exception {
        createSite();
        String templatesId = pageIdOf(appId, "templates");
        PageEntry template = PageHelper.newPage("PAGE", templatesId, 1f, 0,
                "{\"title\":\"Menu card\",\"subtype\":\"template\"}", PageHelper.pageKey(appId, "menu-card"), "");
        PageHelper.insertPage(context, template);

        // The page's settings, as the editor's edit button opens them; its name screen holds the icon.
        PageEditActivity settings = Robolectric.buildActivity(PageEditActivity.class,
                new Intent(context, PageEditActivity.class).putExtra("EXTRA_PAGE_ID", template.pageId)).setup().get();
        // The settings content only becomes visible once the page has loaded; a tap on divName
        // before that could act on nothing.
        waitFor(() -> settings.findViewById(R.id.divContent).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.divName).performClick();
        PageEditNameActivity name = openNext(settings, PageEditNameActivity.class);
        name.findViewById(R.id.imgIcon).performClick();
        IconActivity picker = openNext(name, IconActivity.class);
        waitFor(() -> picker.findViewById(R.id.spnFilter).isEnabled());
        ((Spinner) picker.findViewById(R.id.spnFilter)).setSelection(15);
        String star = StringUtils.readAsset(context, "svg/md/social/star.svg");
        // Category 15 must list three icons, with the star first.
        pickIcon(picker, 3, 0, star);
        returnResult(name, picker);
        // The name screen saves when its toolbar navigation is tapped, and returnResult then hands
        // the result back to the settings screen.
        tapNavigation(name, R.id.toolbar_item);
        returnResult(settings, name);

        waitFor(() -> settings.findViewById(R.id.container_icon).getVisibility() == View.VISIBLE);
        // The page is read back from PageTable, so the assertions check what was stored, not what
        // the screen shows.
        JSONObject data = new JSONObject(PageHelper.firstPage(PageTable.queryById(context, template.pageId)).data);
        assertEquals("iconSvg", data.getString("icon"));
        assertEquals(star, data.getString("iconData"));
    }

    /** Waits for the grid to show its icons, then taps the one at index. */
    private void pickIcon(IconActivity picker, int count, int index, String svg) throws Exception {
        // Wanted icon count, position and SVG text are all given by the caller, so one helper
        // serves every category.
        RecyclerView grid = picker.findViewById(R.id.list_icons);
        // The wait requires both the exact child count and the expected SVG at index, because the
        // grid can briefly show a stale or partly bound list after a category change.
        waitFor(() -> grid.getChildCount() == count && svg.equals(grid.getChildAt(index).findViewById(R.id.icon).getTag(R.id.svg)));
        grid.getChildAt(index).findViewById(R.id.icon).performClick();
        // The click hands the choice back asynchronously, so the helper settles the looper before
        // the caller collects the result.
        settle();
    }
}
