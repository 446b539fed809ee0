/*
 * Shows a menu page and its entries in a PageList. The entries are loaded on an IO thread, and the
 * page is created and stored first if none exists yet. onCreate reads the arguments into fields,
 * onCreateView wires the list, buttons and colors, and onActivityCreated turns on dragging and
 * starts the load. Linker entries are added or edited through PageMenuLinkerActivity using request
 * codes 2 and 3. The list that made the request is kept in pendingList until onActivityResult
 * applies the returned change, and then AppSession's pending state is dismissed. RxJava work from
 * the fragment and from the list goes into one CompositeDisposable, which is cleared in onDestroy.
 */
package com.solnetix.builder.page.g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.ColorPalettes;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.MenuKeys;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.ColorResolver;
import com.solnetix.builder.item.menu.linker.PageMenuLinkerActivity;
import com.solnetix.builder.item.menu.linker.PageMenuLinkerItem;
import com.solnetix.builder.page.NewItemController;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.PageQueries;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The fragment passes itself as the list callback, as the drag callback in enableDrag and as the
 * listener of PageMenuLinkerItem, so list, drag and item events all come back to this one
 * instance.
 */
public class PageMenuFragment extends Fragment implements PageList.Callback, PageDragListener.PageDragCallback, PageItemController.PageItemListener {

    /**
     * Argument keys: newInstance writes them and onCreate reads them back.
     */
    private static final String EXTRA_EDIT_MODE = "EXTRA_EDIT_MODE";
    private static final String EXTRA_APP_ID = "EXTRA_APP_ID";
    private static final String EXTRA_PAGE_ALIAS = "EXTRA_PAGE_ALIAS";
    private static final String EXTRA_MERGED_STYLE = "EXTRA_MERGED_STYLE";
    private static final String EXTRA_UPDATE_STATUS = "EXTRA_UPDATE_STATUS";

    /**
     * Key under which scrollPosition survives recreation, written in onSaveInstanceState and read
     * in onCreate.
     */
    private static final String SAVE_POSITION = "SAVE_POSITION";

    /**
     * Position at which a linker entry returned with request code 2 is inserted; onItemAddedAt
     * sets it.
     */
    private int scrollPosition;
    /**
     * List waiting for a linker activity result. It is held weakly so a destroyed list is not kept
     * alive, and each result handler sets it back to null once it has used it.
     */
    private WeakReference<PageList> pendingList;

    private JSONObject mergedStyle;
    /**
     * The menu page itself, taken as the first loaded element in showMenuItems. It stays null
     * until a load returns at least one entry, and onItemAddedAt rejects adds until then.
     */
    private PageEntry pageItem;

    /**
     * Also passed as filterShared when loading, and it decides whether the add button, bottom
     * padding and dragging are enabled.
     */
    private boolean editMode;
    private boolean updateStatus;
    private String appId;
    private String pageAlias;

    /**
     * Shared with pageList through setDisposables, so the list's subscriptions are cleared
     * together with the load and the moves.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private ProgressBar progressBar;
    private PageList pageList;
    private ImageView shadowImage;
    private ScrollView scrollView;

    /**
     * Host activity, cast in onAttach and null after onDetach.
     */
    private MenuListener listener;

    /**
     * The mergedStyle argument is a JSON string; if it does not parse, an empty JSONObject is used
     * in its place, so getExtraJson never returns null after onCreate has run.
     */
    public static PageMenuFragment newInstance(boolean edit, String appId, String pageAlias, String mergedStyle, boolean updateStatus) {

        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_EDIT_MODE, edit);
        extras.putString(EXTRA_APP_ID, appId);
        extras.putString(EXTRA_PAGE_ALIAS, pageAlias);
        extras.putString(EXTRA_MERGED_STYLE, mergedStyle);
        extras.putBoolean(EXTRA_UPDATE_STATUS, updateStatus);

        PageMenuFragment fragment = new PageMenuFragment();
        fragment.setArguments(extras);

