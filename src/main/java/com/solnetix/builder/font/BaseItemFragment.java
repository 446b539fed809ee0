/*
 * Subclasses receive the item, the mode and the theme from onCreate, then build their layout and
 * call setupToolbar, then implement saveItem. The close, save, delete and icon-pick handlers all
 * check isBusy first. So setSaving(true) blocks repeated taps until the busy view hides again.
 * Delete ends through finishWithResult, which hands an Intent back to the calling activity and
 * closes it. Background tasks are registered with addDisposable and cleared in onDestroy.
 */
package com.solnetix.builder.font;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.image.IconActivity;
import com.solnetix.wb.R;

import org.json.JSONObject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the item editor screens. The edited item arrives in the host activity's intent under
 * "EXTRA_PAGE_ITEM" (a new item is a placeholder from newPageItem, with no page id) and the
 * merged style under "EXTRA_MERGED_STYLE". The toolbar saves through saveItem, offers delete
 * when editing, and the icon picker result comes back here.
 */
public abstract class BaseItemFragment extends Fragment {

    /**
     * Request code of the icon picker started by pickIcon.
     */
    private static final int REQUEST_ICON = 7;

    /**
     * clear disposes every tracked task and leaves the container usable for new ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The edited item, or for a new one the placeholder holding its parent and order.
     */
    protected PageEntry pageItem;
    /**
     * True when an existing item is edited, false when a new one is created.
     */
    protected boolean isEdit;
    /**
     * Merged style of the page the item belongs to; an empty object when none was passed.
     */
    protected JSONObject theme;

    // Icon of the item, kept up to date by loadIcon, setAvatarMode and the icon picker.
    protected String iconFolder;
    protected String iconName;
    protected String iconData;
    protected boolean iconAvatar;

    /**
     * Whether the user changed something; subclasses reset it after filling the fields and the
     * icon picker sets it.
     */
    protected Boolean hasChanges = Boolean.FALSE;

    /**
     * Read by setupToolbar: the delete action (edit mode only) and the save action. Without the
     * save action, leaving through the navigation button saves.
     */
    protected boolean showDelete = true;
    /**
     * This flag also picks the navigation icon: a close icon when there is a save action, and a
     * back arrow when there is none.
     */
    protected boolean showDetails = true;

    /**
     * Progress shown while saving; set by setupToolbar.
     */
    protected View busyView;

    /**
     * Placeholder for a new item at the given parent and order; its null page id opens the
     * editor in create mode.
     */
    public static PageEntry newPageItem(String parentId, float order) {
        // Apart from parentId and order, every argument is null, zero or an empty string.
        return new PageEntry(null, 0L, 0L, null, parentId, order, 0, null, "", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // Without a host activity or intent, pageItem stays null and theme is filled in below.
        if (activity != null && activity.getIntent() != null) {
            Intent intent = activity.getIntent();
            pageItem = intent.getParcelableExtra("EXTRA_PAGE_ITEM");
            theme = StringUtils.parseJson(intent.getStringExtra("EXTRA_MERGED_STYLE"));
        }
        // Any null theme is replaced with an empty object, including when the block above was
        // skipped, so subclasses can read theme without a null check.
        if (theme == null) {
            theme = new JSONObject();
        }
        // A null pageItem also counts as create mode, so isEdit being false does not guarantee
        // that pageItem is set.
        isEdit = pageItem != null && pageItem.pageId != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every task added through addDisposable or getDisposables.
        disposables.clear();
    }

    /**
     * Validates the fields, stores the item and finishes with the result.
     */
    public abstract void saveItem(Context context);

    /**
     * Binds the toolbar "toolbar_item" of the layout: its "txtTitle" gets titleRes (0 leaves it),
     * the actions follow showDetails and showDelete, and "progressBar" becomes the busy view.
     */
    protected void setupToolbar(View view, int titleRes) {
        // The layout must contain toolbar_item and progressBar; if either is missing, the calls
        // below throw.
        Toolbar toolbar = view.findViewById(R.id.toolbar_item);
        if (titleRes != 0) {
            TextView titleView = toolbar.findViewById(R.id.txtTitle);
            titleView.setText(titleRes);
        }

        busyView = view.findViewById(R.id.progressBar);
        // The busy view starts hidden, so isBusy stays false until setSaving(true).
        busyView.setVisibility(View.GONE);

        toolbar.setNavigationIcon(showDetails ? R.drawable.ic_close_white_24dp : R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while busy, and also once the fragment has left its activity.
                if (isBusy() || getActivity() == null) return;
                if (showDetails) {
                    getActivity().onBackPressed();
                } else {
                    // Without a save action, this tap calls saveItem instead of going back; the
                    // screen stays open unless saveItem closes it.
                    saveItem(getContext());
                }
            }
        });

