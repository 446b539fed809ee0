/*
 * Edits a page through its settings screen and the screens it opens for name, search and style.
 * Each sub-screen saves when its toolbar navigation is tapped, returnResult hands the result to
 * the settings screen, and the stored JSON of the page is then checked by alias. Checks that are
 * refused leave the name screen open and the stored page as it was. The last test reaches a
 * template through the pages screen, then gives it an icon.
 */
package com.solnetix.builder.item.page.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.page.image.IconActivity;
import com.solnetix.builder.page.pages.PagesActivity;
import com.solnetix.builder.page.pages.PagesAppTest;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;

/** J29-J31: a page's name, alias, visibility, search settings and style, from the page's settings. */
public class PageEditTest extends PagesAppTest {

    /**
     * The settings content only becomes visible once the page has loaded; the callers click inside
     * it right away.
     */
    private PageEditActivity openPageSettings() throws Exception {
        currentPage().getView().findViewById(R.id.btnEditPage).performClick();
        PageEditActivity settings = openNext(main, PageEditActivity.class);
        waitFor(() -> settings.findViewById(R.id.divContent).getVisibility() == View.VISIBLE);
        return settings;
    }

    private PageEditNameActivity openNameEditor(PageEditActivity settings) throws Exception {
        settings.findViewById(R.id.divName).performClick();
        return openNext(settings, PageEditNameActivity.class);
    }

    /**
     * Saving a new title and a free-text alias, with the private flag set, moves the page to a new
     * alias and marks it private in the toolbar.
     */
    @Test
    public void renameWithNewAliasAndPrivateFlag() throws Exception {
        createWebsite();
        addPage(homeId, "About us", "about", 1);
        addPage(homeId, "Menu", "menu", 2);
        startMain();
        showPage("About us", "about");

        PageEditActivity settings = openPageSettings();
        PageEditNameActivity name = openNameEditor(settings);
        type(name, R.id.edtName, "Our story");
        // The alias typed with a space and "!" is stored as "Our-story": the space becomes a
        // hyphen and the "!" is dropped.
        type(name, R.id.edtAlias, "Our story!");
        ((CheckBox) name.findViewById(R.id.chkVisibilityPrivate)).setChecked(true);
        tapNavigation(name, R.id.toolbar_item);
        returnResult(settings, name);
        waitFor(() -> visibleTexts(settings).contains("Our story"));

        PageEntry stored = page("Our-story");
        assertEquals("Our story", stored.getDataJson().optString("title"));
        assertTrue(stored.getPageFlags().isDefault());
        // The page was re-keyed, so the old alias no longer finds anything.
        assertNull(page("about"));
        tapNavigation(settings, R.id.toolbar_page);
        returnResult(main, settings);
        waitFor(() -> visibleTexts(main).contains("Our story"));
        assertEquals(View.VISIBLE, currentPage().getView().findViewById(R.id.imgToolbarPrivate).getVisibility());
    }

    /**
     * An alias used by another page, a reserved alias and an empty name are each refused with
     * their own error.
     */
    @Test
    public void usedReservedOrEmptyNamesAreRefused() throws Exception {
        createWebsite();
        addPage(homeId, "About us", "about", 1);
        addPage(homeId, "Menu", "menu", 2);
        startMain();
        showPage("About us", "about");
        PageEditActivity settings = openPageSettings();
        PageEditNameActivity name = openNameEditor(settings);

        // "menu" belongs to the other page added above.
        type(name, R.id.edtAlias, "menu");
        tapNavigation(name, R.id.toolbar_item);
        settle();
        assertEquals(name.getString(R.string.name_used), errorOf(name, R.id.edtAlias));
        type(name, R.id.edtAlias, "api");
        tapNavigation(name, R.id.toolbar_item);
        assertEquals(name.getString(R.string.name_reserved), errorOf(name, R.id.edtAlias));
        // The alias is put back to the page's own one, so the only error left is the empty name.
        type(name, R.id.edtAlias, "about");
        type(name, R.id.edtName, "");
        tapNavigation(name, R.id.toolbar_item);
        assertEquals(name.getString(R.string.required), errorOf(name, R.id.edtName));
        settle();

        assertFalse(name.isFinishing());
        // The stored title is unchanged, so none of the refused saves went through.
        assertEquals("About us", page("about").getDataJson().optString("title"));
    }

