/*
 * Gives each test a clean start. Before every test the session and database singletons are cleared
 * and a BackendServer is started on the app's configured port; after it, the server stops. The
 * main looper is paused, so nothing queued on the main thread runs until a helper idles it.
 * waitFor and settle idle it and also sleep so background threads can finish. The remaining
 * helpers do Android's part between screens (started Intents, results, drag events) and a user's
 * part on a screen (typing, taps, menus, dialogs). They also read stored rows and drive sign-in,
 * publish and raw HTTP calls against the server.
 */
package com.solnetix.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.solnetix.backend.BackendServer;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.main.PageFragment;
import com.solnetix.builder.page.sign.NameJson;
import com.solnetix.builder.storage.AppDatabase;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.builder.sync.EmailVerifier;
import com.solnetix.builder.sync.SyncManager;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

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
import java.util.concurrent.Callable;

/**
 * Base of the Robolectric tests: a fresh database and session per test, the stand-in backend
 * started in-process on the port the app's settings name, and what a user and Android do between
 * and on the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /**
     * The Robolectric application, set again in startApp for each test.
     */
    protected Context context;
    /**
     * call and login reach this server over localhost at its own port.
     */
    protected BackendServer server;

    @Before
    public void startApp() throws Exception {
        // Both classes keep their object in a static field named instance, so the next getInstance
        // builds a new one.
        resetSingleton(AppSession.class);
        resetSingleton(AppDatabase.class);
        context = RuntimeEnvironment.getApplication();
        server = BackendServer.start(context.getResources().getInteger(R.integer.SERVER_PORT));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Dropped again so the next test can't pick up the instance this one used; it is not
        // closed here.
        resetSingleton(AppDatabase.class);
    }

    /**
     * The field must be static because it is set with a null target; a class without an instance
     * field throws NoSuchFieldException and fails the test.
     */
    protected static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper and waits (background work included) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15 s wall-clock limit. Each round idles the looper first, so the condition sees what
        // main-thread work did; a condition true on the third round returns after about 40 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The condition is checked before the deadline, so one that turns true on the last
            // round still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** Lets queued background and main-thread work finish. */
    protected static void settle() throws Exception {
        // Ten rounds of idling and a 30 ms sleep give background threads about 300 ms to post
        // their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        // The final idle runs what background work posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under the root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view drops its whole subtree, so text inside a hidden container
        // never counts.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels and contents are collected;
        // empty texts are skipped.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    protected static List<String> visibleTexts(Activity activity) {
        // The decor view covers the whole window, toolbar included.
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The first view of the type under the root, depth first, or null. */
    protected static <T extends View> T findView(View root, Class<T> type) {
        // The root itself can be the match; children are searched in index order, each subtree
        // fully before the next.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- between screens, as Android joins them ----

    /** Installs an app (com.example.NAME) that handles the intent: a browser, a mail app, a camera... */
    public static void installApp(Intent handled, String name) {
        // After this, resolving an Intent that matches handled returns this entry from the shadow
        // package manager.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(handled, info);
    }

    /** Launches the main screen as the launcher does and waits for its page. */
    protected static MainActivity openMain() throws Exception {
        // setup takes the activity through create, start and resume and makes it visible.
        return waitForHome(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Waits for the main screen to show a page. */
    protected static MainActivity waitForHome(MainActivity main) throws Exception {
        // Done once any PageFragment is attached; settle then lets the page's own loading finish.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PageFragment));
        settle();
        return main;
    }

    /** Waits until the app asks Android to start a screen, and returns the Intent it started last. */
    protected static Intent nextStarted(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        // The array lets the lambda hand the Intent out. getNextStartedActivity takes it off the
        // queue, so a second call waits for another start.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the screen of the type with the Intent the app passed, as Android would. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        assertNotNull("nothing was started", intent);
        // Compares the explicit component class; an Intent without a component throws here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the app's own Intent, so the screen reads the same extras it would on a
        // device.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /** Waits until the app asks Android to start a screen of the type, and starts it with the app's Intent. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> type) throws Exception {
        waitFor(() -> {
            // Only the next queued Intent is looked at. If one for another screen is ahead of it,
            // the wait runs out after 15 s.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        // Takes the Intent that was peeked off the queue.
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    /** Waits for the screen to close and hands its result back to the screen that started it, as Android does. */
    protected static void returnResult(Activity caller, Activity finished) throws Exception {
        // isFinishing turns true once the screen has called finish.
        waitFor(finished::isFinishing);
        // Passing the finished screen's starting Intent lets Robolectric find the request code the
        // caller used, so the caller's onActivityResult gets that code with the result set by
        // setResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    // ---- on a screen, as a user does ----

    /** Types the text into the field (a TextInputLayout's or a plain EditText). */
    protected static void type(Activity screen, int fieldId, String text) {
        View field = screen.findViewById(fieldId);
        (field instanceof TextInputLayout ? ((TextInputLayout) field).getEditText() : (EditText) field).setText(text);
    }

    /** The error the TextInputLayout shows. */
    protected static CharSequence errorOf(Activity screen, int layoutId) {
        // Null when no error is shown, for example after the screen cleared it with
        // setError(null).
        return ((TextInputLayout) screen.findViewById(layoutId)).getError();
    }

    /** Taps the navigation button (close or back arrow) of the screen's toolbar. */
    protected static void tapNavigation(Activity screen, int toolbarId) throws Exception {
        Toolbar toolbar = screen.findViewById(toolbarId);
        // Action buttons sit inside the toolbar's menu view, not directly under it, so the first
        // direct ImageButton child is taken as the navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Taps the editor toolbar's action with the title (action button or overflow entry). */
    protected static void tapAction(Activity screen, int titleRes) throws Exception {
        // Always looks in the toolbar_item toolbar. getMenu lists overflow items as well as shown
        // ones, so both can be tapped.
        Toolbar toolbar = screen.findViewById(R.id.toolbar_item);
        String title = screen.getString(titleRes);
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on the screen. */
    protected static void answerDialog(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** Chooses the entry with the title in the popup menu shown last. */
    protected static void choosePopup(String title) throws Exception {
        // Settling first lets the tap that opens the popup take effect before it is looked up.
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The first ListView in the popup's content holds the entries.
        ListView list = findView(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A submenu's list starts with its title, which is no entry.
            Object entry = list.getAdapter().getItem(i);
            if (entry instanceof MenuItem && title.contentEquals(((MenuItem) entry).getTitle())) {
                // No row view is passed; the position doubles as the id.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    /**
     * Drags source to the height y inside target as on a device: the long press lets the app
     * start the drag itself (View.startDragAndDrop), the user scrolls the drop point into sight,
     * then the window gets the drag events the system sends (started, locations, drop, ended)
     * through its ViewRootImpl, which hands them to the views with the drag's local state.
     */
    protected static void drag(View source, View target, float y) throws Exception {
        // The press goes to the innermost view under the finger that handles long presses.
        while (!source.isLongClickable() && source.getParent() instanceof View)
            source = (View) source.getParent();
        // performLongClick is true only when a long-click handler took the press, so a view
        // without a drag handler fails here.
        assertTrue("no drag started by " + source, source.performLongClick());
        settle();
        int top = 0;
        // Sums the tops of the target and its ancestors up to the nearest ScrollView child, giving
        // the target's offset in the scrolled content. Without a ScrollView nothing scrolls.
        for (View v = target; v.getParent() instanceof View; v = (View) v.getParent()) {
            top += v.getTop();
            if (v.getParent() instanceof ScrollView) {
                ((View) v.getParent()).scrollTo(0, (int) (top + y) - ((View) v.getParent()).getHeight() / 2);
                settle();
                break;
            }
        }
        int[] loc = new int[2];
        // Read after scrolling, so the event coordinates match where the target now sits in the
        // window; x is its horizontal centre.
        target.getLocationInWindow(loc);
        float x = loc[0] + target.getWidth() / 2f;
        float windowY = loc[1] + y;
        ViewRootImpl root = target.getViewRootImpl();
        send(root, DragEvent.ACTION_DRAG_STARTED, x, windowY);
        send(root, DragEvent.ACTION_DRAG_LOCATION, x, windowY);
        // Anything the app posts in reaction to the first location runs before the second one
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        send(root, DragEvent.ACTION_DRAG_LOCATION, x, windowY);
        shadowOf(Looper.getMainLooper()).idle();
        // The system ends the drag as soon as the window has reported the drop.
        send(root, DragEvent.ACTION_DROP, x, windowY);
        send(root, DragEvent.ACTION_DRAG_ENDED, x, windowY);
        settle();
    }

    private static void send(ViewRootImpl root, int action, float x, float y) {
        // Every event carries the same plain-text clip description and no clip data; the result is
        // true only on DRAG_ENDED, marking the drop as taken.
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setClipDescription(new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}))
                .setResult(action == DragEvent.ACTION_DRAG_ENDED).build());
    }

    // ---- what is stored ----

    /** A column of the stored row, or null when there is no such row. */
    protected String column(String pageId, String name) {
        // name is a column of the page table; rows are looked up by page id.
        return PageHelper.firstString(PageTable.queryById(context, pageId), name);
    }

    /** The stored data of a row. */
    protected JSONObject data(String pageId) throws Exception {
        String data = column(pageId, "data");
        // Fails with the page id when no row exists.
        assertNotNull("no row " + pageId, data);
        return new JSONObject(data);
    }

    protected int syncState(String pageId) {
        // Expects the row to exist; a missing row gives no number to return.
        return PageTable.getPageRow(context, pageId).syncState;
    }

    /** The id of the website's page with the alias, or null. */
    protected String pageIdOf(String appId, String alias) {
        // The row is found by its ref key, built from the app id and the alias.
        return PageHelper.firstString(PageTable.queryByRef(context, PageHelper.pageKey(appId, alias)), "page_id");
    }

    // ---- the user's account and websites, through the app's sync layer and on the stand-in ----

    /** Signs in as the sign-in screens do: code asked, code entered, name given by a new user. */
    protected void signIn(String email, String name) {
        // The send must answer 1 before the code can be checked.
        assertEquals(1, (int) EmailVerifier.sendEmailCodeAsync(context, email).blockingGet());
        // server.lastCode gives the code the backend issued to that address, so no mail is read.
        Bundle result = EmailVerifier.loginWithEmailAsync(context, email, server.lastCode(email)).blockingGet();
        // A result of 5 leads to the new-user step, where saving the name must answer 0; any other
        // result must be 4.
        if (result.getInt("EXTRA_RESULT") == 5) {
            assertEquals(0, (int) EmailVerifier.saveAndVerifyAsync(context, result.getString("EXTRA_USER_ID"), email,
                    result.getString("EXTRA_USER_ACCESS_TOKEN"), NameJson.toNameJson(name)).blockingGet());
        } else {
            assertEquals(4, result.getInt("EXTRA_RESULT"));
        }
    }

    /** A fresh install: no database, nobody signed in, no site chosen. */
    protected void freshDevice() throws Exception {
        // Closed before the singleton is dropped and the file deleted, so no open connection
        // remains on the deleted file.
        AppDatabase.getInstance(context).close();
        resetSingleton(AppDatabase.class);
        // The assert fails when there was no database file to delete.
        assertTrue(context.deleteDatabase("Dual.db "));
        EmailVerifier.resetSession(context);
    }

    /** Runs the publish sync as AppSession starts it and returns the events it reported ("state/message"). */
    protected List<String> publish(String appId) throws Exception {
        List<String> events = new ArrayList<>();
        // Uses the uploader of the app's session, built fresh if the session singleton was
        // cleared; each event is recorded as state/message.
        SyncManager.startSync(context, appId, AppSession.getInstance(context).uploader,
                event -> events.add(event.state + "/" + event.message));
        // Waits until any one of the three finishing pairs appears, or fails after 15 s; events
        // that come later are not waited for.
        waitFor(() -> events.contains("30/11") || events.contains("30/0") || events.contains("1/0"));
        return events;
    }

    /** Asks the stand-in directly, as another device would (GET without a body, POST with one). */
    protected String call(String endpoint, String query, String body, String token) throws Exception {
        // The endpoint goes under /api/ and the query is appended as given, so callers must encode
        // it, as login does.
        URL url = new URL("http", "localhost", server.getPort(), "/api/" + endpoint + (query == null ? "" : "?" + query));
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        // The token goes in the X-AuthToken header; with null no header is sent.
        if (token != null) http.setRequestProperty("X-AuthToken", token);
        if (body != null) {
            // Any body, even an empty one, makes the request a POST; null leaves it a GET.
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status of 400 or above, so such a reply fails the
        // test instead of being returned.
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            return reply.toString(StandardCharsets.UTF_8);
        }
    }

    /** Signs the e-mail in on the stand-in (code asked and given) and returns its answer: user_id, access_token. */
    protected JSONObject login(String email) throws Exception {
        String address = URLEncoder.encode(email, "UTF-8");
        // An empty body still makes this a POST; the reply is not needed.
        call("email_sign", "email=" + address, "", null);
        // The code just issued by the server is read back from it and sent with the e-mail to
        // check.
        return new JSONObject(call("email_check_user",
                "email=" + address + "&code=" + URLEncoder.encode(server.lastCode(email), "UTF-8"), "", null));
    }
}