        if (showDetails) {
            // Items are added to the menu on every call, so calling setupToolbar twice on one view
            // would duplicate them.
            MenuItem save = toolbar.getMenu().add(R.string.confirm);
            save.setIcon(R.drawable.ic_check_white_24dp);
            save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            save.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (!isBusy()) saveItem(getContext());
                    // Returning true marks the click as handled, even when it was ignored while
                    // busy.
                    return true;
                }
            });
        }
        // Delete is offered only for an existing item, because a new item has no page id to
        // delete.
        if (isEdit && showDelete) {
            MenuItem delete = toolbar.getMenu().add(R.string.delete);
            // Placed in the overflow menu rather than shown as an icon.
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (!isBusy()) onDelete();
                    return true;
                }
            });
        }
    }

    private boolean isBusy() {
        // This is false before setupToolbar has set busyView, so nothing is blocked at that stage.
        return busyView != null && busyView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the busy view; while it shows, the toolbar actions are ignored.
     */
    protected void setSaving(boolean saving) {
        // This must run after setupToolbar; before it, busyView is null and this line throws.
        busyView.setVisibility(saving ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for confirmation, deletes the item and finishes with "ACTION_DELETE" and its page id.
     */
    protected void onDelete() {
        final Context context = getContext();
        // Nothing happens once the fragment is detached.
        if (context == null) return;

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(R.string.delete_item);
        dialog.setMessage(context.getString(R.string.delete_caution));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Marking the screen busy blocks further toolbar actions while the result is
                // delivered.
                setSaving(true);
                // The return value is not used, and the result below is sent without waiting for
                // the deletion to finish.
                FontTaskFactory.deleteEntryAsync(context, pageItem.pageId);

                // The caller tells a deletion apart by the intent action and reads the removed
                // item's id from EXTRA_PAGE_ID.
                Intent result = new Intent("ACTION_DELETE");
                result.putExtra("EXTRA_PAGE_ID", pageItem.pageId);
                finishWithResult(result);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // keeps the item
            }
        });
        dialog.show();
    }

    /**
     * Returns data to the caller as RESULT_OK and closes the host activity.
     */
    protected void finishWithResult(Intent data) {
        Activity activity = getActivity();
        // A detached fragment returns without setting any result.
        if (activity == null) return;
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Tracks a task so it is disposed with the fragment; a null task (nothing to load) is skipped.
     */
    protected void addDisposable(Disposable task) {
        if (task != null) {
            disposables.add(task);
        }
    }

    /**
     * Tasks that subclasses add to this container directly are also cleared in onDestroy.
     */
    protected CompositeDisposable getDisposables() {
        return disposables;
    }

    /**
     * Stores the icon; subclasses override it to show the icon.
     */
    protected void loadIcon(String folder, String name, String data) {
        // These fields are set nowhere else in this class, so an override must call super to keep
        // them current.
        iconFolder = folder;
        iconName = name;
        iconData = data;
    }

    /**
     * Stores the avatar flag; subclasses override it to frame the icon.
     */
    protected void setAvatarMode(boolean avatar) {
        iconAvatar = avatar;
    }

    /**
     * Opens the icon picker; the chosen icon comes back in onActivityResult.
     */
    protected void pickIcon(Context context, View view) {
        // The view argument is not used; a tap made while saving is ignored.
        if (context == null || isBusy()) return;
        startActivityForResult(new Intent(context, IconActivity.class), REQUEST_ICON);
    }

    /**
     * The icon picker returns the SVG source under "EXTRA_RESULT", which is kept as an inline
     * "iconSvg" icon.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and a missing intent change nothing here.
        if (requestCode == REQUEST_ICON && resultCode == Activity.RESULT_OK && data != null) {
            String svg = data.getStringExtra("EXTRA_RESULT");
            if (svg != null && !svg.isEmpty()) {
                hasChanges = Boolean.TRUE;
                // Routing through loadIcon lets subclass overrides redraw the icon; the avatar
                // flag keeps its previous value.
                loadIcon(null, "iconSvg", svg);
            }
        }
    }
}
