/*
 * Tests downloading websites kept on the server: a new device offered its first website, a
 * download that fails because the site was removed, a later start that finds changes, and a start
 * that finds the site deleted. startOnNewDevice signs in, puts two websites on the server and
 * waits until MainActivity shows DownloadInitialFragment. The token it stores in the field is used
 * by the later server changes in the same test. download taps the button and waits for the
 * MainActivity that opens on the home page. Assertions check both the visible texts and the stored
 * rows.
 */
package com.solnetix.builder.page.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.item.app.SitesTest;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Jobs J15 and J16: the first download of a website kept on the server, and later server-side changes. */
public class DownloadWebsiteTest extends SitesTest {

    /**
     * Set by startOnNewDevice and needed by every later server call in the same test.
     */
    private String token;

    /** A signed-in user on a new device: the start offers to download the first of the user's websites. */
    private MainActivity startOnNewDevice() throws Exception {
        token = signIn("ann@example.com");
        websiteOnServer(token, "garden-site", "Garden", "Fresh vegetables");
        websiteOnServer(token, "studio-site", "Studio", "Photos");
        // The first start on this device must end on the download offer.
        return downloadScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static MainActivity downloadScreen(MainActivity main) throws Exception {
        // Waits for the fragment type, then settle lets the fragment finish loading before callers
        // read its views.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.containerActivityMain) instanceof DownloadInitialFragment);
        settle();
        return main;
    }

    /** Downloads the offered website and returns the main screen that opens on it. */
    private MainActivity download(MainActivity main) throws Exception {
        main.findViewById(R.id.btnDownload).performClick();
        // The download restarts MainActivity, and waitForHome waits until the new instance shows
        // the home page.
        return waitForHome(openNext(main, MainActivity.class));
    }

    @Test
    public void firstDownloadStoresTheWebsiteAndOpensIt() throws Exception {
        MainActivity main = startOnNewDevice();
        // garden-site, the first website put on the server, is selected before anything is
        // downloaded.
        assertEquals("garden-site", AppSession.getInstance(context).getAppId());
        assertTrue(visibleTexts(main).contains(main.getString(R.string.download_website)));

        MainActivity home = download(main);
        assertEquals("Garden", drawerName(home));
        assertTrue(visibleTexts(home).contains("Fresh vegetables"));
        // Exactly one home page row under garden-site, and one text item under its home page.
        assertEquals(Arrays.asList("PAGE PAGE:garden-site:home 0"), rowsUnder("garden-site"));
        assertEquals(Arrays.asList("ITEM_TEXT  0"), rowsUnder("garden-site-home"));
        // A nonzero timestamp marks garden-site as downloaded.
        assertNotEquals("0", column("garden-site", "timestamp"));
        // The other website stays known only on the server until it is opened.
        assertEquals("0", column("studio-site", "timestamp"));
    }

    @Test
    public void websiteGoneFromTheServerCannotBeDownloaded() throws Exception {
        MainActivity main = startOnNewDevice();
        // Deleting after the offer is shown means the tap itself meets the missing site.
        deleteOnServer(token, "garden-site");
        main.findViewById(R.id.btnDownload).performClick();
        waitFor(() -> visibleTexts(main).contains(main.getString(R.string.website_not_found)));
        Button retry = main.findViewById(R.id.btnDownload);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(main.getString(R.string.retry), retry.getText().toString());
        // The failed download stores no rows for garden-site, and the same button now reads retry.
        assertEquals(Arrays.asList(), rowsUnder("garden-site"));
    }

    @Test
    public void changesMadeOnAnotherDeviceAreDownloaded() throws Exception {
        download(startOnNewDevice());
        // Another device adds a text and rewrites the first one.
        saveOnServer(token, "garden-site", text("garden-site-more", "garden-site-home", "Open on Sundays"),
                text("garden-site-text", "garden-site-home", "Fresh fruit"));

        // coldStart runs the start anew; it must notice the server changes and request
        // DownloadUpdateActivity with request code 31.
        MainActivity main = waitForHome(coldStart());
        ShadowActivity.IntentForResult request = nextRequest(main);
        assertEquals(31, request.requestCode);
        DownloadUpdateActivity update = open(DownloadUpdateActivity.class, request.intent);
        assertTrue(visibleTexts(update).contains(update.getString(R.string.updates_found)));
        update.findViewById(R.id.btnDownload).performClick();
        // Confirming passes the update screen's result back to MainActivity, which then restarts
        // on the updated site.
        returnResult(main, update);

        MainActivity home = waitForHome(openNext(main, MainActivity.class));
        assertTrue(visibleTexts(home).containsAll(Arrays.asList("Fresh fruit", "Open on Sundays")));
        // Two text rows under the home page now, shown as Fresh fruit and Open on Sundays.
        assertEquals(Arrays.asList("ITEM_TEXT  0", "ITEM_TEXT  0"), rowsUnder("garden-site-home"));
    }

    @Test
    public void websiteDeletedOnTheServerLeavesThisDevice() throws Exception {
        download(startOnNewDevice());
        deleteOnServer(token, "garden-site");

        MainActivity main = waitForHome(coldStart());
        // The check marks it deleted and the start goes on with the user's other website.
        MainActivity next = downloadScreen(openNext(main, MainActivity.class));
        // The local row is kept with state DELETED rather than removed, and the session moves on
        // to studio-site, whose download is offered next.
        assertEquals("DELETED", column("garden-site", "state"));
        assertEquals("studio-site", AppSession.getInstance(context).getAppId());
        assertTrue(visibleTexts(next).contains(next.getString(R.string.download_website)));
    }
}
