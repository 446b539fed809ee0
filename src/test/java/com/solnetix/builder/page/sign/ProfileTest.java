/*
 * Tests of the profile step that follows the e-mail code for an address the server has never seen.
 * The name must be filled in; saving it signs the user in and continues to publishing, and a save
 * the server refuses leaves nobody signed in. They use SignTestBase's submitEmail and submitCode
 * and pass screen results back with returnResult.
 */
package com.solnetix.builder.page.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnetix.backend.BackendServer;
import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.page.account.AccountActivity;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.publish.PublishActivity;
import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends SignTestBase {

    @Test
    public void firstSignInAsksForANameAndThenOpensPublishing() throws Exception {
        AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        main.findViewById(R.id.actionAccount).performClick();
        AccountActivity account = openNext(main, AccountActivity.class);
        // Anonymous upgrade: create an account first.
        account.findViewById(R.id.btnUpgrade).performClick();
        // MainActivity receives the account screen's result and answers it by starting
        // SignActivity.
        returnResult(main, account);
        SignActivity sign = openNext(main, SignActivity.class);
        submitEmail(sign, "new@example.org");
        submitCode(sign, server.lastCode("new@example.org"));

        // For a new address the code step leaves the screen open on the name field instead of
        // finishing.
        assertFalse(sign.isFinishing());
        sign.findViewById(R.id.btnOk).performClick();
        // An empty name is refused with your_name_not_informed, and the screen does not finish.
        assertEquals(context.getString(R.string.your_name_not_informed), errorText(sign));
        type(sign, R.id.edtName, "Nora");
        sign.findViewById(R.id.btnOk).performClick();
        waitFor(sign::isFinishing);

        AppSession session = AppSession.getInstance(context);
        assertEquals("Nora", session.getUserName());
        assertEquals("new@example.org", session.getUserEmail());
        returnResult(main, sign);
        // The restart, then publishing on top (the last started comes first here).
        assertEquals(PublishActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void refusedProfileSaveLeavesTheUserSignedOut() throws Exception {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        submitEmail(sign, "new@example.org");
        submitCode(sign, server.lastCode("new@example.org"));
        // A fresh backend no longer knows the token the code step handed out.
        int port = server.getPort();
        server.stop();
        server = BackendServer.start(port);

        type(sign, R.id.edtName, "Nora");
        sign.findViewById(R.id.btnOk).performClick();
        // btnOk is enabled again once the save request has been answered.
        waitFor(() -> sign.findViewById(R.id.btnOk).isEnabled());

        assertEquals(context.getString(R.string.error_contacting_server), errorText(sign));
        assertFalse(sign.isFinishing());
        // A refused save stores no user id in the session.
        assertNull(AppSession.getInstance(context).getUserId());
        // Back from the profile step skips the code step.
        sign.onBackPressed();
        settle();
        assertTrue(sign.findViewById(R.id.edtEmail) != null);
        assertFalse(sign.isFinishing());
    }
}
