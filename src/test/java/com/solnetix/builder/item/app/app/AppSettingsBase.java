package com.solnetix.builder.item.app.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.AppTest;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.main.PageFragment;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the website settings screens the way the app joins them: main screen, drawer settings
 * entry, AppEditActivity and the editors it opens.
 */
public abstract class AppSettingsBase extends AppTest {

    /** Launches the main screen and waits for the home page. */
    protected MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PageFragment));
        settle();
        return main;
    }

    /** Taps the drawer's settings entry and starts the screen the app asked for, loaded. */
    protected AppEditActivity openSettings(MainActivity main) throws Exception {
        main.findViewById(R.id.actionSettings).performClick();
        AppEditActivity edit = startRequested(main, AppEditActivity.class);
        waitFor(() -> edit.findViewById(R.id.divContent).getVisibility() == View.VISIBLE);
        return edit;
    }

    /** Waits for the activity the caller asks for and starts it, with the app's own Intent. */
    protected static <T extends Activity> T startRequested(Activity caller, Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(caller).getNextStartedActivity()) != null);
        Intent started = next[0];
        if (!type.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started");
        }
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands a finished child's result back to its caller, as Android would. */
    protected static void deliverResult(Activity caller, Activity child) {
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps the toolbar's navigation (back arrow) button. */
    protected static void tapToolbarBack(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_page);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && child.getContentDescription() != null
                    && child.getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Closes the settings screen by its back arrow and lets the main screen handle the result. */
    protected MainActivity closeSettings(MainActivity main, AppEditActivity edit) throws Exception {
        tapToolbarBack(edit);
        deliverResult(main, edit);
        return startRequested(main, MainActivity.class);
    }

    /** Taps the entry with this title in the popup menu shown last. */
    protected static void clickPopupItem(String title) throws Exception {
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findView(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    /** The first view of the given type under the root, depth first. */
    protected static <T extends View> T findView(View root, Class<T> type) {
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

    /** The APP row's data column. */
    protected JSONObject appData(String appId) throws Exception {
        return new JSONObject(column(appId, "data"));
    }

    protected int syncState(String appId) {
        return Integer.parseInt(column(appId, "sync_state"));
    }

    protected String column(String pageId, String name) {
        Cursor cur = PageTable.queryById(context, pageId);
        try {
            cur.moveToFirst();
            return cur.getString(cur.getColumnIndex(name));
        } finally {
            cur.close();
        }
    }
}
