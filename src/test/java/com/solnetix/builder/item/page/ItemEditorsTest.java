/*
 * Tests the page item editors end to end. Each test stores a site and opens its editor first,
 * because the helpers read the page list and the main activity that opening sets up. add drops a
 * tile near the bottom of the list and opens the editor the app starts. The test fills the
 * editor's fields. save then confirms, hands the result back to the page and waits for the stored
 * children to grow by one. pickPage answers the page picker that an editor started, so it must
 * follow the click that opened the picker.
 */
package com.solnetix.builder.item.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.item.page.code.PageItemCodeActivity;
import com.solnetix.builder.item.page.divider.PageItemDividerActivity;
import com.solnetix.builder.item.page.linker.PageItemLinkerActivity;
import com.solnetix.builder.item.page.linksection.PageItemLinkSectionActivity;
import com.solnetix.builder.item.page.nav.PageItemNavActivity;
import com.solnetix.builder.item.page.spacer.PageItemSpacerActivity;
import com.solnetix.builder.item.page.widget.youtube.PageItemWidgetYoutubeActivity;
import com.solnetix.builder.page.main.EditorTest;
import com.solnetix.builder.page.pages.PagesActivity;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J39 divider, spacer, HTML code, link/button, link to section, YouTube and navigation items. */
public class ItemEditorsTest extends EditorTest {

    /** Drops the tile at the end of the page and opens the editor the app starts for it. */
    private <T extends Activity> T add(String type, Class<T> editor) throws Exception {
        // The drop point is two pixels above the list's bottom edge, so the new item lands after
        // the items already shown; the spacer test relies on this when it checks the order values.
        dropTile(type, pageList().getHeight() - 2);
        return openNext(activity, editor);
    }

    /** Saves the editor and hands its result to the page; returns the stored new item. */
    private PageEntry save(Activity editor) throws Exception {
        // The count is taken before confirming, and the new item is expected at that index: with 3
        // stored children, the wait is for 4 and get(3) is returned. That only holds because add
        // places items last.
        int count = storedChildren(homeId).size();
        tapAction(editor, R.string.confirm);
        returnResult(activity, editor);
        // The store is polled for exactly one more child, so a save that adds nothing never
        // satisfies the wait.
        waitFor(() -> storedChildren(homeId).size() == count + 1);
        return storedChildren(homeId).get(count);
    }

    /** Answers the page picker (PagesActivity) the editor opened, as it answers a chosen page. */
    private void pickPage(Activity editor, String alias) throws Exception {
        // getNextStartedActivity consumes the newest started intent, so any other activity started
        // after the picker would be taken here instead.
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(PagesActivity.class.getName(), picker.getComponent().getClassName());
        // A missing extra reads as -1 and fails, so this checks both that the editor sends the
        // type and its value.
        assertEquals(1, picker.getIntExtra("EXTRA_TYPE", -1));
        // The reply carries the alias together with the stored id looked up for it, so the editor
        // receives a page that really exists.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_PAGE_ALIAS", alias).putExtra("EXTRA_PAGE_ID", pageIdOf(appId, alias)));
        settle();
    }

    @Test
    public void dividerAndSpacerKeepTheirChosenSizes() throws Exception {
        createSite();
        openEditor();
        PageItemDividerActivity divider = add("ITEM_DIVIDER", PageItemDividerActivity.class);
        ((RadioGroup) divider.findViewById(R.id.rdHeight)).check(R.id.height_large);
        ((Spinner) divider.findViewById(R.id.spnWidth)).setSelection(3);
        // The two style choices made above must reach the stored entry's style JSON through save.
        PageEntry line = save(divider);
        assertEquals("ITEM_DIVIDER", line.type);
        assertEquals("HEIGHT_LARGE", line.getStyleJson().optString("height"));
        // Spinner position 3 is expected to be stored as the width text 25%.
        assertEquals("25%", line.getStyleJson().optString("width"));

        PageItemSpacerActivity spacer = add("ITEM_SPACER", PageItemSpacerActivity.class);
        ((RadioGroup) spacer.findViewById(R.id.rdSpacing)).check(R.id.spacing_large);
        PageEntry space = save(spacer);
        assertEquals("ITEM_SPACER", space.type);
        assertEquals("SPACING_LARGE", space.getStyleJson().optString("spacing"));
        assertTrue(space.order > line.order);
        // The list count includes every shown row, so it also depends on what createSite stores,
        // not only on the two new items.
        assertEquals(5, pageList().items.size());
    }

    @Test
    public void htmlCodeIsShownOnlyWhileEditing() throws Exception {
        createSite();
        openEditor();
        PageItemCodeActivity editor = add("ITEM_CODE", PageItemCodeActivity.class);
        type(editor, R.id.edtTitle, "Visitor counter");
        type(editor, R.id.edtCode, "<script>count()</script>");
        PageEntry code = save(editor);
        assertEquals("<script>count()</script>", code.getDataJson().optString("code"));
        // While editing, the code item shows its title in the list.
        assertTrue(itemTexts().contains("Visitor counter"));

        // Preview starts another main screen, and openMain switches the checks to it, where the
        // title must be absent.
        activity.findViewById(R.id.actionPreview).performClick();
        openMain(nextStarted(activity));
        assertFalse(itemTexts().contains("Visitor counter"));
    }

