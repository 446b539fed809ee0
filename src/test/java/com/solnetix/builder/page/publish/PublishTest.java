/*
 * Tests of publishing a website and of the checks before it: a user with a plan, a trial, no plan,
 * an ended trial, no user, an unreachable server, and newer changes already on the server. Each
 * test sets its state with the PublishFlowTest helpers and the server's setPlan, then clicks
 * through MainActivity and PublishActivity. It checks both the visible texts and the stored rows,
 * through timestamp and syncState. Screens started by a click are read with nextStarted and, where
 * the flow goes on, opened from that same intent. Results are fed back by hand with receiveResult.
 */
package com.solnetix.builder.page.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solnetix.backend.BackendServer;
import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.page.account.BillingActivity;
import com.solnetix.builder.page.download.DownloadUpdateActivity;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.sign.SignActivity;
import com.solnetix.wb.R;

import org.junit.Test;

import java.net.URLEncoder;

/** J47 publish the website, J48 the publish gate (sign-in, plan, trial). */
public class PublishTest extends PublishFlowTest {

    @Test
    public void publishFromTheDrawerSendsTheSiteAndAsksForAnAddress() throws Exception {
        signedInWithSite();
        // The plan is set before the main screen opens. Without it, the publish click is refused
        // as in the no-plan test.
        server.setPlan(EMAIL, "v4.starter.m", 30 * 86400);
        MainActivity main = openMain();
        main.findViewById(R.id.actionPublishWeb).performClick();
        Intent intent = nextStarted(main);
        assertEquals(PublishActivity.class.getName(), screenOf(intent));

        // Opening the very intent the drawer started means any extras it carries reach the screen.
        PublishActivity publish = open(PublishActivity.class, intent);
        assertTrue(visibleTexts(publish).contains("Publish new website"));
        publish.findViewById(R.id.btnAction).performClick();

        // The first publish goes on to choosing the site's address.
        waitFor(() -> publish.findViewById(R.id.edtAlias) != null);
        // A first publish sends every row. The site row and its home and templates pages all end
        // at state 0 with one shared timestamp, which shows they went out in the same publish.
        long published = timestamp(appId);
        assertTrue(published > 0);
        for (String pageId : new String[] { appId, pageIdOf(appId, "home"), pageIdOf(appId, "templates") }) {
            assertEquals(0, syncState(pageId));
            assertEquals(published, timestamp(pageId));
        }
    }

    @Test
    public void publishAgainFromThePageSendsOnlyTheChanges() throws Exception {
        signedInWithSite();
        publishFirstTime().finish();
        long first = timestamp(appId);
        // Only the home page changes, so only that row and the site row should get a newer
        // timestamp.
        editPage(pageIdOf(appId, "home"), "{\"name\":\"Our bakery\"}");

        MainActivity main = openMain();
        View button = main.findViewById(R.id.btnPublish);
        // The main screen's own publish button must be visible after editPage for this path to
        // exist.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent = nextStarted(main);
        assertEquals(PublishActivity.class.getName(), screenOf(intent));
        PublishActivity publish = open(PublishActivity.class, intent);

        waitFor(() -> visibleTexts(publish).contains("Website published"));
        long second = timestamp(pageIdOf(appId, "home"));
        assertTrue(second > first);
        // Home and the site row share the new time, while templates keeps the first publish's
        // time. That proves the unchanged page was not sent again.
        assertEquals(second, timestamp(appId));
        assertEquals(0, syncState(pageIdOf(appId, "home")));
        assertEquals(first, timestamp(pageIdOf(appId, "templates")));
    }

    @Test
    public void publishDuringTheTrialShowsTheDaysLeft() throws Exception {
        // publishedWithAlias makes and publishes the site under the starter plan. The trial is set
        // afterwards, so only the second publish runs under it.
        publishedWithAlias("anns-bakery").finish();
        server.setPlan(EMAIL, "free_trial_14d", 10 * 86400);
        editPage(pageIdOf(appId, "home"), "{\"name\":\"Our bakery\"}");

        PublishActivity publish = openPublishScreen();
        assertTrue(visibleTexts(publish).contains("Changes not published"));
        // To the addresses and back: the publish screen still follows the publish.
        publish.findViewById(R.id.btnDomains).performClick();
        waitFor(() -> publish.findViewById(R.id.btnAddDomain) != null);
        publish.onBackPressed();
        settle();
        publish.findViewById(R.id.btnAction).performClick();
        waitFor(() -> visibleTexts(publish).contains("Website published"));
        // The 10 * 86400 seconds given to the trial show up here as 10 days.
        assertTrue(visibleTexts(publish).contains("Your free trial ends in 10 days"));

        // The trial notice's button leads to billing, the same screen an unpaid publish opens.
        publish.findViewById(R.id.btnTrial).performClick();
        assertEquals(BillingActivity.class.getName(), screenOf(nextStarted(publish)));
    }

