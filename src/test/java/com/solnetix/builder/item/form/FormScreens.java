package com.solnetix.builder.item.form;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.solnetix.wb.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the form screens: long-press a toolbar tile and drop it (the platform's drag
 * events through the window's ViewRootImpl), open the screen the app asked for, type into a field,
 * tap a toolbar action, and hand a finished screen's result back to the screen that started it.
 */
public final class FormScreens {

    private FormScreens() {
    }

    /** The first visible view under root whose tag is tag. */
    public static View tagged(View root, String tag) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = tagged(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Long-presses the tile (the app's listener starts the drag with its payload) and drops it
     * at y inside the target view, with the events the window manager would send: started,
     * location, drop, ended. The window's ViewRootImpl hands the app's local state to each one.
     */
    public static void dragAndDrop(View tile, View target, float y) {
        if (!tile.performLongClick()) throw new AssertionError("no drag started by " + tile);
        idle();
        scrollIntoView(target, y);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float windowY = at[1] + y;
        send(target, DragEvent.ACTION_DRAG_STARTED, x, windowY);
        send(target, DragEvent.ACTION_DRAG_LOCATION, x, windowY);
        send(target, DragEvent.ACTION_DROP, x, windowY);
        send(target, DragEvent.ACTION_DRAG_ENDED, x, windowY);
    }

    /** Scrolls the screen's scroll view, as the user would, so that y of the target is in sight. */
    private static void scrollIntoView(View target, float y) {
        int top = 0;
        for (View v = target; v.getParent() instanceof View; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            top += v.getTop();
            if (parent instanceof ScrollView) {
                parent.scrollTo(0, Math.max(0, (int) (top + y) - parent.getHeight() / 2));
                idle();
                return;
            }
        }
    }

    private static void send(View view, int action, float x, float y) {
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build();
        view.getViewRootImpl().dispatchDragEvent(event);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the activity asked for last, with the Intent it passed. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Gives the result of the finished screen to the one that started it, as Android does. */
    public static void returnResult(Activity from, Activity finished) {
        if (!finished.isFinishing()) throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Taps the positive button of the dialog on screen. */
    public static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void type(Activity activity, int layoutId, String text) {
        TextInputLayout layout = activity.findViewById(layoutId);
        layout.getEditText().setText(text);
    }

    /** Taps the editor toolbar's action with the given title (save is "Confirm", delete "Delete"). */
    public static void tapAction(Activity activity, int titleRes) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_item);
        Menu menu = toolbar.getMenu();
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }
}