        return fragment;
    }

    @Override
    public void onSectionInserted(PageList list, String sectionId, float offset, float delta, String parentId) {
        // ignore
    }

    @Override
    public void onItemInserted(PageList list, PageEntry item, int position) {
        // ignore
    }

    @Override
    public void onItemRemoved(PageList list, PageEntry child) {
        // ignore
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String[] getAttributeNames() {
        return null;
    }

    @Override
    public int getAttributeInt(String key) {
        // A key that ColorPalettes resolves wins; otherwise the host listener supplies the color,
        // so this throws if it is called after onDetach has cleared the listener.
        Integer colorInt = ColorPalettes.colorOrDefault(key, 0);
        return colorInt != null ? colorInt : listener.getColor(key);
    }

    /**
     * Returns true when the request is dealt with here (a toast or a launched linker) and false
     * for a null or unrecognised key.
     */
    @Override
    public boolean onItemAddedAt(PageList list, String key, String targetPageId, float sectionOffset, int position) {
        // Until the menu page has loaded, adds are refused with a toast, yet true is still
        // returned.
        if (pageItem == null) {
            Toast.makeText(getActivity(), R.string.menu_not_found, Toast.LENGTH_SHORT).show();
            return true;
        }

        if (key == null) {
            return false;
        }

        // Remembers the list and position, because the result comes back later through
        // onActivityResult with request code 2 and is inserted at that position.
        pendingList = new WeakReference<>(list);
        scrollPosition = position;
        // This local shadows the field: it is the new entry placed under targetPageId at
        // sectionOffset and handed to the linker activity.
        PageEntry pageItem = BaseItemFragment.newPageItem(targetPageId, sectionOffset);

        switch (key) {
            case "MENU_LINKER_LINK":
            case "MENU_LINKER_BUTTON":
                Intent intent = new Intent(getActivity(), PageMenuLinkerActivity.class);
                // Linker type 0 stands for MENU_LINKER_LINK and 1 for MENU_LINKER_BUTTON.
                intent.putExtra("EXTRA_LINKER_TYPE", (key.equals("MENU_LINKER_LINK") ? 0 : 1));
                intent.putExtra("EXTRA_PAGE_ITEM", pageItem);
                intent.putExtra("EXTRA_MERGED_STYLE", getExtraJson().toString());
                // onActivityResult matches request code 2 and inserts the returned entry at
                // scrollPosition in pendingList.
                startActivityForResult(intent, 2);
                return true;
        }

        return false;
    }

    @Override
    public void onItemMoved(String response, String variant, float trim) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // The returned disposable is tracked so onDestroy can cancel the move, and refreshHost
        // runs right after the move is handed off.
        disposables.add(FontTaskFactory.movePageAsync(ctx, response, variant, trim));

        refreshHost();
    }

    @Override
    public boolean isItemAllowed(PageList list, PageEntry child, String anim) {
        if (child == null) {
            return false;
        }

        pendingList = new WeakReference<>(list);
        // The style comes from the list's own callback rather than from mergedStyle, so a list
        // with a different callback sends its own style.
        String style = list.getCallback().getExtraJson().toString();
        switch (child.type) {
            case "MENU_LINKER": {
                Intent intent = new Intent(getActivity(), PageMenuLinkerActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", child);
                intent.putExtra("EXTRA_MERGED_STYLE", style);
                // For request code 3, onActivityResult either updates the entry or, with
                // ACTION_DELETE, removes it by page id.
                startActivityForResult(intent, 3);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onTextViewBound(Context ctx, FontStyle fontInfo, TextView textView) {
        // The size falls back to 16 when it does not parse. The color goes through
        // getAttributeInt, so a palette key or the host's color is used.
        AppSession
                .getInstance(getContext())
                .loadFontInto(ctx, fontInfo.typeface, fontInfo.getWeight(), fontInfo.isItalic(),
                        StringUtils.parseFloat(fontInfo.size, 16f), getAttributeInt(fontInfo.color), textView);
    }

    @Override
    public void onAttributeChanged(String loadEditor, String viewType) {
        listener.openPageEditor(loadEditor, viewType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields are reset before the arguments are read, so a fragment created without arguments
        // keeps these defaults.
        mergedStyle = null;
        appId = null;
        editMode = false;

        Bundle extras = getArguments();
        if (extras != null) {
            appId = extras.getString(EXTRA_APP_ID);
            editMode = extras.getBoolean(EXTRA_EDIT_MODE, false);
            updateStatus = extras.getBoolean(EXTRA_UPDATE_STATUS, false);

            pageAlias = extras.getString(EXTRA_PAGE_ALIAS);

            mergedStyle = StringUtils.parseJson(extras.getString(EXTRA_MERGED_STYLE));
            if (mergedStyle == null) {
                // A style string that does not parse becomes an empty object, so later optString
                // and toString calls have an object to work on.
                mergedStyle = new JSONObject();
            }

            // no page alias?
            if (StringUtils.isEmpty(pageAlias)) {
                // This only warns; the load still starts in onActivityCreated with the empty
                // alias.
                Toast.makeText(getActivity(), R.string.menu_not_found, Toast.LENGTH_SHORT).show();
            }
        }

        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(SAVE_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_menu, container, false);

        progressBar = rootView.findViewById(R.id.progressBar);
        pageList = rootView.findViewById(R.id.page_list);
        // The callback, shared disposables and edit mode are set on the list before anything is
        // loaded into it.
        pageList.setCallback(this);
        pageList.setDisposables(disposables);
        pageList.setEditMode(editMode);

        scrollView = rootView.findViewById(R.id.scroll_list);
        shadowImage = rootView.findViewById(R.id.imgShadowDrag);

        FloatingActionButton fab = rootView.findViewById(R.id.btnAdd);
        // In edit mode the add button forwards to the host's onAddClick, and the list gets 72dp of
        // bottom padding while the button shows.
        if (editMode) {
            if (fab != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After onDetach the listener is null, so a late click is ignored.
                        if (listener != null) {
                            listener.onAddClick();
                        }
                    }
                });

                fab.show();
            }

            applyBottomPadding();
        } else {
            fab.hide();
            resetPadding();
        }

        // Both style keys are passed with null as the fallback; the resulting key or null is then
        // resolved to a color.
        String sectionBgColor = StringUtils.optString(mergedStyle,
                new String[]{"section-background-color", "page-background-color"}, null);
        // A result of 0 is treated as "no color", and white is used in its place below.
        int bgColor = getAttributeInt(sectionBgColor);
        int fgColor = getAttributeInt(ColorResolver.resolveColor(mergedStyle));

        ImageView btnClose = rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseClick();
            }
        });

        btnClose.setColorFilter(fgColor);
        btnClose.setBackgroundColor(bgColor != 0 ? bgColor : Color.WHITE);

        rootView.setBackgroundColor(bgColor != 0 ? bgColor : Color.WHITE);

        // The status bar is recolored only when the caller asked for it through
        // EXTRA_UPDATE_STATUS.
        if (updateStatus) {
            setStatusBarColor(bgColor != 0 ? bgColor : Color.WHITE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing disposes the page load and any moves still running, so their callbacks do not
        // reach views that are going away.
        disposables.clear();

        if (pageList != null) {
            pageList.destroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // From here on, listener calls must be guarded or they fail on null.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_POSITION, scrollPosition);
        super.onSaveInstanceState(outState);
    }

    // Fragment

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateDragState(true);
        loadIfNeeded();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the result is not RESULT_OK or has no data, it is dropped and pendingList is left as
        // it was.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                PageEntry item = data.getParcelableExtra("EXTRA_PAGE_ITEM");
                handleLinkResult(scrollPosition, item);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String action = data.getAction();
                // A null action means the edited entry came back. ACTION_DELETE means remove it by
                // page id, and any other action is ignored.
                if (action == null) {
                    PageEntry item = data.getParcelableExtra("EXTRA_PAGE_ITEM");
                    handlePageUpdated(item);
                } else if (action.equals("ACTION_DELETE")) {
                    String pageId = data.getStringExtra("EXTRA_PAGE_ID");
                    handleDeletePage(pageId);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement MenuListener, or this cast throws ClassCastException.
        listener = (MenuListener) context;
    }

    @Override
    public ArrayList<PageEntry> getChildItems(Context ctx, PageEntry page, boolean filterShared) {
        ArrayList<PageEntry> items = new ArrayList<>();

        PageQueries.loadPageItems(ctx, items, page.pageId, filterShared, page.extras);

        return items;
    }

    @Override
    public PageItemController createItemView(PageList list, String key) {
        Context ctx = getContext();

        if (ctx == null) {
            return null;
        }

        switch (key) {
            case "MENU_LINKER":
                return new PageMenuLinkerItem(ctx, list, this);
        }

        return new NewItemController(ctx, list);
    }

    @Override
    public JSONObject getExtraJson() {
        return mergedStyle;
    }

    /**
     * handleLinkResult, handleDeletePage and handlePageUpdated follow the same rules. With nothing
     * pending or an empty payload they return without a refresh. If the list has been collected,
     * the change is skipped but pendingList is still cleared and the host refreshed.
     */
    private void handleLinkResult(int position, PageEntry pageItem) {
        if (pendingList == null || pageItem == null) {
            return;
        }

        PageList pageList = this.pendingList.get();
        if (pageList != null) {
            pageList.addItem(position, pageItem, false);
        }
        pendingList = null;

        refreshHost();
    }

    private void refreshHost() {
        AppSession.getInstance(getContext())
                .dismissPendingState();
    }

    private void handleDeletePage(String pageId) {
        if (pendingList == null || StringUtils.isEmpty(pageId)) {
            return;
        }

        PageList pageList = this.pendingList.get();
        if (pageList != null) {
            pageList.removeItem(pageId);
        }

        pendingList = null;
        refreshHost();
    }

    private void handlePageUpdated(PageEntry item) {
        if (pendingList == null || item == null) {
            return;
        }

        PageList pageList = this.pendingList.get();
        if (pageList != null) {
            pageList.updateItem(item);
        }

        pendingList = null;
        refreshHost();
    }

    private void resetPadding() {
        pageList.setPadding(0, 0, 0, 0);
    }

    /**
     * Converts 72dp to pixels and truncates: a density of 2.0 gives 144px, and 2.625 gives 189.0,
     * so 189px.
     */
    private void applyBottomPadding() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        float density = ctx.getResources().getDisplayMetrics().density;
        int padding = ((Float) (72f * density)).intValue();

        pageList.setPadding(0, 0, 0, padding);
    }

    /**
     * The only caller passes true, so edit mode alone decides whether dragging is on.
     */
    private void updateDragState(boolean showHandle) {
        if (editMode && showHandle) {
            pageList.enableDrag(scrollView, shadowImage, this);
        } else {
            pageList.clearDrag();
        }
    }

    private void loadIfNeeded() {
        // No reload is started while an item is being dragged.
        if (!pageList.isDragging()) {
            progressBar.setVisibility(View.VISIBLE);
            loadPageItem(pageAlias, appId, editMode);
        }
    }

    /**
     * loadPageItem puts the menu page first, so it is removed from the front and the rest become
     * the list items. An empty result only shows a toast and leaves pageItem unchanged.
     */
    private void showMenuItems(ArrayList<PageEntry> designItems) {
        if (designItems.size() > 0) {
            pageItem = designItems.remove(0);

            if (pageList != null) {
                pageList.setPageItem(pageItem);
                pageList.setItems(designItems, false);
            }
        } else {
            Toast.makeText(getContext(), R.string.menu_not_found, Toast.LENGTH_SHORT).show();
        }

        progressBar.setVisibility(View.GONE);
    }

    private void loadPageItem(String pageAlias, String appId, boolean filterShared) {
        // The background task holds the application context, not the fragment's own context.
        final Context ctx = getContext().getApplicationContext();
        disposables.add(Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<PageEntry>> emitter) {
                ArrayList<PageEntry> retList = new ArrayList<>();
                // The menu page is found by a reference key built from appId and pageAlias. If
                // none exists, a shared MENU page with that key is created and stored, and only
                // that page is returned.
                String menuRef = MenuKeys.menuKey(appId, pageAlias);
                PageEntry page = PageHelper.firstPage(PageTable.queryByRef(ctx, menuRef));
                if (page == null) {
                    // The flags start at 0 and only the shared bit is set.
                    PageFlags flags = new PageFlags(0);
                    flags.setShared(true);
                    page = PageHelper.newPage("MENU", appId, 0f, flags.getFlags(), "", menuRef, "");
                    PageHelper.insertPage(ctx, page);

                    // set page item
                    retList.add(page);
                } else {
                    // set page item
                    retList.add(page);

                    // load contents
                    PageQueries.loadPageItems(ctx, retList, page.pageId, filterShared, null);
                }

                // The list is delivered on the main thread to showMenuItems; an error is only
                // logged to Crashlytics.
                emitter.onSuccess(retList);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<PageEntry>>() {
                    @Override
                    public void accept(ArrayList<PageEntry> items) {
                        showMenuItems(items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        Crashlytics.logException(t);
                    }
                }));
    }

    private void setStatusBarColor(int bgColor) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        // A non-zero color gets 0.5 alpha through withAlpha, and 0 gives dark gray. onCreateView
        // never passes 0 because it substitutes white, so from there the alpha is always applied.
        if (bgColor != 0) {
            bgColor = StringUtils.withAlpha(bgColor, 0.5f);
            window.setStatusBarColor(bgColor);
        } else {
            window.setStatusBarColor(Color.DKGRAY);
        }
    }
}
