/*
 * Tests the sync layer's async calls directly, blocking on each with blockingGet or
 * blockingSubscribe against the test server. It covers e-mail sign-in, the publish gate, loading a
 * published site on a new device, and fetching changes published elsewhere. publishedSite is the
 * common start: it signs in, gives the account a plan and publishes a new site. Other devices are
 * imitated in the same process by freshDevice or by swapDatabase, which closes the database,
 * clears its singleton and swaps its files on disk.
 */
package com.solnetix.builder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.page.sign.NameJson;
import com.solnetix.builder.storage.AppDatabase;
import com.solnetix.builder.storage.PageTable;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** The app's sync layer (sign-in, publish gate, download, updates) against the stand-in backend. */
public class SyncTest extends AppTest {

    private static final String EMAIL = "ana@example.org";

    private int loginResult(String email, String code) {
        // Returns only the EXTRA_RESULT code. Tests that need the user id or token call
        // loginWithEmailAsync themselves.
        return EmailVerifier.loginWithEmailAsync(context, email, code).blockingGet().getInt("EXTRA_RESULT");
    }

    private String newSite() {
        // Blocks until the site is created and returns its id.
        return FontTaskFactory.createAppWithDataAsync(context, "Bakery Site", 10).blockingGet();
    }

    private String publishedSite() throws Exception {
        signIn(EMAIL, "Ana");
        server.setPlan(EMAIL, "v4.starter.y", 3600);
        String appId = newSite();
        // publish returns the list of event strings, and every publish that goes through in these
        // tests includes 20/0.
        assertTrue(publish(appId).contains("20/0"));
        return appId;
    }

    // ---- other devices: the database of this one put aside or replaced ----

    private File databaseDir() {
        // getDatabasePath only builds a path, so its parent is the app's database folder whether
        // or not such a file exists.
        return context.getDatabasePath("Dual.db ").getParentFile();
    }

