/*
 * Checks signing out from the account screen and from the new-website screen. Each screen asks for
 * confirmation in a dialog, and a confirmed sign-out clears the session and finishes MainActivity
 * so that the start runs again. After returnResult hands the finishing screen's result to
 * MainActivity, the tests read AppSession directly and follow the restart to see where a
 * signed-out start leads.
 */
package com.solnetix.builder.page.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.item.app.appNew.AppNewActivity;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.sign.SignTestBase;
import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignOutTest extends SignTestBase {

    @Test
    public void signOutFromTheAccountScreenAfterConfirming() throws Exception {
        // A website with data is created before signing in, so the start opens on it and the
        // account action is reachable.
        AppStateManager.createAppWithData(context, "Bakery Site", 10);
        signedIn("ana@example.org", "Ana");
        MainActivity main = openMain();
        main.findViewById(R.id.actionAccount).performClick();
        AccountActivity account = openNext(main, AccountActivity.class);
        assertTrue(visibleTexts(account).contains("Signed in as Ana"));

        account.findViewById(R.id.txtSignAction).performClick();
        // Declining must leave the account screen open; only the second, confirmed attempt
        // finishes it.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(account.isFinishing());
        account.findViewById(R.id.txtSignAction).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(account.isFinishing());
        returnResult(main, account);

        AppSession session = AppSession.getInstance(context);
        assertNull(session.getUserId());
        assertNull(session.getUserEmail());
        // User id, email and current app id are all cleared, so the restarted start has no website
        // to open.
        assertNull(session.getAppId());
        assertTrue(main.isFinishing());
        // The website belongs to Ana now, so signed out the app offers a new one.
        MainActivity restarted = openNext(main, MainActivity.class);
        // The new-website screen is the first thing the restarted MainActivity starts.
        assertEquals(AppNewActivity.class.getName(), nextStarted(restarted).getComponent().getClassName());
    }

    @Test
    public void signOutFromTheNewWebsiteScreen() throws Exception {
        signedIn("ana@example.org", "Ana");
        // No website exists, so this start goes to AppNewActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppNewActivity appNew = openNext(main, AppNewActivity.class);
        assertTrue(visibleTexts(appNew).contains("Signed in as Ana"));

        appNew.findViewById(R.id.txtSignAction).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        returnResult(main, appNew);

        assertNull(AppSession.getInstance(context).getUserId());
        assertTrue(main.isFinishing());
        // A new MainActivity is started in place of the finishing one.
        assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