    @Test
    public void buttonLeadsToThePageChosenInThePicker() throws Exception {
        createSite();
        // This gives the about page content, which is later used to prove the button navigated
        // there.
        insert("ITEM_TEXT", pageIdOf(appId, "about"), 100, "{\"value\":\"We bake since 1990\"}");
        openEditor();
        PageItemLinkerActivity editor = add("ITEM_LINKER", PageItemLinkerActivity.class);
        // A new linker item starts as a button.
        assertEquals(R.id.type_button, ((RadioGroup) editor.findViewById(R.id.rdType)).getCheckedRadioButtonId());
        type(editor, R.id.edtTitle, "Meet us");
        // Choosing "link to a page" opens the page picker at once.
        ((Spinner) editor.findViewById(R.id.spnClick)).setSelection(0);
        settle();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        // Cancelling the picker leaves the editor with no page chosen.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_CANCELED, null);
        settle();

        // Without a page the button is refused.
        tapAction(editor, R.string.confirm);
        // A refused confirm keeps the editor open and only shows a toast.
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.page_not_informed), ShadowToast.getTextOfLatestToast());

        // Tapping the page row starts the picker again, and pickPage answers it.
        editor.findViewById(R.id.divLinkPagePage).performClick();
        pickPage(editor, "about");
        PageEntry button = save(editor);
        JSONObject data = button.getDataJson();
        assertTrue(data.optBoolean("isButton"));
        assertEquals("LINKPAGE", data.optString("clickType"));
        assertEquals("about", data.getJSONObject("clickData").optString("pageAlias"));

        // Tapping the saved button's title must open the about page and show its text.
        tap("Meet us");
        waitFor(() -> "about".equals(pageAlias()) && itemTexts().contains("We bake since 1990"));
    }

    @Test
    public void linkToSectionShowsTheChosenSectionOfAnotherPage() throws Exception {
        createSite();
        // insert returns the new section's id, which is used as the parent of the text below. The
        // section's alias is team.
        String team = insert("ITEM_SECTION", pageIdOf(appId, "about"), 100, "{\"title\":\"Team\"}", "team", true);
        insert("ITEM_TEXT", team, 100, "{\"value\":\"Anna and Ben\"}");
        openEditor();
        PageItemLinkSectionActivity editor = add("ITEM_LINK_SECTION", PageItemLinkSectionActivity.class);

        // With neither page nor section chosen, the section check is the one that refuses.
        tapAction(editor, R.string.confirm);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.page_section_not_informed), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.divLinkPagePage).performClick();
        pickPage(editor, "about");
        editor.findViewById(R.id.divLinkPageSection).performClick();
        // The sections dialog appears only after a page is picked and its sections are loaded, so
        // the test polls for it to show.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog sections = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about page holds exactly one section, so the list has one row.
        assertEquals(1, sections.getListView().getCount());
        sections.getListView().performItemClick(null, 0, 0);
        settle();

        PageEntry link = save(editor);
        assertEquals("team", link.getDataJson().getJSONObject("clickData").optString("sectionAlias"));
        waitFor(() -> itemTexts().contains("Anna and Ben"));
        // Besides the section's content, the list shows a label built from the page alias and the
        // section alias.
        assertTrue(itemTexts().contains(context.getString(R.string.link_section_target, "about", "team")));
    }

    @Test
    public void youtubeItemKeepsTheVideoIdOfTheAddress() throws Exception {
        createSite();
        openEditor();
        PageItemWidgetYoutubeActivity editor = add("ITEM_WIDGET_YOUTUBE", PageItemWidgetYoutubeActivity.class);
        // An empty address is refused with the required error.
        tapAction(editor, R.string.confirm);
        assertEquals(editor.getString(R.string.required), errorOf(editor, R.id.edtVideo).toString());

        // Another host's address, or text that can't be an id, gives no id.
        for (String bad : new String[] {"https://vimeo.com/76979871", "not a video link"}) {
            // An address from another host or plain text yields no id and gets the same required
            // error.
            type(editor, R.id.edtVideo, bad);
            tapAction(editor, R.string.confirm);
            assertEquals(editor.getString(R.string.required), errorOf(editor, R.id.edtVideo).toString());
        }

        type(editor, R.id.edtTitle, "How we bake");
        // Only the id is kept, without the short host and the query: the address here stores
        // dQw4w9WgXcQ, and the ?t=42 part is dropped.
        type(editor, R.id.edtVideo, "https://youtu.be/dQw4w9WgXcQ?t=42");
        PageEntry video = save(editor);
        assertEquals("ITEM_WIDGET_YOUTUBE", video.type);
        assertEquals("dQw4w9WgXcQ", video.getDataJson().optString("videoId"));
        assertTrue(itemTexts().contains("How we bake"));
    }

    @Test
    public void navigationBarNeedsAMenuAndShowsTheSiteName() throws Exception {
        createSite();
        openEditor();
        PageItemNavActivity editor = add("ITEM_NAV", PageItemNavActivity.class);
        // The menu field is cleared first, so the empty case is checked whatever the editor fills
        // in.
        type(editor, R.id.edtMenu, "");
        tapAction(editor, R.string.confirm);
        assertEquals(editor.getString(R.string.required), errorOf(editor, R.id.edtMenu).toString());

        type(editor, R.id.edtMenu, "main");
        PageEntry nav = save(editor);
        assertEquals("ITEM_NAV", nav.type);
        // The reference is composed as @MENU:, the app id, a colon and the menu name.
        assertEquals("@MENU:" + appId + ":main", nav.ref);
        // The navigation bar displays the stored site's name.
        assertTrue(itemTexts().contains("Bakery Site"));
    }
}
