/*
 * Drives website settings through copying, deleting and unpublishing. openSettings records in main
 * the screen it started from, and later steps hand the settings results back to that screen.
 * settingsOfDownloadedWebsite builds a published site: it signs in, puts the site on the server
 * and downloads it after a cold start. The delete entry's label tells a published site from a
 * local one. Stored columns and server replies then confirm each outcome.
 */
package com.solnetix.builder.item.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.item.app.app.AppEditActivity;
import com.solnetix.builder.item.tools.ToolCopyAppActivity;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs J22 and J23: copy a website, delete a local one, unpublish a published one. */
public class CopyDeleteWebsiteTest extends SitesTest {

    /**
     * The main screen that opened settings. Results from settings are returned to it, and after a
     * copy or delete it starts the next main screen.
     */
    private MainActivity main;
    /**
     * Access token of the signed-in user, kept for calling the server after unpublishing.
     */
    private String token;

    /** Opens the current website's settings from the drawer. */
    private AppEditActivity openSettings(MainActivity from) throws Exception {
        main = from;
        main.findViewById(R.id.actionSettings).performClick();
        ShadowActivity.IntentForResult request = nextRequest(main);
        // The settings screen is started for a result with this request code. That is why its
        // result is later handed back with returnResult.
        assertEquals(14, request.requestCode);
        AppEditActivity settings = open(AppEditActivity.class, request.intent);
        // The settings are tapped only after divContent shows, which the test takes as the sign
        // that loading has finished.
        waitFor(() -> settings.findViewById(R.id.divContent).getVisibility() == View.VISIBLE);
        return settings;
    }

    /**
     * The text switches between the unpublish and the delete-local wording, so tests read it to
     * learn whether the site is published.
     */
    private static String deleteLabel(AppEditActivity settings) {
        return ((TextView) settings.findViewById(R.id.txtDelWeb)).getText().toString();
    }

    /** Taps the delete entry and confirms the dialog. */
    private static void deleteAndConfirm(AppEditActivity settings) throws Exception {
        settings.findViewById(R.id.divDelWeb).performClick();
        // settle lets the confirmation dialog appear before answerDialog presses its positive
        // button.
        settle();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** A website of the signed-in user kept on the server, downloaded at the start, its settings opened. */
    private AppEditActivity settingsOfDownloadedWebsite() throws Exception {
        token = signIn("ann@example.com");
        websiteOnServer(token, "garden-site", "Garden", "Fresh vegetables");
        // A cold start drops the session held in memory, so the main screen starts from stored
        // data and offers the server site for download.
        MainActivity start = coldStart();
        waitFor(() -> start.findViewById(R.id.btnDownload) != null);
        start.findViewById(R.id.btnDownload).performClick();
        // The download starts a new main screen, and its settings are opened once its home page
        // shows.
        return openSettings(waitForHome(openNext(start, MainActivity.class)));
    }

    @Test
    public void copyOpensTheCopyWithTheWholeTree() throws Exception {
        String bakery = AppStateManager.createAppWithData(context, "Bakery", 10);
        AppEditActivity settings = openSettings(openMain());
        settings.findViewById(R.id.divCopy).performClick();
        ToolCopyAppActivity copy = openNext(settings, ToolCopyAppActivity.class);

        TextInputLayout name = copy.findViewById(R.id.edtName);
        copy.findViewById(R.id.btnCopy).performClick();
        // Copying with an empty name only sets the field error. The copy runs after a name is
        // typed.
        assertEquals(copy.getString(R.string.name_not_informed), String.valueOf(name.getError()));
        EditText field = name.getEditText();
        field.setText("Bakery copy");
        copy.findViewById(R.id.btnCopy).performClick();
        waitFor(() -> copy.findViewById(R.id.btnGo).getVisibility() == View.VISIBLE);
        assertTrue(visibleTexts(copy).contains(copy.getString(R.string.website_copied)));
        copy.findViewById(R.id.btnGo).performClick();
        // Results travel back in order: from the copy screen to settings, then from settings to
        // main, which then starts the main screen of the copy.
        returnResult(settings, copy);
        returnResult(main, settings);

        MainActivity home = waitForHome(openNext(main, MainActivity.class));
        assertEquals("Bakery copy", drawerName(home));
        String copyId = AppSession.getInstance(context).getAppId();
        assertNotEquals(bakery, copyId);
        // Each copied ref embeds the copy's own id and carries sync_state 1, so the tree was
        // written under the new id rather than pointing at the original's rows.
        assertEquals(Arrays.asList("PAGE PAGE:" + copyId + ":home 1"), rowsUnder(copyId));
        // idsUnder finds the copied home page, and its templates page was copied one level down.
        assertEquals(Arrays.asList("PAGE PAGE:" + copyId + ":templates 1"), rowsUnder(idsUnder(copyId, "PAGE").get(0)));
        // The original keeps its own pages.
        assertEquals(Arrays.asList("PAGE PAGE:" + bakery + ":home 1"), rowsUnder(bakery));
    }

    @Test
    public void deletingALocalWebsiteOpensTheOtherOne() throws Exception {
        AppStateManager.createAppWithData(context, "Bakery", 10);
        AppStateManager.createAppWithData(context, "Florist", 3);
        MainActivity home = openMain();
        String deleted = AppSession.getInstance(context).getAppId();
        // The test does not fix which site opens first, so the name of the other one is derived
        // from the drawer.
        String other = drawerName(home).equals("Bakery") ? "Florist" : "Bakery";
        AppEditActivity settings = openSettings(home);
        assertEquals(settings.getString(R.string.delete_local_website), deleteLabel(settings));

        deleteAndConfirm(settings);
        returnResult(main, settings);
        // Deleting marks the row DELETED in its state column rather than removing it, which is why
        // column can still read it.
        assertEquals("DELETED", column(deleted, "state"));
        MainActivity next = waitForHome(openNext(main, MainActivity.class));
        assertEquals(other, drawerName(next));
    }

    @Test
    public void unpublishingKeepsTheWebsiteOnlyOnThisDevice() throws Exception {
        AppEditActivity settings = settingsOfDownloadedWebsite();
        assertEquals(settings.getString(R.string.unpublish_website), deleteLabel(settings));

        deleteAndConfirm(settings);
        // Unpublishing is done when the label turns to the delete-local wording. The site stays on
        // the device with an empty state and sync_state 1.
        waitFor(() -> settings.getString(R.string.delete_local_website).equals(deleteLabel(settings)));
        assertEquals("1", column("garden-site", "sync_state"));
        assertEquals("", column("garden-site", "state"));
        // For this id the server now answers check_updates with app_deleted.
        assertEquals("app_deleted", call("check_updates", "app_id=garden-site&timestamp=0", null, token));
    }

    @Test
    public void unpublishingWithoutConnectionChangesNothing() throws Exception {
        AppEditActivity settings = settingsOfDownloadedWebsite();

        // With the server stopped the unpublish fails and the site stays published: the label is
        // unchanged and sync_state is still 0, as after the download.
        server.stop();
        deleteAndConfirm(settings);
        waitFor(() -> settings.getString(R.string.error_contacting_server).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(settings.getString(R.string.unpublish_website), deleteLabel(settings));
        assertEquals("0", column("garden-site", "sync_state"));
    }
}
