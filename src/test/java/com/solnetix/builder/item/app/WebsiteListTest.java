/*
 * Covers the drawer's website list. It shows rows for stored sites, with the current one marked
 * and a new-website entry last; tapping a row switches sites. When signed in, a refresh menu
 * merges in the sites kept on the server. The refresh test keeps one list view across several
 * refreshes, so the list on screen must be updated in place. It then follows a server deletion, a
 * failed refresh and the opening of a site known only on the server.
 */
package com.solnetix.builder.item.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.item.app.appNew.AppNewActivity;
import com.solnetix.builder.page.download.DownloadInitialFragment;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs J13 and J14: the website list in the drawer, switching, and refreshing it from the server. */
public class WebsiteListTest extends SitesTest {

    /** Opens the drawer's website list and waits for its rows. */
    private static ViewGroup openList(MainActivity main) throws Exception {
        main.findViewById(R.id.drawer).findViewById(R.id.divTitle).performClick();
        // The list view may not exist right after the tap, and its rows appear later, so both are
        // waited for.
        waitFor(() -> main.findViewById(R.id.list) != null && ((ViewGroup) main.findViewById(R.id.list)).getChildCount() > 0);
        return main.findViewById(R.id.list);
    }

    @Test
    public void listShowsTheWebsitesAndSwitchesToAnother() throws Exception {
        AppStateManager.createAppWithData(context, "Bakery", 10);
        AppStateManager.createAppWithData(context, "Florist", 3);
        MainActivity main = openMain();
        String current = drawerName(main);
        // The test does not fix which site opens first, so the other one is derived from the
        // drawer name.
        String other = current.equals("Bakery") ? "Florist" : "Bakery";

        ViewGroup list = openList(main);
        List<String> texts = visibleTexts(list);
        assertTrue(texts.containsAll(Arrays.asList("Bakery", "Florist", main.getString(R.string.local_only), main.getString(R.string.new_website))));
        // The new-website entry is expected as the last visible text.
        assertEquals(main.getString(R.string.new_website), texts.get(texts.size() - 1));
        // The current website is marked, the other one shows its icon.
        assertEquals(View.VISIBLE, rowNamed(list, current).findViewById(R.id.imgCurrent).getVisibility());
        assertEquals(View.GONE, rowNamed(list, other).findViewById(R.id.imgCurrent).getVisibility());
        // Signed out there is no refresh from the server.
        assertEquals(View.GONE, main.findViewById(R.id.appMenuOptions).getVisibility());

        rowNamed(list, other).performClick();
        // Tapping another row starts a new main screen for that site instead of changing this one.
        MainActivity switched = waitForHome(openNext(main, MainActivity.class));
        assertEquals(other, drawerName(switched));

        // "New website" opens the name step, which here offers to choose a template.
        rowNamed(openList(switched), switched.getString(R.string.new_website)).performClick();
        ShadowActivity.IntentForResult request = nextRequest(switched);
        // From the list the name step is requested with code 12, not the 13 of a fresh install,
        // and it offers a template choice.
        assertEquals(12, request.requestCode);
        AppNewActivity newApp = open(AppNewActivity.class, request.intent);
        assertTrue(visibleTexts(newApp).contains(newApp.getString(R.string.choose_template)));
    }

    @Test
    public void refreshAddsTheWebsitesKeptOnTheServer() throws Exception {
        String token = signIn("ann@example.com");
        websiteOnServer(token, "garden-site", "Garden", "Fresh vegetables");
        websiteOnServer(token, "studio-site", "Studio", "Photos");
        String bakery = AppStateManager.createAppWithData(context, "Bakery", 10);
        // The local site is prepared before openMain, so it is the one shown, as the next
        // assertion checks.
        AppStateManager.createPageIfMissing(context, bakery, AppSession.getInstance(context).getUserId());
        MainActivity main = openMain();
        assertEquals("Bakery", drawerName(main));

        ViewGroup list = openList(main);
        // Before a refresh the list holds only the stored site; server sites appear only after it.
        assertNull(rowNamed(list, "Garden"));
        main.findViewById(R.id.appMenuOptions).performClick();
        choosePopup(main.getString(R.string.menu_title_refresh));
        // The waits run on the list taken before the refresh, so the refresh must fill that same
        // view.
        waitFor(() -> rowNamed(list, "Garden") != null && rowNamed(list, "Studio") != null);
        assertEquals(main.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
        assertTrue(visibleTexts(rowNamed(list, "Garden")).contains(main.getString(R.string.published)));
        // A site added by the refresh is stored with timestamp "0" before any of its content is
        // downloaded.
        assertEquals("0", column("garden-site", "timestamp"));

        // A website deleted on the server leaves the list at the next refresh.
        deleteOnServer(token, "studio-site");
        main.findViewById(R.id.appMenuOptions).performClick();
        choosePopup(main.getString(R.string.menu_title_refresh));
        waitFor(() -> rowNamed(list, "Studio") == null);
        // The row is kept with state DELETED and only leaves the list.
        assertEquals("DELETED", column("studio-site", "state"));

        // Without a connection the refresh says so and can be tried again.
        server.stop();
        main.findViewById(R.id.appMenuOptions).performClick();
        choosePopup(main.getString(R.string.menu_title_refresh));
        waitFor(() -> main.getString(R.string.error_contacting_server).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the menu stays enabled, so the refresh can be started again.
        assertTrue(main.findViewById(R.id.appMenuOptions).isEnabled());

        // A website known only on the server opens on its first download.
        rowNamed(list, "Garden").performClick();
        MainActivity garden = openNext(main, MainActivity.class);
        // The new main screen shows DownloadInitialFragment in its container, with a download
        // button, instead of a home page.
        waitFor(() -> garden.getSupportFragmentManager().findFragmentById(R.id.containerActivityMain) instanceof DownloadInitialFragment);
        assertNotNull(garden.findViewById(R.id.btnDownload));
    }
}
