package com.solnetix.builder.page.sign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Steps the sign-in and account tests share: the screens the app asks for, the e-mail and code
 * steps of SignActivity, and an account set up on the stand-in beforehand.
 */
public abstract class SignTestBase extends AppTest {

    /** The Intent the app most recently asked Android to start (waits for background work). */
    protected static Intent nextStarted(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the activity the app asked for, with the app's own Intent. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Hands the finished child's result back to the parent that started it, as Android would. */
    protected static void returnResult(Activity parent, Intent request, Activity child) throws Exception {
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    protected static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    /** The e-mail step: types the address, taps continue and waits for the reply to be shown. */
    protected static void submitEmail(SignActivity sign, String email) throws Exception {
        type(sign, R.id.edtEmail, email);
        sign.findViewById(R.id.btnOk).performClick();
        waitFor(() -> sign.findViewById(R.id.btnOk).isEnabled());
    }

    /** The code step: types the code, taps continue and waits for the reply to be handled. */
    protected static void submitCode(SignActivity sign, String code) throws Exception {
        type(sign, R.id.edtCode, code);
        sign.findViewById(R.id.btnOk).performClick();
        waitFor(() -> sign.isFinishing() || sign.findViewById(R.id.edtCode) == null
                || sign.findViewById(R.id.btnOk).isEnabled());
    }

    protected static String errorText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtErrorMsg)).getText().toString();
    }

    /** A user the stand-in already knows, with a name: signed up earlier on another device. */
    protected JSONObject registerUser(String email, String name) throws Exception {
        call("email_sign", "email=" + enc(email), null, null);
        JSONObject login = new JSONObject(call("email_check_user",
                "email=" + enc(email) + "&code=" + enc(server.lastCode(email)), null, null));
        String token = login.getString("access_token");
        call("update_user_data", null, new JSONObject().put("name", name).toString(), token);
        return login;
    }

    /**
     * A registered user this device signed in earlier: local websites linked to the user and the
     * user keys stored, as the code step leaves them.
     */
    protected JSONObject signedIn(String email, String name) throws Exception {
        JSONObject login = registerUser(email, name);
        AppStateManager.syncPages(context, login.getString("user_id"));
        AppSession.getInstance(context).saveUser(login.getString("user_id"), email, name, login.getString("access_token"));
        return login;
    }

    /** Taps the confirm (or cancel) button of the dialog on screen. */
    protected static void answerDialog(boolean confirm) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private String call(String endpoint, String query, String body, String token) throws Exception {
        URL url = new URL("http", "localhost", server.getPort(), "/api/" + endpoint + (query == null ? "" : "?" + query));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        if (token != null) connection.setRequestProperty("X-AuthToken", token);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(reply);
        }
        return reply.toString("UTF-8");
    }
}