    /** Closes the database and moves its files into keep (or drops them), then puts back the files of restore. */
    private void swapDatabase(File keep, File restore) throws Exception {
        AppDatabase.getInstance(context).close();
        // After the close, the singleton is cleared so the next getInstance opens whatever files
        // are on disk then, instead of reusing the old handle.
        resetSingleton(AppDatabase.class);
        // Takes every file whose name starts with the database name, so files stored beside it
        // under that prefix move with it.
        for (File file : databaseDir().listFiles((dir, name) -> name.startsWith("Dual.db "))) {
            // keep may be the same folder as restore. Files are copied out before being deleted,
            // and REPLACE_EXISTING overwrites an older copy there.
            if (keep != null) {
                keep.mkdirs();
                Files.copy(file.toPath(), new File(keep, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            assertTrue(file.delete());
        }
        if (restore != null) {
            // This copy has no REPLACE_EXISTING and relies on the database files having just been
            // deleted.
            for (File file : restore.listFiles()) {
                Files.copy(file.toPath(), new File(databaseDir(), file.getName()).toPath());
            }
        }
    }

    // ---- tests ----

    @Test
    public void signInByEmailCode() {
        // The send call answers 2 for the malformed address and 1 for the real one.
        assertEquals(2, (int) EmailVerifier.sendEmailCodeAsync(context, "not an address").blockingGet());
        assertEquals(1, (int) EmailVerifier.sendEmailCodeAsync(context, EMAIL).blockingGet());
        String code = server.lastCode(EMAIL);

        // A wrong code is refused and signs nobody in.
        assertEquals(2, loginResult(EMAIL, code.equals("000000") ? "111111" : "000000"));
        assertNull(AppSession.getInstance(context).getUserId());

        // The right code: a new user goes on to the profile step, which saves the user.
        Bundle result = EmailVerifier.loginWithEmailAsync(context, EMAIL, code).blockingGet();
        // A new user gets 5, with the user id and token in the bundle. saveAndVerifyAsync needs
        // them along with the name as JSON, and answers 0.
        assertEquals(5, result.getInt("EXTRA_RESULT"));
        assertEquals(0, (int) EmailVerifier.saveAndVerifyAsync(context, result.getString("EXTRA_USER_ID"), EMAIL,
                result.getString("EXTRA_USER_ACCESS_TOKEN"), NameJson.toNameJson("Ana")).blockingGet());
        AppSession session = AppSession.getInstance(context);
        assertEquals("Ana", session.getUserName());
        assertEquals(result.getString("EXTRA_USER_ID"), session.getUserId());

        // The next sign-in of the known user ends signed in; an address that asked no code is unknown.
        EmailVerifier.resetSession(context);
        assertEquals(1, (int) EmailVerifier.sendEmailCodeAsync(context, EMAIL).blockingGet());
        assertEquals(4, loginResult(EMAIL, server.lastCode(EMAIL)));
        assertEquals("Ana", session.getUserName());
        // The code value is arbitrary, since this address never asked for one.
        assertEquals(3, loginResult("bo@example.org", "123456"));
    }

    @Test
    public void publishGateAnswersUnpaidByDefault() throws Exception {
        String appId = newSite();
        // Nobody signed in: the server refuses the licence check.
        assertTrue(publish(appId).contains("30/0"));

        signIn(EMAIL, "Ana");
        List<String> events = publish(appId);
        // events.toString() is the failure message, so a failed check prints the whole event list.
        assertTrue(events.toString(), events.containsAll(List.of("30/13", "30/11")));
        assertFalse(events.contains("20/0"));
        // The refused publish leaves the site at state 1 and stores no_plan, which loadConfig
        // reads back.
        assertEquals(1, syncState(appId));
        assertEquals("no_plan", ServerRequests.loadConfig(context));

        // A trial with two days left is told and publishes.
        server.setPlan(EMAIL, "free_trial_14d", 2 * 86400);
        events = publish(appId);
        // Under the trial the events include 11/2 beside 20/0, and the site row drops to 0.
        assertTrue(events.toString(), events.containsAll(List.of("11/2", "20/0")));
        assertEquals(0, syncState(appId));
    }

    @Test
    public void publishedSiteLoadsOnAnotherDevice() throws Exception {
        // Taken before publishing, so a creation time kept in milliseconds must be at least this
        // value. Millisecond times are near 10^12, far above Integer.MAX_VALUE of about 2.1
        // billion, so a value cut to int or stored in seconds would fail.
        long start = System.currentTimeMillis();
        String appId = publishedSite();
        assertEquals(0, syncState(pageIdOf(appId, "home")));

        freshDevice();
        signIn(EMAIL, "Ana");
        // Right after signing in on the new device the state is APP_INITIAL_LOAD, and the session
        // already points at the published site before any page is loaded.
        assertEquals(AppStateManager.AppState.APP_INITIAL_LOAD, AppStateManager.refreshAppState(context));
        assertEquals(appId, AppSession.getInstance(context).getAppId());

        // Waits for the whole load; after it the state becomes APP_OK_UPD and the config and pages
        // are local.
        FontTaskFactory.loadInitialPagesAsync(context, appId).blockingSubscribe();

        assertEquals(AppStateManager.AppState.APP_OK_UPD, AppStateManager.refreshAppState(context));
        assertEquals("Bakery Site", AppSession.getInstance(context).getAppConfig().optString("name"));
        assertEquals(appId, PageTable.getPageRow(context, pageIdOf(appId, "home")).parent);
        // The page keeps its creation time in milliseconds, beyond the int range.
        assertTrue(PageHelper.firstPage(PageTable.queryById(context, pageIdOf(appId, "home"))).createDate >= start);
    }

    @Test
    public void changesPublishedElsewhereAreFetched() throws Exception {
        String appId = publishedSite();
        // This device's database is set aside; another device goes on from a copy of it.
        File deviceA = new File(context.getCacheDir(), "device-a");
        // The same folder serves as keep and restore, so the files are copied out and straight
        // back. Both devices then start from one database, while deviceA holds a copy.
        swapDatabase(deviceA, deviceA);
        assertEquals(0, (int) FontTaskFactory.checkUpdatesAsync(context, appId).blockingGet());

        // Another device renames the site, deletes its templates page and publishes.
        JSONObject data = data(appId).put("name", "Bread Shop");
        assertTrue(FontTaskFactory.updateAppData(context, appId, data.toString()).blockingGet());
        assertTrue(FontTaskFactory.deleteEntry(context, pageIdOf(appId, "templates")).blockingGet());
        assertTrue(publish(appId).contains("20/0"));

        // Back on this device the server reports the site altered and its updates bring the new name.
        swapDatabase(null, deviceA);
        // The server now holds a newer publish, so the check answers 1; after loadUpdatesAsync it
        // answers 0 again.
        assertEquals(1, (int) FontTaskFactory.checkUpdatesAsync(context, appId).blockingGet());
        FontTaskFactory.loadUpdatesAsync(context, appId).blockingSubscribe();
        assertEquals("Bread Shop", data(appId).getString("name"));
        // pageIdOf gives null once the templates row is gone, showing that deletes are applied as
        // well as edits.
        assertNull(pageIdOf(appId, "templates"));
        assertEquals(appId, PageTable.getPageRow(context, pageIdOf(appId, "home")).parent);
        assertEquals(0, (int) FontTaskFactory.checkUpdatesAsync(context, appId).blockingGet());
    }
}
