package com.solnetix.builder.page.publish;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.main.PageFragment;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.builder.sync.EmailVerifier;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Shared setup of the publish tests: a website, a signed-in user and the screens the app opens. */
abstract class PublishFlowTest extends AppTest {

    static final String EMAIL = "ann@example.com";

    protected String appId;

    /** A new local website and its owner signed in through the app's own e-mail sign-in. */
    protected void signedInWithSite() throws Exception {
        appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        EmailVerifier.sendEmailCodeAsync(context, EMAIL).blockingGet();
        Bundle login = EmailVerifier.loginWithEmailAsync(context, EMAIL, server.lastCode(EMAIL)).blockingGet();
        EmailVerifier.saveAndVerifyAsync(context, login.getString("EXTRA_USER_ID"), EMAIL,
                login.getString("EXTRA_USER_ACCESS_TOKEN"), "{\"name\":\"Ann\"}").blockingGet();
    }

    protected MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PageFragment));
        settle();
        return main;
    }

    /** The screen the app started last, waited for; older starts are dropped with it. */
    protected Intent nextStarted() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = app.getNextStartedActivity()) != null);
        while (app.getNextStartedActivity() != null) {
            // drained
        }
        return started[0];
    }

    protected static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Opens the publish screen from the drawer of the app's main screen. */
    protected PublishActivity openPublishScreen() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.actionPublishWeb).performClick();
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class, nextStarted()).setup().get();
        settle();
        return activity;
    }

    /** First publish with a plan: Publish on the publish screen, which then asks for the alias. */
    protected PublishActivity publishFirstTime() throws Exception {
        server.setPlan(EMAIL, "v4.starter.m", 30 * 86400);
        PublishActivity activity = openPublishScreen();
        activity.findViewById(R.id.btnAction).performClick();
        waitFor(() -> activity.findViewById(R.id.edtAlias) != null);
        return activity;
    }

    /** Published, with the alias chosen on the screen the first publish opens; shows the addresses. */
    protected PublishActivity publishedWithAlias(String alias) throws Exception {
        signedInWithSite();
        PublishActivity activity = publishFirstTime();
        ((EditText) activity.findViewById(R.id.edtAlias)).setText(alias);
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(() -> visibleTexts(activity).contains("pages.example/" + alias));
        return activity;
    }

    /** A change made in the editor: the row is marked changed and the session leaves "published". */
    protected void editPage(String pageId, String data) {
        PageHelper.updateStringField(context, pageId, data);
        AppSession.getInstance(context).dismissPendingState();
    }

    protected String pageId(String alias) {
        try (Cursor cursor = PageTable.queryByRef(context, PageHelper.pageKey(appId, alias))) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("page_id"));
        }
    }

    protected int syncState(String pageId) {
        return PageTable.getPageRow(context, pageId).syncState;
    }

    protected long timestamp(String pageId) {
        return PageHelper.getTimestamp(context, pageId);
    }

    /** A browser that opens http and https links. */
    protected void browserInstalled() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** What the user's other device or the server does meanwhile, with the user's own token. */
    protected String callServer(String method, String endpoint, String query, String body) throws Exception {
        URL url = new URL("http", "localhost", server.getPort(), "/api/" + endpoint + "?" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-AuthToken", AppSession.getInstance(context).getUserAccessToken());
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The server's verification of an own domain (its DNS can't be set up from here). */
    protected void serverVerifiesDomain(String domain) throws Exception {
        String app = "app_id=" + URLEncoder.encode(appId, "UTF-8");
        JSONArray items = new JSONObject(callServer("GET", "get_list_publish", app, null)).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("ref").equals("DOMAIN:" + domain)) {
                callServer("POST", "publish_domain_verify", app + "&publish_id=" + item.getString("publish_id"), "");
            }
        }
    }
}
