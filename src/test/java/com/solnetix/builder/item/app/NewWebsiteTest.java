/*
 * Walks the new-website flow from a fresh install: the name step with its empty-name check, then
 * the template pager. From there the user makes either a blank site on the device or a template
 * site fetched through DownloadAppActivity. nameStep keeps in main the screen that asked for the
 * flow, because each result is handed back to it and it then starts the new site's main screen.
 * Stored rows, the session's app id and the cached name show what each path leaves behind,
 * including nothing when the server refuses a template.
 */
package com.solnetix.builder.item.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.solnetix.builder.AppSession;
import com.solnetix.builder.item.app.appNew.AppNewActivity;
import com.solnetix.builder.item.app.appNew.TemplatesFragment;
import com.solnetix.builder.page.download.DownloadAppActivity;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Jobs J10-J12: a new website from the name step, blank or from a template. */
public class NewWebsiteTest extends SitesTest {

    /**
     * Set by nameStep or the first test. This is the requesting main screen that receives the
     * flow's result.
     */
    private MainActivity main;

    /** Fresh install: the start opens the new-website screen; the name is typed and confirmed. */
    private AppNewActivity nameStep(String name) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = nextRequest(main);
        // The request code is checked first, then the screen is started from the captured intent.
        assertEquals(13, request.requestCode);
        AppNewActivity newApp = open(AppNewActivity.class, request.intent);
        TextInputLayout field = newApp.findViewById(R.id.edtName);
        Button ok = newApp.findViewById(R.id.btnOk);
        // Pressing OK with the field empty must show the required error and keep the templates
        // hidden.
        ok.performClick();
        settle();
        assertEquals(newApp.getString(R.string.required), String.valueOf(field.getError()));
        assertFalse(templatesShown(newApp));
        EditText text = field.getEditText();
        text.setText(name);
        ok.performClick();
        // Templates count as shown only once TemplatesFragment is resumed, which follows the name
        // being accepted.
        waitFor(() -> templatesShown(newApp));
        return newApp;
    }

    /** Pages the template list forward to the entry of the given name. */
    private static void showTemplate(AppNewActivity newApp, String name) throws Exception {
        // The name's position in the cat_bas array gives the number of Next taps, counted from the
        // first entry, which the pager shows after the name step.
        int index = Arrays.asList(newApp.getResources().getStringArray(R.array.cat_bas)).indexOf(name);
        assertTrue(index >= 0);
        // The taps run back to back, and settle runs once after all of them.
        for (int i = 0; i < index; i++) newApp.findViewById(R.id.btnNext).performClick();
        settle();
    }

    private static boolean templatesShown(AppNewActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A TemplatesFragment that is attached but not resumed does not count, so a paused
            // pager reads as hidden.
            if (f instanceof TemplatesFragment && f.isResumed()) return true;
        }
        return false;
    }

    @Test
    public void firstNameStepOffersSignInAndLeavingItClosesTheApp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppNewActivity newApp = openNext(main, AppNewActivity.class);
        assertTrue(visibleTexts(newApp).containsAll(Arrays.asList(newApp.getString(R.string.create_website),
                newApp.getString(R.string.already_member), newApp.getString(R.string.signin))));
        newApp.findViewById(R.id.txtSignAction).performClick();
        // The sign-in entry asks for another screen with request code 27.
        assertEquals(27, nextRequest(newApp).requestCode);

        // Back from the first step leaves the app: there is no website to show.
        newApp.onBackPressed();
        // The result of leaving reaches main through returnResult, and main then finishes itself.
        returnResult(main, newApp);
        assertTrue(main.isFinishing());
    }

    @Test
    public void blankWebsiteOpensItsHomePage() throws Exception {
        AppNewActivity newApp = nameStep("Bakery");
        // The name typed is kept while the flow is open.
        assertEquals("Bakery", AppSession.getInstance(context).getCachedString("appNewName"));
        // {BLANK} is an entry of cat_bas, shown as the blank-website card.
        showTemplate(newApp, "{BLANK}");
        assertTrue(visibleTexts(newApp).contains(newApp.getString(R.string.blank_website)));
        newApp.findViewById(R.id.btnChoose).performClick();
        // A blank site needs no download, so its result goes straight to main.
        returnResult(main, newApp);

        MainActivity home = waitForHome(openNext(main, MainActivity.class));
        assertEquals("Bakery", drawerName(home));
        assertTrue(visibleTexts(home).contains("home"));
        String appId = AppSession.getInstance(context).getAppId();
        assertEquals("APP", column(appId, "type"));
        // Rows read as type, ref and sync_state. A blank site gets one home page, which holds a
        // templates page, and both have sync_state 1.
        assertEquals(Arrays.asList("PAGE PAGE:" + appId + ":home 1"), rowsUnder(appId));
        String homeId = idsUnder(appId, "PAGE").get(0);
        assertEquals(Arrays.asList("PAGE PAGE:" + appId + ":templates 1"), rowsUnder(homeId));
        // The cached name is cleared once the site exists.
        assertNull(AppSession.getInstance(context).getCachedString("appNewName"));
    }

    @Test
    public void templateWebsiteCopiesTheTemplateTree() throws Exception {
        AppNewActivity newApp = nameStep("Shop");
        // The template "business" shows its preview from the server.
        showTemplate(newApp, "business");
        // The preview must finish loading, without its error text, before the template is chosen.
        waitFor(() -> !visibleTexts(newApp).contains(newApp.getString(R.string.preview_loading)));
        assertFalse(visibleTexts(newApp).contains(newApp.getString(R.string.error_loading_preview)));
        newApp.findViewById(R.id.btnChoose).performClick();
        ShadowActivity.IntentForResult download = nextRequest(newApp);
        // A template site is fetched by DownloadAppActivity, requested with code 12. Its result
        // goes to the name screen, then the name screen's result goes to main.
        assertEquals(12, download.requestCode);
        returnResult(newApp, open(DownloadAppActivity.class, download.intent));
        returnResult(main, newApp);

        MainActivity home = waitForHome(openNext(main, MainActivity.class));
        assertEquals("Shop", drawerName(home));
        assertTrue(visibleTexts(home).contains("We help our customers with friendly and reliable service."));
        String appId = AppSession.getInstance(context).getAppId();
        assertEquals("APP", column(appId, "type"));
        // The downloaded rows carry sync_state 7. The home page and the main menu sit under the
        // APP row, with refs built on the new app id.
        assertEquals(Arrays.asList("PAGE PAGE:" + appId + ":home 7", "MENU MENU:" + appId + ":main 7"), rowsUnder(appId));
        String homeId = idsUnder(appId, "PAGE").get(0);
        // Sections have an empty ref, hence the two spaces between type and sync state.
        assertEquals(Arrays.asList("ITEM_SECTION  7", "ITEM_SECTION  7", "PAGE PAGE:" + appId + ":contact 7"), rowsUnder(homeId));
    }

    @Test
    public void refusedTemplateShowsTheErrorAndStoresNothing() throws Exception {
        AppNewActivity newApp = nameStep("Shop");
        showTemplate(newApp, "business");
        newApp.findViewById(R.id.btnChoose).performClick();
        Intent download = nextRequest(newApp).intent;
        // A template the server does not keep (another name in the list the app passes on).
        download.putExtra("EXTRA_APP_TEMPLATE", "no-such-template");
        DownloadAppActivity screen = open(DownloadAppActivity.class, download);
        // The refusal stays on screen with a retry button, and the screen does not finish.
        waitFor(() -> visibleTexts(screen).contains(screen.getString(R.string.template_not_found)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRetry).getVisibility());
        assertFalse(screen.isFinishing());
        // Nothing was kept: the session has no app id and queryAppPages finds no row.
        assertNull(AppSession.getInstance(context).getAppId());
        try (Cursor apps = PageTable.queryAppPages(context)) {
            assertEquals(0, apps.getCount());
        }

        // Without a connection the retry reports that the template could not be downloaded.
        server.stop();
        // With the server down, the retry reports a failed download rather than a missing
        // template.
        screen.findViewById(R.id.btnRetry).performClick();
        waitFor(() -> visibleTexts(screen).contains(screen.getString(R.string.error_download_template)));
    }
}
