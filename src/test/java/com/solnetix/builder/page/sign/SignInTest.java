/*
 * Tests of e-mail code sign-in for an account the server already knows. From the new-website
 * screen the app restarts signed in; from the account entry the local website is linked to the
 * user and opened again; wrong or missing entries show their error texts. registerUser creates the
 * account with a name first, so the code step finishes instead of asking for a name. Results go
 * back by hand through returnResult, and each restart is followed with openNext.
 */
package com.solnetix.builder.page.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.item.app.appNew.AppNewActivity;
import com.solnetix.builder.page.account.AccountActivity;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.main.PageFragment;
import com.solnetix.builder.storage.AppUserTable;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends SignTestBase {

    @Test
    public void signInFromTheNewWebsiteScreenRestartsSignedIn() throws Exception {
        registerUser("ana@example.org", "Ana");
        // The main screen is built directly, and with no local website it starts AppNewActivity by
        // itself, which openNext picks up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppNewActivity appNew = openNext(main, AppNewActivity.class);
        appNew.findViewById(R.id.txtSignAction).performClick();
        SignActivity sign = openNext(appNew, SignActivity.class);

        // The address is typed with capitals while the code is looked up in lower case. This
        // checks that the address's letter case does not matter.
        submitEmail(sign, "Ana@Example.org");
        submitCode(sign, server.lastCode("ana@example.org"));

        assertTrue(sign.isFinishing());
        returnResult(appNew, sign);
        assertTrue(appNew.isFinishing());
        returnResult(main, appNew);
        // Each screen finishes as its result is returned: sign-in, then the new-website screen,
        // then the main screen, which starts itself again.
        assertTrue(main.isFinishing());
        MainActivity restarted = openNext(main, MainActivity.class);
        // Signed in, with no website on the server yet: the new-website screen again, now signed in.
        AppNewActivity again = openNext(restarted, AppNewActivity.class);
        assertTrue(visibleTexts(again).contains("Signed in as Ana"));
        assertEquals("ana@example.org", AppSession.getInstance(context).getUserEmail());
    }

    @Test
    public void signInFromTheAccountEntryLinksTheLocalWebsite() throws Exception {
        JSONObject user = registerUser("ana@example.org", "Ana");
        // The account already exists on the server before the local website is made, and nothing
        // links the two yet.
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        main.findViewById(R.id.actionAccount).performClick();
        AccountActivity account = openNext(main, AccountActivity.class);
        account.findViewById(R.id.txtSignAction).performClick();
        returnResult(main, account);
        SignActivity sign = openNext(main, SignActivity.class);

        submitEmail(sign, "ana@example.org");
        submitCode(sign, server.lastCode("ana@example.org"));

        returnResult(main, sign);
        assertTrue(main.isFinishing());
        // Sign-in links the local website to the user, and the session takes the user_id from the
        // server's login reply.
        assertTrue(AppUserTable.hasAppUsers(context, appId));
        assertEquals(user.getString("user_id"), AppSession.getInstance(context).getUserId());
        MainActivity restarted = openNext(main, MainActivity.class);
        // The restarted screen shows its page later, so the test waits for a PageFragment before
        // checking which site is open.
        waitFor(() -> restarted.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PageFragment));
        assertEquals(appId, AppSession.getInstance(context).getAppId());
    }

    @Test
    public void emptyOrWrongEntriesShowTheirErrors() throws Exception {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the e-mail step stops at not_connected. The saved network info is
        // put back afterwards so the later steps reach the server.
        shadowOf(network).setActiveNetworkInfo(null);
        submitEmail(sign, "ana@example.org");
        assertEquals(context.getString(R.string.not_connected), errorText(sign));
        shadowOf(network).setActiveNetworkInfo(connected);

        submitEmail(sign, "");
        assertEquals(context.getString(R.string.email_not_informed), errorText(sign));
        submitEmail(sign, "not an address");
        assertEquals(context.getString(R.string.email_invalid), errorText(sign));

        submitEmail(sign, "ana@example.org");
        submitCode(sign, "");
        assertEquals(context.getString(R.string.code_not_informed), errorText(sign));
        String code = server.lastCode("ana@example.org");
        // Picks whichever of two fixed codes differs from the real one, so the wrong code can
        // never match by chance.
        String wrong = code.equals("000000") ? "111111" : "000000";
        submitCode(sign, wrong);
        assertEquals(context.getString(R.string.code_invalid), errorText(sign));
        // Too many wrong tries use the code up.
        for (int i = 0; i < 4; i++) submitCode(sign, wrong);
        submitCode(sign, code);
        assertEquals(context.getString(R.string.code_expired), errorText(sign));
        // None of the failed attempts signed anyone in.
        assertNull(AppSession.getInstance(context).getUserId());

        // Back from the code step returns to the e-mail step.
        sign.onBackPressed();
        settle();
        assertTrue(sign.findViewById(R.id.edtEmail) != null);
    }
}
