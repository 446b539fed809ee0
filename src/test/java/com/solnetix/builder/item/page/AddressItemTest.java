/*
 * Checks the address item in the page editor under Robolectric, where the map screen opens but
 * shows only the maps library's notice, so no new point can be picked. One test drops a new
 * address tile and confirms the map screen refuses to close without a point. The other inserts a
 * stored address, passes it through the map screen unchanged, and then deletes it from the item's
 * menu. Both rely on the inherited editor fixtures to create the site, open the editor and wait on
 * stored rows.
 */
package com.solnetix.builder.item.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.solnetix.builder.item.page.address.PageItemAddressActivity;
import com.solnetix.builder.page.main.EditorTest;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * J37 address items. There are no Play services here, so the maps (the real play-services-maps)
 * open but stay empty, showing the library's own notice: a new point can't be picked on them.
 */
public class AddressItemTest extends EditorTest {

    /**
     * Matched as a substring of all visible texts joined by spaces, so any text around the notice
     * doesn't matter.
     */
    private static final String NO_PLAY_SERVICES = "won't run without Google Play services";

    @Test
    public void newAddressCantBeLeftWithoutAPoint() throws Exception {
        createSite();
        openEditor();
        // Dropping two pixels above the list's bottom edge places the tile after the existing
        // items.
        dropTile("ITEM_ADDRESS", pageList().getHeight() - 2);
        PageItemAddressActivity map = openNext(activity, PageItemAddressActivity.class);
        assertTrue(String.join(" ", visibleTexts(map)).contains(NO_PLAY_SERVICES));

        tapNavigation(map, R.id.toolbar_item);
        assertFalse(map.isFinishing());
        assertEquals(map.getString(R.string.mark_location), ShadowToast.getTextOfLatestToast());
        // The home page still holds its three starting children, which proves the refused screen
        // stored nothing.
        assertEquals(3, storedChildren(homeId).size());
    }

    @Test
    public void storedAddressIsShownEditedAndDeleted() throws Exception {
        createSite();
        String id = insert("ITEM_ADDRESS", homeId, 400, "{\"latitude\":48.2,\"longitude\":16.37,\"zoom\":15}");
        openEditor();
        View item = pageList().findItemView(id).getItemView();
        assertTrue(String.join(" ", visibleTexts(item)).contains(NO_PLAY_SERVICES));

        // The editor returns the point it was given; the item is stored again with it.
        item.findViewById(R.id.btnItemEdit).performClick();
        PageItemAddressActivity map = openNext(activity, PageItemAddressActivity.class);
        tapNavigation(map, R.id.toolbar_item);
        returnResult(activity, map);
        // The usePlace key appears only once the returned result has been written back, so waiting
        // on it avoids reading the stale row; index 3 is where the inserted item sits among the
        // home page's children.
        waitFor(() -> storedChildren(homeId).get(3).getDataJson().has("usePlace"));
        JSONObject data = storedChildren(homeId).get(3).getDataJson();
        // A delta of 0 demands exact equality, since the doubles should come back exactly as
        // inserted above.
        assertEquals(48.2, data.getDouble("latitude"), 0);
        assertEquals(16.37, data.getDouble("longitude"), 0);
        assertEquals(15, data.getDouble("zoom"), 0);

        // Its menu deletes it after confirmation.
        item.findViewById(R.id.btnOptions).performClick();
        choosePopup(context.getString(R.string.menu_title_delete));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until the stored entry's syncState reaches 5; the row can no longer be found in
        // the visible list, so -1 is expected.
        waitFor(() -> stored(id).syncState == 5);
        assertEquals(-1, pageList().indexOfItem(id));
    }
}
