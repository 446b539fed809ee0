package com.solnetix.builder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.DomainList;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.page.sign.NameJson;
import com.solnetix.builder.storage.AppDatabase;
import com.solnetix.builder.storage.FormPostTable;
import com.solnetix.builder.storage.PageTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The app's sync layer (sign-in, publish, download, updates, addresses, forms) against the stand-in backend. */
public class SyncTest extends AppTest {

    private static final String EMAIL = "ana@example.org";

    private int login(String email, String code) {
        return EmailVerifier.loginWithEmailAsync(context, email, code).blockingGet().getInt("EXTRA_RESULT");
    }

    /** Signs in as the sign-in screens do: code asked, code entered, name given by a new user. */
    private void signIn(String email) {
        assertEquals(1, (int) EmailVerifier.sendEmailCodeAsync(context, email).blockingGet());
        Bundle result = EmailVerifier.loginWithEmailAsync(context, email, server.lastCode(email)).blockingGet();
        if (result.getInt("EXTRA_RESULT") == 5) {
            assertEquals(0, (int) EmailVerifier.saveAndVerifyAsync(context, result.getString("EXTRA_USER_ID"), email,
                    result.getString("EXTRA_USER_ACCESS_TOKEN"), NameJson.toNameJson("Ana")).blockingGet());
        } else {
            assertEquals(4, result.getInt("EXTRA_RESULT"));
        }
    }

    /** Runs the publish sync as AppSession starts it and returns the events it reported ("state/message"). */
    private List<String> publish(String appId) throws Exception {
        List<String> events = new ArrayList<>();
        SyncManager.startSync(context, appId, AppSession.getInstance(context).fontCache,
                event -> events.add(event.state + "/" + event.message));
        waitFor(() -> events.contains("30/11") || events.contains("30/0") || events.contains("1/0"));
        return events;
    }

    private String newSite() {
        return FontTaskFactory.updateDefaultFontAsync(context, "Bakery Site", 10).blockingGet();
    }

    private String publishedSite() throws Exception {
        signIn(EMAIL);
        server.setPlan(EMAIL, "v4.starter.y", 3600);
        String appId = newSite();
        assertTrue(publish(appId).contains("20/0"));
        return appId;
    }

