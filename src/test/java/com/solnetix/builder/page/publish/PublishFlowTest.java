/*
 * Helpers the publish tests build on. They make a local website, sign its owner in, and drive the
 * app from the main screen to the publish screen, through a first publish and the choice of an
 * alias. The helpers stack: publishedWithAlias calls signedInWithSite and then publishFirstTime,
 * which gives the account a plan before it opens the screen, so a caller must not sign in again or
 * open the screen first. appId is set by signedInWithSite and read by serverVerifiesDomain, so a
 * site must exist before that call. The tests wait on a condition of the views instead of
 * asserting straight after each click.
 */
package com.solnetix.builder.page.publish;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/** Shared setup of the publish tests: a website, a signed-in user and the screens the app opens. */
abstract class PublishFlowTest extends AppTest {

    /**
     * The one account all publish helpers and tests use. setPlan and signIn must get the same
     * address, or the plan lands on another account.
     */
    static final String EMAIL = "ann@example.com";

    /**
     * Id of the website made by signedInWithSite. It is null until that runs, and
     * serverVerifiesDomain sends it as app_id.
     */
    protected String appId;

    /** A new local website and its owner signed in through the app's own e-mail sign-in. */
    protected void signedInWithSite() throws Exception {
        appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        signIn(EMAIL, "Ann");
    }

    protected static String screenOf(Intent intent) {
        // getComponent is set only on explicit intents, so this throws a NullPointerException for
        // an implicit one.
        return intent.getComponent().getClassName();
    }

    /** Opens the publish screen from the drawer of the app's main screen. */
    protected PublishActivity openPublishScreen() throws Exception {
        MainActivity main = openMain();
        // This path goes through the drawer entry; tests of the main screen's own button click
        // btnPublish instead.
        main.findViewById(R.id.actionPublishWeb).performClick();
        return openNext(main, PublishActivity.class);
    }

    /** First publish with a plan: Publish on the publish screen, which then asks for the alias. */
    protected PublishActivity publishFirstTime() throws Exception {
        // The plan must exist before the click, because the check runs when Publish is tapped. The
        // time is given in seconds, as the trial test shows: 10 * 86400 appears on screen as 10
        // days.
        server.setPlan(EMAIL, "v4.starter.m", 30 * 86400);
        PublishActivity activity = openPublishScreen();
        activity.findViewById(R.id.btnAction).performClick();
        // The alias field appears only after the first publish has gone through, so its presence
        // marks that publish as done.
        waitFor(() -> activity.findViewById(R.id.edtAlias) != null);
        return activity;
    }

    /** Published, with the alias chosen on the screen the first publish opens; shows the addresses. */
    protected PublishActivity publishedWithAlias(String alias) throws Exception {
        signedInWithSite();
        PublishActivity activity = publishFirstTime();
        ((EditText) activity.findViewById(R.id.edtAlias)).setText(alias);
        // Saving the alias makes the screen list the site's address ending in the alias, and the
        // wait looks for that text.
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(() -> visibleTexts(activity).contains("pages.example/" + alias));
        return activity;
    }

    /** A change made in the editor: the row is marked changed and the session leaves "published". */
    protected void editPage(String pageId, String data) {
        PageHelper.updateStringField(context, pageId, data);
        AppSession.getInstance(context).dismissPendingState();
    }

    protected long timestamp(String pageId) {
        // The publish time stored on the row. The tests compare it before and after a publish to
        // see which rows went out; after a first publish they expect it above 0.
        return PageHelper.getTimestamp(context, pageId);
    }

    /** A browser that opens http and https links. */
    protected void browserInstalled() {
        // Registers an activity under a made-up package with Robolectric's package manager, so
        // ACTION_VIEW links resolve to it instead of finding no handler.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Without CATEGORY_DEFAULT the filter would not match implicit intents passed to
        // startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** The server's verification of an own domain (its DNS can't be set up from here). */
    protected void serverVerifiesDomain(String domain) throws Exception {
        // The id is URL-encoded because it goes into a query string, and the same prefix is reused
        // for the verify call.
        String app = "app_id=" + URLEncoder.encode(appId, "UTF-8");
        String token = AppSession.getInstance(context).getUserAccessToken();
        // Lists the site's publish entries with the user's token. An own domain's entry carries
        // the ref DOMAIN: followed by the domain.
        JSONArray items = new JSONObject(call("get_list_publish", app, null, token)).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Every matching entry is verified, not only the first. A domain with no entry does
            // nothing and raises no error.
            if (item.getString("ref").equals("DOMAIN:" + domain)) {
                // Verification is addressed by the entry's publish_id, not by the domain name.
                call("publish_domain_verify", app + "&publish_id=" + item.getString("publish_id"), "", token);
            }
        }
    }
}