    @Test
    public void withoutPlanPublishingOpensBillingAndSendsNothing() throws Exception {
        signedInWithSite();
        // No setPlan call here: the account has no plan, so the gate refuses.
        PublishActivity publish = openPublishScreen();
        publish.findViewById(R.id.btnAction).performClick();

        waitFor(() -> visibleTexts(publish).contains("Upgrade your plan to publish more websites."));
        // The refusal shows the upgrade message and also starts BillingActivity without any
        // further tap. The message stays on screen afterwards.
        Intent billing = nextStarted(publish);
        assertEquals(BillingActivity.class.getName(), screenOf(billing));
        assertTrue(visibleTexts(publish).contains("Upgrade your plan to publish more websites."));
        // The site row stays at 1, the value every refused or failed publish in these tests
        // leaves, while a publish that goes through leaves 0.
        assertEquals(1, syncState(appId));

        // The error's Upgrade button tries again, and is refused again.
        publish.findViewById(R.id.btnError).performClick();
        assertEquals(BillingActivity.class.getName(), screenOf(nextStarted(publish)));
        assertEquals(1, syncState(appId));

        // Back from billing with a plan bought: publishing goes through.
        server.setPlan(EMAIL, "v4.starter.m", 30 * 86400);
        // RESULT_OK from the billing intent makes the screen publish again with no new tap. The
        // plan is set first so that this retry is allowed.
        shadowOf(publish).receiveResult(billing, Activity.RESULT_OK, null);
        waitFor(() -> publish.findViewById(R.id.edtAlias) != null);
        assertEquals(0, syncState(appId));
    }

    @Test
    public void endedTrialShowsTheUpgradeScreen() throws Exception {
        signedInWithSite();
        // A trial with 0 seconds left counts as ended, so the gate refuses and shows
        // free_trial_ended.
        server.setPlan(EMAIL, "free_trial_14d", 0);
        PublishActivity publish = openPublishScreen();
        publish.findViewById(R.id.btnAction).performClick();

        waitFor(() -> visibleTexts(publish).contains(context.getString(R.string.free_trial_ended)));
        assertEquals(1, syncState(appId));
        // After that refusal, btnAction leads to billing instead of publishing.
        publish.findViewById(R.id.btnAction).performClick();
        assertEquals(BillingActivity.class.getName(), screenOf(nextStarted(publish)));
    }

    @Test
    public void signedOutUserIsSentToSignIn() throws Exception {
        // The site is made without signIn, so no user exists. The returned id is not needed.
        AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        main.findViewById(R.id.btnPublish).performClick();
        Intent upgrade = nextStarted(main);
        // With no user, the main screen's button opens UpgradeActivity instead of the publish
        // screen.
        assertEquals(UpgradeActivity.class.getName(), screenOf(upgrade));

        UpgradeActivity screen = open(UpgradeActivity.class, upgrade);
        screen.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver results between activities, so the upgrade screen's result
        // code is handed to MainActivity, which then starts sign-in.
        shadowOf(main).receiveResult(upgrade, shadowOf(screen).getResultCode(), null);
        assertEquals(SignActivity.class.getName(), screenOf(nextStarted(main)));

        // The publish screen itself, without a user, ends asking for sign-in (result 1).
        PublishActivity publish = open(PublishActivity.class, new Intent(main, PublishActivity.class));
        assertTrue(visibleTexts(publish).contains(context.getString(R.string.publish_info_no)));
        publish.findViewById(R.id.btnAction).performClick();
        assertTrue(publish.isFinishing());
        assertEquals(1, shadowOf(publish).getResultCode());
    }

    @Test
    public void unreachableServerOffersRetry() throws Exception {
        signedInWithSite();
        server.setPlan(EMAIL, "v4.starter.m", 30 * 86400);
        PublishActivity publish = openPublishScreen();
        server.stop();
        // The app's server is stopped and replaced by one on a port the system picks, which the
        // app does not use. The Publish request therefore cannot connect.
        server = BackendServer.start(0);
        publish.findViewById(R.id.btnAction).performClick();

        waitFor(() -> visibleTexts(publish).contains(context.getString(R.string.error_contacting_server)));
        assertTrue(visibleTexts(publish).contains(context.getString(R.string.retry)));
        assertEquals(1, syncState(appId));
    }

    @Test
    public void newerChangesOnTheServerAreDownloadedFirst() throws Exception {
        signedInWithSite();
        publishFirstTime().finish();
        // Another device of the user publishes meanwhile.
        call("sync_save", "app_id=" + URLEncoder.encode(appId, "UTF-8"),
                "[{\"action\":\"UPDATE_TIMESTAMP\",\"page_id\":\"" + appId + "\"}]",
                AppSession.getInstance(context).getUserAccessToken());
        editPage(pageIdOf(appId, "home"), "{\"name\":\"Our bakery\"}");

        MainActivity main = openMain();
        main.findViewById(R.id.actionPublishWeb).performClick();
        Intent intent = nextStarted(main);
        PublishActivity publish = open(PublishActivity.class, intent);
        publish.findViewById(R.id.btnAction).performClick();
        waitFor(() -> visibleTexts(publish).contains(context.getString(R.string.pending_download_updates)));
        // The edited home page is not sent; the test expects it at state 2.
        assertEquals(2, syncState(pageIdOf(appId, "home")));

        publish.findViewById(R.id.btnError).performClick();
        // The error button ends the screen with result 3. Fed back to MainActivity by hand, that
        // result makes it start DownloadUpdateActivity.
        assertEquals(3, shadowOf(publish).getResultCode());
        shadowOf(main).receiveResult(intent, 3, null);
        assertEquals(DownloadUpdateActivity.class.getName(), screenOf(nextStarted(main)));
    }
}
