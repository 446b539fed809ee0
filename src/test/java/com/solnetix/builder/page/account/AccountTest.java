/*
 * Checks that the account screen shows the plan the backend reports, and that the help entry opens
 * a mail to the help address. planShown opens a fresh AccountActivity each time, so every setPlan
 * call on the test server is read anew. Stopping the server shows the billing error view, and the
 * server is then restarted on the same port.
 */
package com.solnetix.builder.page.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.solnetix.backend.BackendServer;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.sign.SignTestBase;
import com.solnetix.wb.R;

import org.junit.Test;

public class AccountTest extends SignTestBase {

    /** Opens the account screen anew and returns the plan it shows once the server answered. */
    private static String planShown(Intent accountIntent) throws Exception {
        // Billing info becomes visible only after the server has answered, so reading the text any
        // earlier would show an empty or stale plan.
        AccountActivity account = open(AccountActivity.class, accountIntent);
        waitFor(() -> account.findViewById(R.id.divBilling).getVisibility() == View.VISIBLE);
        return ((TextView) account.findViewById(R.id.txtPlanInfo)).getText().toString();
    }

    @Test
    public void accountShowsThePlanTheServerHolds() throws Exception {
        AppStateManager.createAppWithData(context, "Bakery Site", 10);
        signedIn("ana@example.org", "Ana");
        MainActivity main = openMain();
        main.findViewById(R.id.actionAccount).performClick();
        // The intent the main screen started is captured once and reused to open the account
        // screen for each plan.
        Intent accountIntent = nextStarted(main);
        assertEquals("Free plan", planShown(accountIntent));

        // The third argument is seconds: 5 * 86400 reads as 5 days left, and 0 means the trial has
        // ended.
        server.setPlan("ana@example.org", "v4.w10.y", 3600);
        assertEquals("0 of 10 websites published", planShown(accountIntent));

        server.setPlan("ana@example.org", "free_trial_14d", 5 * 86400);
        assertEquals("Your free trial ends in 5 days", planShown(accountIntent));

        server.setPlan("ana@example.org", "free_trial_14d", 0);
        assertEquals(context.getString(R.string.free_trial_ended), planShown(accountIntent));

        // The port is kept so the restarted server is reachable at the address the app already
        // uses for later tests.
        int port = server.getPort();
        server.stop();
        AccountActivity offline = open(AccountActivity.class, accountIntent);
        waitFor(() -> offline.findViewById(R.id.divBillingError).getVisibility() == View.VISIBLE);
        // With no answer, the billing error view is shown and the billing view is not.
        assertTrue(offline.findViewById(R.id.divBilling).getVisibility() != View.VISIBLE);
        server = BackendServer.start(port);
    }

    @Test
    public void helpOpensAMailToTheHelpAddress() throws Exception {
        // A mail app handling mailto sends has to exist, or the help tap would find nothing to
        // start.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        signedIn("ana@example.org", "Ana");
        AccountActivity account = open(AccountActivity.class, new Intent(context, AccountActivity.class));

        account.findViewById(R.id.divHelp).performClick();

        Intent mail = nextStarted(account);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertArrayEquals(new String[] { "help@company.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject joins the signed-in user's name and address.
        assertEquals("Need help - Ana / ana@example.org", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
