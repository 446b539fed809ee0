/*
 * Shared steps for the website tests, built on AppTest's context, server calls and waiting. Some
 * helpers drive screens: they catch each request a screen makes, or restart the program with only
 * stored data. Others read the views and stored rows that tests assert on. The rest build the
 * state a user arrives with: a sign-in whose token the server helpers need, and sites saved
 * through sync batches shaped like the app's own.
 */
package com.solnetix.builder.item.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the website tests: the requests the screens make with their codes, a cold
 * start, and the state a user brings along (signed in, websites kept on the server).
 */
public abstract class SitesTest extends AppTest {

    /** Waits until the activity asks for another screen with a request code and returns that request. */
    protected static ShadowActivity.IntentForResult nextRequest(Activity from) throws Exception {
        // A one-slot array lets the lambda store the intent it polls for, since a lambda cannot
        // assign a local. Each call takes that request off Robolectric's queue, so the next call
        // sees the one after.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** Starts the program anew, as after its process ended: the stored data stays, the memory of the session goes. */
    protected static MainActivity coldStart() throws Exception {
        // Clearing the AppSession singleton drops what the session held in memory, while the
        // database keeps its rows.
        resetSingleton(AppSession.class);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The row of a list whose name text reads the given name. */
    protected static View rowNamed(ViewGroup list, String name) {
        // Children without a txtName view are skipped. The first row whose text matches is
        // returned, or null when none does.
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
        // The strings follow the cursor's order, so tests comparing whole lists rely on
        // queryByParent's order. An empty ref leaves two spaces, as in "ITEM_SECTION  7".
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

    private static String q(String value) throws Exception {
        // Ids are URL-encoded for the query strings built below.
        return URLEncoder.encode(value, "UTF-8");
    }

    /** Signs the user in on the server and stores the login in the session as the sign-in screen does. */
    protected String signIn(String email) throws Exception {
        JSONObject login = login(email);
        // The display name saved is always Ann, whatever the email.
        AppSession.getInstance(context).saveUser(login.getString("user_id"), email, "Ann", login.getString("access_token"));
        return login.getString("access_token");
    }

    /** One row of a sync batch as the app sends it. */
    protected static JSONObject row(String pageId, String type, String parent, String ref, JSONObject data) throws Exception {
        // Mirrors a SAVE entry of the app's batch: create_date is now, order 0, visibility 4 and
        // state empty. The data is nested as JSON text, not as an object.
        return new JSONObject().put("action", "SAVE").put("page_id", pageId).put("create_date", System.currentTimeMillis())
                .put("type", type).put("parent", parent).put("order", 0).put("visibility", 4)
                .put("data", data.toString()).put("ref", ref).put("state", "");
    }

    /** Saves rows of a website on the server under the user of the token, as another device would. */
    protected void saveOnServer(String token, String appId, JSONObject... rows) throws Exception {
        JSONArray actions = new JSONArray();
        for (JSONObject row : rows) actions.put(row);
        // All rows go to the server in one sync_save call for the app id, as one JSON array.
        call("sync_save", "app_id=" + q(appId), actions.toString(), token);
    }

    /** A website on the server: its APP row and a home page holding one text. */
    protected void websiteOnServer(String token, String appId, String name, String text) throws Exception {
        // Ids follow from appId. For garden-site, the home page is garden-site-home with ref
        // PAGE:garden-site:home, and the text is garden-site-text.
        saveOnServer(token, appId,
                row(appId, "APP", "", "", new JSONObject().put("name", name).put("paletteP1", "#1E88E5")),
                row(appId + "-home", "PAGE", appId, "PAGE:" + appId + ":home", new JSONObject().put("title", "home")),
                text(appId + "-text", appId + "-home", text));
    }

    protected static JSONObject text(String pageId, String parent, String value) throws Exception {
        // A text item has an empty ref, and its data holds the value with type P.
        return row(pageId, "ITEM_TEXT", parent, "", new JSONObject().put("value", value).put("type", "P"));
    }

    protected String deleteOnServer(String token, String appId) throws Exception {
        // Returns the server's reply text to the caller.
        return call("delete_app", "app_id=" + q(appId), "", token);
    }
}
