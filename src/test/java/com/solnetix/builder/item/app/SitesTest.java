package com.solnetix.builder.item.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.main.PageFragment;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the website tests: starting screens as Android would, and the state a user
 * brings along (signed in, websites kept on the server).
 */
public abstract class SitesTest extends AppTest {

    /** Waits until the activity asks for another screen and returns that request. */
    protected static ShadowActivity.IntentForResult nextStarted(Activity from) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** Starts the screen an intent names, as the host would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the screen the activity asked for and hands its result back when it finishes. */
    protected static <T extends Activity> T openNext(Activity from) throws Exception {
        return open(nextStarted(from).intent);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity from, Intent request, Activity finished) throws Exception {
        waitFor(finished::isFinishing);
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(from).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Starts the program anew, as after its process ended: the stored data stays, the memory of the session goes. */
    protected static MainActivity coldStart() throws Exception {
        Field instance = AppSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the main screen to show its home page. */
    protected static MainActivity waitForHome(MainActivity main) throws Exception {
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PageFragment));
        settle();
        return main;
    }

    /** Taps the entry of the popup menu shown last, as the user would. */
    protected static void clickPopupItem(int itemId) throws Exception {
        settle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : findList((ViewGroup) content);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no such menu entry");
    }

    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof ViewGroup && findList((ViewGroup) child) != null) return findList((ViewGroup) child);
        }
        return null;
    }

    /** The row of a list whose name text reads the given name. */
    protected static View rowNamed(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txtName);
            if (text != null && name.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    protected static String drawerName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txtDrawerAppName)).getText().toString();
    }

    /** The stored rows under a parent, as "type ref sync_state" lines. */
    protected List<String> rowsUnder(String parent) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = PageTable.queryByParent(context, parent)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("type")) + " " + c.getString(c.getColumnIndex("ref")) + " "
                        + c.getInt(c.getColumnIndex("sync_state")));
            }
        }
        return rows;
    }

    /** The ids of the stored rows under a parent of one type. */
    protected List<String> idsUnder(String parent, String type) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = PageTable.queryByParentAndType(context, parent, type)) {
            while (c.moveToNext()) {
                ids.add(c.getString(c.getColumnIndex("page_id")));
            }
        }
        return ids;
    }

    protected String column(String pageId, String column) {
        try (Cursor c = PageTable.queryById(context, pageId)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    // ---- the user's side of the stand-in backend ----

    /** Asks the server directly (GET without a body, POST with one). */
    protected String call(String endpoint, String query, String body, String token) throws Exception {
        int port = context.getResources().getInteger(R.integer.SERVER_PORT);
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + port + "/api/" + endpoint + "?" + query).openConnection();
        if (token != null) http.setRequestProperty("X-AuthToken", token);
        if (body != null) {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static String q(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** Signs the user in on the server and stores the login in the session as the sign-in screen does. */
    protected String signIn(String email) throws Exception {
        call("email_sign", "email=" + q(email), "", null);
        JSONObject login = new JSONObject(call("email_check_user", "email=" + q(email) + "&code=" + server.lastCode(email), "", null));
        AppSession.getInstance(context).saveUser(login.getString("user_id"), email, "Ann", login.getString("access_token"));
        return login.getString("access_token");
    }

    /** One row of a sync batch as the app sends it. */
    protected static JSONObject row(String pageId, String type, String parent, String ref, JSONObject data) throws Exception {
        return new JSONObject().put("action", "SAVE").put("page_id", pageId).put("create_date", System.currentTimeMillis())
                .put("type", type).put("parent", parent).put("order", 0).put("visibility", 4)
                .put("data", data.toString()).put("ref", ref).put("state", "");
    }

    /** Saves rows of a website on the server under the user of the token, as another device would. */
    protected void saveOnServer(String token, String appId, JSONObject... rows) throws Exception {
        JSONArray actions = new JSONArray();
        for (JSONObject row : rows) actions.put(row);
        call("sync_save", "app_id=" + q(appId), actions.toString(), token);
    }

    /** A website on the server: its APP row and a home page holding one text. */
    protected void websiteOnServer(String token, String appId, String name, String text) throws Exception {
        saveOnServer(token, appId,
                row(appId, "APP", "", "", new JSONObject().put("name", name).put("paletteP1", "#1E88E5")),
                row(appId + "-home", "PAGE", appId, "PAGE:" + appId + ":home", new JSONObject().put("title", "home")),
                text(appId + "-text", appId + "-home", text));
    }

    protected static JSONObject text(String pageId, String parent, String value) throws Exception {
        return row(pageId, "ITEM_TEXT", parent, "", new JSONObject().put("value", value).put("type", "P"));
    }

    protected String deleteOnServer(String token, String appId) throws Exception {
        return call("delete_app", "app_id=" + q(appId), "", token);
    }
}