    /**
     * Deleting the shown page leaves the main screen on home.
     */
    @Test
    public void deletedPageIsLeftForThePageBefore() throws Exception {
        createWebsite();
        String aboutId = addPage(homeId, "About us", "about", 1);
        startMain();
        showPage("About us", "about");
        PageEditActivity settings = openPageSettings();
        PageEditNameActivity name = openNameEditor(settings);

        tapAction(name, R.string.delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // A page kept only on this device is marked for local deletion.
        waitFor(() -> syncState(aboutId) == 5);
        returnResult(settings, name);
        // The settings screen closes, because the page it was editing is gone.
        assertTrue(settings.isFinishing());
        returnResult(main, settings);
        waitFor(() -> "home".equals(currentAlias()));
    }

    /**
     * The home page's alias field is disabled, so renaming changes the title only.
     */
    @Test
    public void homePageKeepsItsAliasWhenRenamed() throws Exception {
        createWebsite();
        startMain();
        PageEditActivity settings = openPageSettings();
        PageEditNameActivity name = openNameEditor(settings);

        assertFalse(name.findViewById(R.id.edtAlias).isEnabled());
        type(name, R.id.edtName, "Welcome");
        tapNavigation(name, R.id.toolbar_item);
        returnResult(settings, name);
        waitFor(() -> visibleTexts(settings).contains("Welcome"));

        assertEquals("Welcome", page("home").getDataJson().optString("title"));
        tapNavigation(settings, R.id.toolbar_page);
        returnResult(main, settings);
        waitFor(() -> visibleTexts(main).contains("Welcome"));
        assertEquals("home", currentAlias());
    }

    /**
     * Search fields are stored in the page data; a flag that is unchecked is removed rather than
     * stored as false.
     */
    @Test
    public void searchSettingsAreStoredAndClearedFlagsRemoved() throws Exception {
        createWebsite();
        addPage(homeId, "About us", "about", 1);
        startMain();
        showPage("About us", "about");
        PageEditActivity settings = openPageSettings();

        settings.findViewById(R.id.divSearch).performClick();
        PageEditSearchActivity seo = openNext(settings, PageEditSearchActivity.class);
        type(seo, R.id.edtWebTitle, "About the bakery");
        type(seo, R.id.edtWebDescription, "Bread since 1920");
        ((CheckBox) seo.findViewById(R.id.chkWebNoIndex)).setChecked(true);
        tapNavigation(seo, R.id.toolbar_item);
        returnResult(settings, seo);
        // The save is asynchronous; the stored webTitle marks that it has finished.
        waitFor(() -> page("about").getDataJson().has("webTitle"));
        JSONObject data = page("about").getDataJson();
        assertEquals("About the bakery", data.optString("webTitle"));
        assertEquals("Bread since 1920", data.optString("webDescription"));
        assertTrue(data.optBoolean("isWebNoIndex"));
        // The flag that was never checked is not written at all.
        assertFalse(data.has("isWebNoFollow"));

        settings.findViewById(R.id.divSearch).performClick();
        seo = openNext(settings, PageEditSearchActivity.class);
        assertTrue(((CheckBox) seo.findViewById(R.id.chkWebNoIndex)).isChecked());
        ((CheckBox) seo.findViewById(R.id.chkWebNoIndex)).setChecked(false);
        tapNavigation(seo, R.id.toolbar_item);
        returnResult(settings, seo);
        // Unchecking a stored flag deletes its key.
        waitFor(() -> !page("about").getDataJson().has("isWebNoIndex"));
        // The title shows that saving search settings kept the rest of the data.
        assertEquals("About us", page("about").getDataJson().optString("title"));
    }

    @Test
    public void pageStyleIsStored() throws Exception {
        createWebsite();
        addPage(homeId, "About us", "about", 1);
        startMain();
        showPage("About us", "about");
        PageEditActivity settings = openPageSettings();

        settings.findViewById(R.id.divStyle).performClick();
        PageEditStyleActivity style = openNext(settings, PageEditStyleActivity.class);
        ((Spinner) style.findViewById(R.id.spnWidthMax)).setSelection(3);
        settle();
        tapNavigation(style, R.id.toolbar_page);
        returnResult(settings, style);

        JSONObject styleMerge = page("about").getDataJson().optJSONObject("styleMerge");
        assertEquals("1200px", styleMerge.optString("page-max-width"));
        assertEquals("About us", page("about").getDataJson().optString("title"));
    }

    /**
     * A template chosen on the pages screen becomes the shown page, and an icon picked on its name
     * screen is stored with it.
     */
    @Test
    public void templateIconIsPickedAndStored() throws Exception {
        createWebsite();
        addTemplate("Promo", "promo");
        startMain();
        PagesActivity pages = openPages();
        row(pages, "Templates").findViewById(R.id.divItem).performClick();
        waitFor(() -> visibleTexts(pages).contains("Promo"));
        row(pages, "Promo").findViewById(R.id.divItem).performClick();
        // A tap on a template row closes the pages screen and shows that page on the main screen.
        returnResult(main, pages);
        waitFor(() -> "promo".equals(currentAlias()));

        PageEditActivity settings = openPageSettings();
        PageEditNameActivity name = openNameEditor(settings);
        name.findViewById(R.id.imgIcon).performClick();
        IconActivity icons = openNext(name, IconActivity.class);
        RecyclerView list = icons.findViewById(R.id.list_icons);
        ((Spinner) icons.findViewById(R.id.spnFilter)).setSelection(1); // first category after "Recent"
        // The wait includes the cell's SVG tag, because the cell can be laid out before its icon
        // is bound.
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.icon).getTag(R.id.svg) != null);
        String svg = (String) list.getChildAt(0).findViewById(R.id.icon).getTag(R.id.svg);
        list.getChildAt(0).findViewById(R.id.icon).performClick();
        returnResult(name, icons);
        tapNavigation(name, R.id.toolbar_item);
        returnResult(settings, name);
        waitFor(() -> page("promo").getDataJson().has("iconData"));

        JSONObject data = page("promo").getDataJson();
        assertEquals("iconSvg", data.optString("icon"));
        assertEquals(svg, data.optString("iconData"));
        // The template subtype survives the name save.
        assertEquals("template", data.optString("subtype"));
        waitFor(() -> settings.findViewById(R.id.container_icon).getVisibility() == View.VISIBLE);
    }
}
