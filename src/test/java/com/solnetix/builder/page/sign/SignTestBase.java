/*
 * Helpers for the sign tests that drive SignActivity one step at a time and prepare accounts on
 * the test server. submitEmail and submitCode type into the current step's field, tap btnOk and
 * wait until the screen has handled the reply. registerUser touches only the server, while
 * signedIn also writes the local links and the session.
 */
package com.solnetix.builder.page.sign;

import android.app.Activity;
import android.widget.TextView;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Steps the sign-in and account tests share: the e-mail and code steps of SignActivity, and an
 * account set up on the stand-in beforehand.
 */
public abstract class SignTestBase extends AppTest {

    /** The e-mail step: types the address, taps continue and waits for the reply to be shown. */
    protected static void submitEmail(SignActivity sign, String email) throws Exception {
        type(sign, R.id.edtEmail, email);
        sign.findViewById(R.id.btnOk).performClick();
        // btnOk is enabled again after the reply is handled, so its state signals that the request
        // is over.
        waitFor(() -> sign.findViewById(R.id.btnOk).isEnabled());
    }

    /** The code step: types the code, taps continue and waits for the reply to be handled. */
    protected static void submitCode(SignActivity sign, String code) throws Exception {
        type(sign, R.id.edtCode, code);
        sign.findViewById(R.id.btnOk).performClick();
        // The code step can end three ways: the screen finishes (a known user), the code field is
        // gone (the next step replaced it), or btnOk is enabled again after an error.
        waitFor(() -> sign.isFinishing() || sign.findViewById(R.id.edtCode) == null
                || sign.findViewById(R.id.btnOk).isEnabled());
    }

    protected static String errorText(Activity activity) {
        // Throws if the screen has no txtErrorMsg view.
        return ((TextView) activity.findViewById(R.id.txtErrorMsg)).getText().toString();
    }

    /** A user the stand-in already knows, with a name: signed up earlier on another device. */
    protected JSONObject registerUser(String email, String name) throws Exception {
        // The login reply carries access_token and user_id. Its token authorises the name update,
        // and the reply is returned for callers that need the id.
        JSONObject login = login(email);
        call("update_user_data", null, new JSONObject().put("name", name).toString(), login.getString("access_token"));
        return login;
    }

    /**
     * A registered user this device signed in earlier: local websites linked to the user and the
     * user keys stored, as the code step leaves them.
     */
    protected JSONObject signedIn(String email, String name) throws Exception {
        JSONObject login = registerUser(email, name);
        // Websites are linked to the user id before the user's keys go into the session.
        AppStateManager.syncPages(context, login.getString("user_id"));
        AppSession.getInstance(context).saveUser(login.getString("user_id"), email, name, login.getString("access_token"));
        return login;
    }
}