    private static String column(Cursor cursor, String name) {
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(name)) : null;
        } finally {
            cursor.close();
        }
    }

    private String homeId(String appId) {
        return column(PageTable.queryByRef(context, PageHelper.pageKey(appId, "home")), "page_id");
    }

    private String templatesId(String appId) {
        return column(PageTable.queryByRef(context, PageHelper.pageKey(appId, "templates")), "page_id");
    }

    // ---- other devices: the database of this one put aside or replaced ----

    private File databaseDir() {
        return context.getDatabasePath("Dual.db ").getParentFile();
    }

    /** Closes the database and moves its files into keep (or drops them), then puts back the files of restore. */
    private void swapDatabase(File keep, File restore) throws Exception {
        AppDatabase.getInstance(context).close();
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (File file : databaseDir().listFiles((dir, name) -> name.startsWith("Dual.db "))) {
            if (keep != null) {
                keep.mkdirs();
                Files.copy(file.toPath(), new File(keep, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            assertTrue(file.delete());
        }
        if (restore != null) {
            for (File file : restore.listFiles()) {
                Files.copy(file.toPath(), new File(databaseDir(), file.getName()).toPath());
            }
        }
    }

    /** A fresh install: no database, nobody signed in, no site chosen. */
    private void freshDevice(File keep) throws Exception {
        swapDatabase(keep, null);
        EmailVerifier.resetSession(context);
    }

    // ---- tests ----

    @Test
    public void signInByEmailCode() {
        assertEquals(2, (int) EmailVerifier.sendEmailCodeAsync(context, "not an address").blockingGet());
        assertEquals(1, (int) EmailVerifier.sendEmailCodeAsync(context, EMAIL).blockingGet());
        String code = server.lastCode(EMAIL);

        // A wrong code is refused and signs nobody in.
        assertEquals(2, login(EMAIL, code.equals("000000") ? "111111" : "000000"));
        assertNull(AppSession.getInstance(context).getUserId());

        // The right code: a new user goes on to the profile step, which saves the user.
        Bundle result = EmailVerifier.loginWithEmailAsync(context, EMAIL, code).blockingGet();
        assertEquals(5, result.getInt("EXTRA_RESULT"));
        assertEquals(0, (int) EmailVerifier.saveAndVerifyAsync(context, result.getString("EXTRA_USER_ID"), EMAIL,
                result.getString("EXTRA_USER_ACCESS_TOKEN"), NameJson.toNameJson("Ana")).blockingGet());
        AppSession session = AppSession.getInstance(context);
        assertEquals("Ana", session.getUserName());
        assertEquals(result.getString("EXTRA_USER_ID"), session.getUserId());

        // The next sign-in of the known user ends signed in; an address that asked no code is unknown.
        EmailVerifier.resetSession(context);
        assertEquals(1, (int) EmailVerifier.sendEmailCodeAsync(context, EMAIL).blockingGet());
        assertEquals(4, login(EMAIL, server.lastCode(EMAIL)));
        assertEquals("Ana", session.getUserName());
        assertEquals(3, login("bo@example.org", "123456"));
    }

    @Test
    public void publishGateAnswersUnpaidByDefault() throws Exception {
        String appId = newSite();
        // Nobody signed in: the server refuses the licence check.
        assertTrue(publish(appId).contains("30/0"));

        signIn(EMAIL);
        List<String> events = publish(appId);
        assertTrue(events.toString(), events.containsAll(List.of("30/13", "30/11")));
        assertFalse(events.contains("20/0"));
        assertEquals(1, PageTable.getPageRow(context, appId).syncState);
        assertEquals("no_plan", ServerRequests.loadConfig(context));

        // A trial with two days left is told and publishes.
        server.setPlan(EMAIL, "free_trial_14d", 2 * 86400);
        events = publish(appId);
        assertTrue(events.toString(), events.containsAll(List.of("11/2", "20/0")));
        assertEquals(0, PageTable.getPageRow(context, appId).syncState);
    }

    @Test
    public void publishedSiteLoadsOnAnotherDevice() throws Exception {
        String appId = publishedSite();
        assertEquals(0, PageTable.getPageRow(context, homeId(appId)).syncState);

        freshDevice(null);
        signIn(EMAIL);
        assertEquals(AppStateManager.AppState.APP_INITIAL_LOAD, AppStateManager.refreshAppState(context));
        assertEquals(appId, AppSession.getInstance(context).getAppId());

        FontTaskFactory.loadFontListAsync(context, appId).blockingSubscribe();

        assertEquals(AppStateManager.AppState.APP_OK_UPD, AppStateManager.refreshAppState(context));
        assertEquals("Bakery Site", AppSession.getInstance(context).getAppConfig().optString("name"));
        assertEquals(appId, PageTable.getPageRow(context, homeId(appId)).parent);
    }

    @Test
    public void changesPublishedElsewhereAreFetched() throws Exception {
        String appId = publishedSite();
        // This device's database is set aside; another device goes on from a copy of it.
        File deviceA = new File(context.getCacheDir(), "device-a");
        swapDatabase(deviceA, deviceA);
        assertEquals(0, (int) FontTaskFactory.loadColorAsync(context, appId).blockingGet());

        // Another device renames the site, deletes its templates page and publishes.
        JSONObject data = new JSONObject(column(PageTable.queryById(context, appId), "data")).put("name", "Bread Shop");
        assertTrue(FontTaskFactory.updateAppData(context, appId, data.toString()).blockingGet());
        assertTrue(FontTaskFactory.deleteEntry(context, templatesId(appId)).blockingGet());
        assertTrue(publish(appId).contains("20/0"));

        // Back on this device the server reports the site altered and its updates bring the new name.
        swapDatabase(null, deviceA);
        assertEquals(1, (int) FontTaskFactory.loadColorAsync(context, appId).blockingGet());
        FontTaskFactory.listFontsAsync(context, appId).blockingSubscribe();
        assertEquals("Bread Shop", new JSONObject(column(PageTable.queryById(context, appId), "data")).getString("name"));
        assertNull(templatesId(appId));
        assertEquals(appId, PageTable.getPageRow(context, homeId(appId)).parent);
        assertEquals(0, (int) FontTaskFactory.loadColorAsync(context, appId).blockingGet());
    }

    @Test
    public void aliasSavedIsListed() throws Exception {
        String appId = publishedSite();

        assertEquals("ok", PageSyncFacade.getPageRecord(context, appId, "annas-bakery"));
        List<DomainList.Domain> domains = DomainList.getDomains(context, appId);
        assertEquals(1, domains.size());
        assertEquals("PUBLISH_ALIAS", domains.get(0).type);
        assertEquals("annas-bakery", domains.get(0).ref);
        // A new alias replaces the old one in the list.
        assertEquals("ok", PageSyncFacade.getPageRecord(context, appId, "bread-shop"));
        domains = DomainList.getDomains(context, appId);
        assertEquals(1, domains.size());
        assertEquals("bread-shop", domains.get(0).ref);
    }

    @Test
    public void formPostReachesTheInbox() throws Exception {
        signIn(EMAIL);
        server.setPlan(EMAIL, "v4.starter.y", 3600);
        String appId = newSite();
        PageFlags flags = new PageFlags(0);
        flags.setShared(true);
        PageEntry form = PageHelper.newPage("FORM", homeId(appId), 1, flags.getFlags(), "{\"name\":\"Contact\"}", "", "");
        FontTaskFactory.applyFontSelection(context, form);
        waitFor(() -> PageTable.getPageRow(context, form.pageId) != null);
        assertTrue(publish(appId).contains("20/0"));

        JSONArray values = new JSONArray().put(new JSONObject().put("label", "Name").put("value", "Bo")
                .put("id", "f1").put("type", "FORM_NAME").put("is_required", true));
        assertEquals("OK", PageSyncer.fetchPages(context, form.pageId, values.toString()));

        assertEquals(1, PageSyncer.syncPages(context, appId, 0));
        long last = AppSession.getInstance(context).getCachedLong("lastTimestamp-" + appId, 0);
        assertTrue(last > 0);
        assertEquals(0, PageSyncer.syncPages(context, appId, last));
        try (Cursor posts = FormPostTable.queryByAppId(context, appId)) {
            assertEquals(1, posts.getCount());
            posts.moveToFirst();
            JSONObject post = new JSONObject(posts.getString(posts.getColumnIndex("data")));
            assertEquals("Contact", post.getString("form_name"));
            assertEquals("Bo", post.getString("name"));
        }
    }
}
