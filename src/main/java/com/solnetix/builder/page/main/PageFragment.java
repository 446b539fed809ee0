/*
 * Shows and edits one page of the app's site as a nested PageList. loadPageAsync reads the page
 * entry and its children on an io thread, and showLoadedPage splits off the first entry as the
 * page itself and hands the rest to the list. The fragment is the callback for the list and for
 * every item view it creates, so adding, editing, duplicating, moving and deleting items all come
 * back here, most of them by starting an editor activity whose result onActivityResult applies to
 * the list held in pageListRef. Fields such as pageItem, parentId, itemOrder and position carry a
 * pending edit across that round trip and are written to the saved instance state. Edit mode from
 * AppSession decides the toolbar, the add button, the list padding and dragging, and a local
 * broadcast drives the publish button.
 */
package com.solnetix.builder.page.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.com.BtnPublish;
import com.solnetix.builder.com.ErrorException;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageItems;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.StyleResolver;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.builder.item.form.autocomplete.FormAutocompleteActivity;
import com.solnetix.builder.item.form.autocomplete.FormAutocompleteListItem;
import com.solnetix.builder.item.form.checkbox.FormCheckboxActivity;
import com.solnetix.builder.item.form.checkbox.FormCheckboxListItem;
import com.solnetix.builder.item.form.date.FormDateActivity;
import com.solnetix.builder.item.form.date.FormDateListItem;
import com.solnetix.builder.item.form.dropdown.FormDropdownActivity;
import com.solnetix.builder.item.form.dropdown.FormDropdownListItem;
import com.solnetix.builder.item.form.email.FormEmailActivity;
import com.solnetix.builder.item.form.email.FormEmailListItem;
import com.solnetix.builder.item.form.link.FormLinkActivity;
import com.solnetix.builder.item.form.link.FormLinkPage;
import com.solnetix.builder.item.form.name.FormNameActivity;
import com.solnetix.builder.item.form.name.FormNamePage;
import com.solnetix.builder.item.form.number.FormNumberActivity;
import com.solnetix.builder.item.form.number.FormNumberListItem;
import com.solnetix.builder.item.form.phone.FormPhoneActivity;
import com.solnetix.builder.item.form.phone.FormPhoneListItem;
import com.solnetix.builder.item.form.radio.FormRadioActivity;
import com.solnetix.builder.item.form.radio.FormRadioListPage;
import com.solnetix.builder.item.form.text.FormTextActivity;
import com.solnetix.builder.item.form.text.FormTextListPage;
import com.solnetix.builder.item.form.textlong.FormTextlongActivity;
import com.solnetix.builder.item.form.textlong.FormTextlongListItem;
import com.solnetix.builder.item.page.address.AddressJson;
import com.solnetix.builder.item.page.address.AddressPageItem;
import com.solnetix.builder.item.page.address.PageItemAddressActivity;
import com.solnetix.builder.item.page.code.CodePageListItem;
import com.solnetix.builder.item.page.code.PageItemCodeActivity;
import com.solnetix.builder.item.page.divider.DividerPageListItem;
import com.solnetix.builder.item.page.divider.PageItemDividerActivity;
import com.solnetix.builder.item.page.form.FormItem;
import com.solnetix.builder.item.page.form.FormItemFormActivity;
import com.solnetix.builder.item.page.form.FormItemJson;
import com.solnetix.builder.item.page.icon.IconListItem;
import com.solnetix.builder.item.page.icon.PageItemIconActivity;
import com.solnetix.builder.item.page.image.ImagePageItemView;
import com.solnetix.builder.item.page.image.PageItemListImageActivity;
import com.solnetix.builder.item.page.image.PageListImageActivity;
import com.solnetix.builder.item.page.linker.LinkerItem;
import com.solnetix.builder.item.page.linker.PageItemLinkerActivity;
import com.solnetix.builder.item.page.linksection.LinkSectionItem;
import com.solnetix.builder.item.page.linksection.PageItemLinkSectionActivity;
import com.solnetix.builder.item.page.nav.PageItemNavActivity;
import com.solnetix.builder.item.page.nav.PageNavItem;
import com.solnetix.builder.item.page.page.PageEditActivity;
import com.solnetix.builder.item.page.section.PageItemSectionActivity;
import com.solnetix.builder.item.page.section.SectionItem;
import com.solnetix.builder.item.page.section.SectionJsonWriter;
import com.solnetix.builder.item.page.spacer.PageItemSpacerActivity;
import com.solnetix.builder.item.page.spacer.SpacerListItem;
import com.solnetix.builder.item.page.text.PageItemTextActivity;
import com.solnetix.builder.item.page.text.TextPageItem;
import com.solnetix.builder.item.page.widget.youtube.PageItemWidgetYoutubeActivity;
import com.solnetix.builder.item.page.widget.youtube.YoutubePageItem;
import com.solnetix.builder.item.tools.ToolImportTextActivity;
import com.solnetix.builder.page.NewItemController;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.PageQueries;
import com.solnetix.builder.page.image.ImageActivity;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single callback for the page list, drag handling, every item controller and the
 * image, section, link section, form and nav item views, so each item created in createItemView
 * receives this fragment as its listener.
 */
public class PageFragment extends Fragment implements PageList.Callback, PageDragListener.PageDragCallback,
        PageItemController.PageItemListener, ImagePageItemView.ImageClickListener,
        SectionItem.SectionListener, LinkSectionItem.LinkSectionSource,
        FormItem.FormActions, PageNavItem.NavItemListener {

    /**
     * Set in onAttach by casting the host context and cleared in onDetach, which is why navigation
     * calls check it for null first.
     */
    private MainNavigator listener;
    private PageList pageList;
    private ScrollView scrollView;
    private ImageView dragShadow;
    private Toolbar toolbar;
    /**
     * The page entry itself, taken from index 0 of the loaded list; refreshToolbar and
     * getExtraJson read its data JSON, so neither can run before a page has been shown.
     */
    private PageEntry currentItem;
    private FloatingActionButton addButton;
    private ProgressBar progressBar;
    private BtnPublish publishButton;
    private PublishStateReceiver publishReceiver;
    /**
     * Cache filled lazily by getExtraJson and set back to null in showLoadedPage, so a newly shown
     * page gets its own styleMerge overrides instead of the previous page's.
     */
    private JSONObject mergedStyle;
    /**
     * Color from the fragment arguments, painted on the root view and status bar in onCreateView
     * until refreshToolbar applies the page's own background color.
     */
    private int backgroundDefault;
    /**
     * Shared with pageList in onCreateView, so item views and this fragment add their async work
     * to one container that onDestroy clears.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Display density read in onCreate; used to turn the 72 dp bottom padding into pixels, e.g.
     * density 2.0 gives 144 px.
     */
    private float density;
    /**
     * Adds bottom padding in edit mode so the last items can scroll clear of the floating add
     * button; skipped while the list or the context is missing.
     */
    private void updateListPadding() {

        if (pageList != null && getContext() != null) {
            pageList.setPadding(0, 0, 0, (int) (density * 72));
        }
    }

    /**
     * Removes the bottom padding in preview mode, where refreshToolbar hides the add button.
     */
    private void resetListPadding() {

        if (pageList != null)
            pageList.setPadding(0, 0, 0, 0);
    }

    /**
     * Drag is turned on only when the caller asks for it and the session is in edit mode; in every
     * other case any drag handling is cleared. For example, refreshEditMode passes true, but in
     * preview mode the list still ends up with drag cleared.
     */
    private void setDragEnabled(boolean enable) {

        boolean master = AppSession.getInstance(getContext()).isEditMode();
        if (pageList != null) {
            if (master && enable)
                pageList.enableDrag(scrollView, dragShadow, this);
            else
                pageList.clearDrag();
        }

    }
    private String saveFile;

//-----------------------------------------------------------------------------------------

    String pageAlias;
    /**
     * Section to scroll to once the page is laid out; handed out by getPendingKey and set to null
     * by scrollToSection, so the scroll happens at most once.
     */
    private String sectionAlias;
    private String itemId;
    /**
     * Parent id and order of an address or image item that is being created while its picker
     * activity runs; both are saved in the instance state so case 25 and case 17 can still build
     * the item after the activity comes back.
     */
    private String parentId;
    private String itemData;
    private float itemOrder;
    private int itemVisibility;
    /**
     * Weak reference to the list that started the current editor, so a pending editor does not
     * keep a destroyed view alive; get() can therefore return null. Each apply method sets it back
     * to null so a result is applied at most once.
     */
    private WeakReference<PageList> pageListRef;
    /**
     * Index within the referenced list where a new item goes when the editor returns.
     */
    private int position;
    /**
     * Existing entry being edited across a picker round trip (address edit, section image, image
     * add and replace); saved as a parcelable so it survives recreation.
     */
    private PageEntry pageItem;

    /**
     * Called from outside this class to stop dragging without changing the list's edit mode.
     */
    void hideEditControls() {
        setDragEnabled(false);
    }

    /**
     * Brings the list's mode in line with the session first, then re-enables drag, which
     * setDragEnabled still limits to edit mode.
     */
    void refreshEditMode() {

        syncEditMode();
        setDragEnabled(true);
    }

    /**
     * Inserts the editor's result at the saved position in the list that started the editor and
     * then drops the reference. Nothing happens when there is no reference or no item, for example
     * after a process restart, because pageListRef is not part of the saved state.
     */
    private void insertPendingItem(PageEntry item) {
        if (pageListRef != null && item != null) {
            insertItem(pageListRef.get(), position, item);
            pageListRef = null;
        }
    }

    /**
     * Swaps an edited entry into the list that started the editor, then drops the reference so a
     * second result cannot reach the same list.
     */
    private void replaceItem(PageEntry item) {

        if (pageListRef != null && item != null) {
            updateItemInList(pageListRef.get(), item);
            pageListRef = null;
        }
    }

    /**
     * Updates the entry in place in the given list and marks the site as changed; null list or
     * null item leave everything untouched.
     */
    private void updateItemInList(PageList list, PageEntry item) {

        if (list == null || item == null)
            return;

        list.updateItem(item);
        onItemsChanged();
    }

    /**
     * Adds the entry without the list's third flag and marks the site as changed; onItemsChanged
     * runs even when the list is null.
     */
    private void insertItem(PageList list, int pos, PageEntry item) {

        if (list != null)
            list.addItem(pos, item, false);
        onItemsChanged();
    }

    /**
     * Removes the entry with the given id from the referenced list; an empty id or a missing
     * reference does nothing, including no change mark.
     */
    private void removeItem(String id) {
        if (pageListRef != null && !StringUtils.isEmpty(id)) {
            PageList list = pageListRef.get();
            if (list != null)
                list.removeItem(id);
            pageListRef = null;
            onItemsChanged();
        }
    }

    /**
     * Only rebuilds the list and the toolbar when the list's mode differs from the session, so
     * calling this repeatedly in the same mode is cheap.
     */
    private void syncEditMode() {

        if (pageList == null || getContext() == null) {
            return;
        }
        boolean editMode = AppSession.getInstance(getContext()).isEditMode();
        if (pageList.getEditMode() != editMode) {

            pageList.setEditMode(editMode);
            pageList.refresh();
            refreshToolbar();
        }
    }

    /**
     * Reads the page on an io thread using the application context, then delivers on the main
     * thread. The emitted list holds the page entry at index 0 followed by its items, or is empty
     * when no page matches the key built from the app id and alias. Errors are only logged.
     */
    private void loadPageAsync(final String pageAlias, final boolean keepScroll) {

        final Context context = getContext().getApplicationContext();

        disposables.add(Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<PageEntry>> emitter) {

                AppSession session = AppSession.getInstance(context);
                String appId = session.getAppId();
                ArrayList<PageEntry> pageItems = new ArrayList<>();

                String entryId = PageHelper.pageKey(appId, pageAlias);
                // This local shadows the currentItem field; the field itself is set only on the
                // main thread in showLoadedPage.
                PageEntry currentItem = PageHelper.firstPage(PageTable.queryByRef(context, entryId));
                if (currentItem != null) {
                    pageItems.add(currentItem);
                    // The session's edit-mode flag goes into the same argument slot that
                    // getChildItems fills with its fetchRemote argument, and no extras are passed
                    // for the top-level page.
                    PageQueries.loadPageItems(context, pageItems, currentItem.pageId,
                            session.isEditMode(), null);
                }

                // Always succeeds; an empty list is how a missing page reaches showLoadedPage.
                emitter.onSuccess(pageItems);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<PageEntry>>() {
                    @Override
                    public void accept(ArrayList<PageEntry> result) {
                        showLoadedPage(result, keepScroll);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                }));
    }

    /**
     * Skipped while a drag is in progress so the list is not replaced under the user's finger; the
     * progress bar shown here is hidden again in showLoadedPage.
     */
    private void reloadPage(boolean keepScroll) {

        if (pageList != null && !pageList.isDragging()) {
            progressBar.setVisibility(View.VISIBLE);
            loadPageAsync(pageAlias, keepScroll);
        }
    }

    /**
     * Splits the result into page and items: [page, A, B] makes page the currentItem and gives the
     * list [A, B]. The list tag becomes the page title, and an empty result shows a toast instead.
     */
    private void showLoadedPage(ArrayList<PageEntry> pageItems, boolean keepScroll) {

        if (pageItems.size() > 0) {
            boolean editMode = AppSession.getInstance(getContext()).isEditMode();

            currentItem = pageItems.remove(0);
            // Cleared before the list and toolbar are set up, so the getExtraJson calls they
            // trigger use the new page's style overrides.
            mergedStyle = null;
            if (pageList != null) {
                pageList.setPageItem(currentItem);
                pageList.setTag(currentItem.getDataJson().optString("title", ""));
                pageList.setEditMode(editMode);
                pageList.setItems(pageItems, keepScroll);
            }
            refreshToolbar();
        }
        else {
            Toast.makeText(getContext(), R.string.page_not_found, Toast.LENGTH_SHORT).show();
        }

        // Hidden on both the found and the not-found paths.
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Subtype from the page data, written by refreshToolbar; null when the page has none.
     */
    private String subtype = null;


    /**
     * Template pages are targeted under the alias "templates", every other page under its own
     * alias; the result follows the subtype read at the last toolbar refresh.
     */
    String getTargetAlias() {
        return subtype != null && subtype.equals("template") ? "templates" : pageAlias;
    }

    /**
     * Asks the session to drop its pending state; only when that call returns true does the
     * publish button switch to the changes look (state 2).
     */
    private void onItemsChanged() {
        if (AppSession.getInstance(getContext()).dismissPendingState())
            setPublishState(2);
    }

    /**
     * Walks section entries only, recursively, and returns the vertical offset of the section
     * whose ref equals id, or -1. Offsets add up level by level: with the root list at 100 and a
     * section view at 300, posY is 400; if that section's child list sits at 20, the nested search
     * starts at 420 and a nested section at 50 returns 470.
     */
    private int findItemTop(PageList fromList, String id, int runningTop) {

        if (fromList == null)
            return -1;

        for (int i = 0; i < fromList.items.size(); i++) {

            PageEntry item = fromList.items.get(i);
            if (item.type == null || !item.type.equals("ITEM_SECTION"))
                continue;

            PageItemController item_controller = fromList.findItemView(item.pageId);

            // A section whose view has not been created yet is treated as sitting at the running
            // top of its list.
            int posY;
            if (item_controller.getItemView() != null)
                posY = runningTop + item_controller.getItemView().getTop();
            else
                posY = runningTop;

            // Sections without a ref are neither matched nor searched into.
            if (item.ref != null) {
                if (item.ref.equals(id))
                    return posY;

                PageList child_list = item_controller.getPageList();
                if (child_list != null) {
                    int top = findItemTop(child_list, id, posY + child_list.getTop());
                    if (top != -1)
                        return top;
                }
            }
        }

        return -1;
    }

    /**
     * Scrolls down by the height of the item view with this id less 40 px of padding, e.g. a 240
     * px item scrolls by 200 px; nothing happens when that view is not built.
     */
    private void scrollToItem(PageList fromList, String id) {
        int height;
        PageItemController listItem = fromList.findItemView(id);
        if (listItem.getItemView() != null) {
            height = listItem.getItemView().getHeight();
            if (height != -1)
                scrollView.smoothScrollBy(0, height - 40); //scroll padding
        }
    }

    /**
     * Clears sectionAlias first, so the pending key is consumed even when the alias is not found;
     * unknown aliases leave the scroll where it is.
     */
    void scrollToSection(String alias) {

        sectionAlias = null;

        if (pageList != null && alias != null ) {
            int posTop = findItemTop(pageList, alias, pageList.getTop());
            if (posTop != -1)
                scrollView.smoothScrollTo(0, posTop);
        }
    }

    /**
     * Maps a numeric state to the button look: 0 and 1 idle, 2 and 3 changes, 10 to 14 progress,
     * 20 idle plus a snackbar, 30 attention. Any other value, including the -1 the receiver uses
     * when the extra is missing, leaves the button unchanged.
     */
    private void setPublishState(int state) {

        // Needs the view for the snackbar and implies the toolbar button has been bound in
        // onCreateView.
        if (getView() == null)
            return;

        switch (state) {
            case 0: case 1:
                publishButton.showIdle();
                break;
            case 2: case 3:
                publishButton.showChanges();
                break;
            case 10: case 11: case 12: case 13: case 14:
                publishButton.showProgress();
                break;
            case 20:
                publishButton.showIdle();
                Snackbar.make(getView(), R.string.website_published, Snackbar.LENGTH_SHORT).show();
                break;
            case 30:
                publishButton.showAttention();
                break;
            default:
                break;
        }
    }

    /**
     * Non-zero colors are darkened by half for the status bar; a color of 0 falls back to dark
     * gray.
     */
    private void setStatusBarColor(int color) {

        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            if (window != null) {
                if (color != 0)
                    window.setStatusBarColor(StringUtils.darken(color, 0.5f));
                else
                    window.setStatusBarColor(Color.DKGRAY);
            }
        }
    }

    /**
     * Rebuilds the toolbar, background and add button from the session mode and currentItem, so it
     * must only run after a page has been shown. The background color comes from a style key
     * resolved for this page and its merged style, and is applied to both the status bar and the
     * root view.
     */
    private void refreshToolbar() {

        AppSession session = AppSession.getInstance(getContext());

        boolean master = session.isEditMode();
        int backgroundColor = getAttributeInt(StyleResolver.backgroundColorKey(currentItem, getExtraJson()));
        setStatusBarColor(backgroundColor);
        if (getView() != null)
            getView().setBackgroundColor(backgroundColor);

        String title = currentItem.getDataJson().optString("title", "");
        // The only place subtype is set, so getTargetAlias reflects the page shown at the last
        // refresh.
        subtype = currentItem.getDataJson().optString("subtype", null);

        ImageView imgPrivate = (ImageView) toolbar.findViewById(R.id.imgToolbarPrivate);

        TextView titleView = (TextView) toolbar.findViewById(R.id.txtToolbarTitle);
        TextView subtitleView = (TextView) toolbar.findViewById(R.id.txtToolbarSubtitle);
        View btnClose = toolbar.findViewById(R.id.btnClosePreview);
        View btnEdit = toolbar.findViewById(R.id.btnEditPage);
        // Edit mode: the title is the page title, the subtitle tells template from page, the add
        // button, padding, edit button and drag are on, and the close-preview button is hidden.
        if (master) {

            titleView.setText(title);
            subtitleView.setText(subtype != null && subtype.equals("template") ? R.string.template : R.string.page);
            // The imgToolbarPrivate image shows only when the page flags report isDefault.
            imgPrivate.setVisibility(currentItem.getPageFlags().isDefault() ? View.VISIBLE : View.GONE);

            addButton.show();
            updateListPadding();

            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentItem != null) {

                        Intent intent = new Intent(getContext(), PageEditActivity.class);
                        intent.putExtra("EXTRA_PAGE_ID", currentItem.pageId);
                        // Request 1 is handled in onActivityResult, where a delete goes back and
                        // any other OK result reloads the page.
                        startActivityForResult(intent, 1);
                    }
                }
            });

            btnClose.setVisibility(View.GONE);
            setDragEnabled(true);
        }
        else {

            titleView.setText(R.string.preview);
            subtitleView.setText(title);
            imgPrivate.setVisibility(View.GONE);

            addButton.hide();
            resetListPadding();

            btnEdit.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.setPreviewMode(true);
                }
            });

            setDragEnabled(false);
        }
    }

//-----------------------------------------------------------------------------------------

    public static PageFragment newInstance(String pageAlias, String sectionAlias, int backgroundDefault) {

        // The three keys written here are read back in onCreate.
        Bundle args = new Bundle();
        args.putString("EXTRA_PAGE_ALIAS", pageAlias);
        args.putString("EXTRA_SECTION_ALIAS", sectionAlias);
        args.putInt("EXTRA_BACKGROUND_DEFAULT", backgroundDefault);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restores the pending edit state so an editor result delivered after recreation can still
        // find its parent, order, position and entry.
        if (savedInstanceState != null){

            saveFile = savedInstanceState.getString("SAVE_FILE");
            itemId = savedInstanceState.getString("SAVE_ITEM_ID");
            parentId = savedInstanceState.getString("SAVE_PARENT");
            itemData = savedInstanceState.getString("SAVE_ITEM_DATA");
            itemVisibility = savedInstanceState.getInt("SAVE_ITEM_VISIBILITY");
            itemOrder = savedInstanceState.getFloat("SAVE_ITEM_ORDER");
            position = savedInstanceState.getInt("SAVE_POSITION");
            pageItem = savedInstanceState.getParcelable("SAVE_PAGE_ITEM");
        }

        // Alias values are reset and taken from the arguments on every create, independent of the
        // saved state.
        pageAlias = null;
        sectionAlias = null;
        Bundle args = getArguments();
        if (args != null) {
            pageAlias = args.getString("EXTRA_PAGE_ALIAS");
            sectionAlias = args.getString("EXTRA_SECTION_ALIAS");
            backgroundDefault = args.getInt("EXTRA_BACKGROUND_DEFAULT");
        }

        // An empty alias only shows a toast; the fragment is still set up and the later load finds
        // no page.
        if (StringUtils.isEmpty(pageAlias))
            Toast.makeText(getActivity(), R.string.page_not_found, Toast.LENGTH_SHORT).show();

        publishReceiver = new PublishStateReceiver();
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Binds the views the rest of the class uses without null checks, connects the list to this
     * fragment and to the shared disposables, and wires the toolbar actions to the host.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_page_page, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        pageList = (PageList) rootView.findViewById(R.id.page_list);
        pageList.setCallback(this);
        pageList.setDisposables(disposables);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_list);
        dragShadow = (ImageView) rootView.findViewById(R.id.imgShadowDrag);

        addButton = (FloatingActionButton) rootView.findViewById(R.id.btnAdd);
        // Shown at first; refreshToolbar hides it once a page loads in preview mode.
        addButton.show();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.openToolbar();
            }
        });

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_page);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null)
                    listener.openDrawer();
            }
        });

        ViewGroup divContainer = (ViewGroup) toolbar.findViewById(R.id.divTitle);
        divContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.openPages();
            }
        });

        publishButton = (BtnPublish) toolbar.findViewById(R.id.btnPublish);
        publishButton.showIdle();
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.publishClick(getContext(), "button");
                AppSession session = AppSession.getInstance(getContext());
                // The publish state is refreshed only when the load state is 2 and a user id is
                // known; the publish screen is opened either way.
                if (session.getLoadState().state == 2 &&
                    session.getUserId() != null)
                    session.refreshPublishState(getContext());

                if (listener != null)
                    listener.openPublish();
            }
        });

        // Default color until refreshToolbar paints the page's own background.
        rootView.setBackgroundColor(backgroundDefault);
        setStatusBarColor(backgroundDefault);

        return rootView;
    }

    /**
     * Clearing the disposables disposes the pending load, save, delete and drop work, so their
     * main-thread callbacks no longer run against this fragment.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        disposables.clear();

        if (pageList != null) {
            pageList.destroy();
        }
        publishReceiver = null;
    }

    /**
     * Dropped so later callbacks do not reach a host the fragment has left.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Stops listening for publish broadcasts while paused and resets the button, since states sent
     * meanwhile are missed; onResume reads the current state again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getContext() == null)
            return;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(publishReceiver);
        publishButton.showIdle();
    }

    /**
     * Registers for the same action the receiver handles; in edit mode the session's current load
     * state is applied at once because broadcasts sent while paused did not arrive.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null)
            return;
        IntentFilter inf = new IntentFilter("com.solnetix.builder.PUBLISH_BROADCAST_STATE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(publishReceiver, inf);
        AppSession session = AppSession.getInstance(getContext());
        if (session.isEditMode())
            setPublishState(session.getLoadState().state);
    }

    /**
     * First page load keeps the scroll position, after which the session fetches the publish state
     * and reports it through the broadcast.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        reloadPage(true);
        AppSession session = AppSession.getInstance(getContext());
        session.fetchAndPublishState(getContext());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Writes the pending edit fields that onCreate reads back; pageListRef is not written, so
        // results that need it are dropped after recreation.
        outState.putString("SAVE_FILE", saveFile);
        outState.putString("SAVE_ITEM_ID", itemId);
        outState.putString("SAVE_PARENT", parentId);
        outState.putString("SAVE_ITEM_DATA", itemData);
        outState.putInt("SAVE_ITEM_VISIBILITY", itemVisibility);
        outState.putFloat("SAVE_ITEM_ORDER", itemOrder);
        outState.putInt("SAVE_POSITION", position);
        outState.putParcelable("SAVE_PAGE_ITEM", pageItem);

        super.onSaveInstanceState(outState);
    }

    /**
     * The host activity must implement MainNavigator; otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        listener = (MainNavigator) context;
        if (listener != null)
            listener.onFragmentAttached();
    }

    /**
     * Request codes match the starters: 1 page editor, 2 new item editor, 3 existing item editor,
     * 6 image list, 10 text import, 17 new image, 25 and 26 address; 11, 18 and 19 arrive through
     * onItemInserted, which uses its position argument as the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        final Context context = getContext();
        if (context == null)
            return;

        switch (requestCode) {
            // A delete action from the page editor leaves this page; any other OK result may carry
            // a new alias and reloads with the scroll kept.
            case 1:

                if (resultCode == Activity.RESULT_OK && "ACTION_DELETE".equals(data.getAction())) {
                    // The page itself was deleted: back to the page it was opened from.
                    getActivity().onBackPressed();
                } else if (resultCode == Activity.RESULT_OK) {
                    // This local shadows the field; the field changes only when the editor
                    // returned an alias.
                    String pageAlias = data.getStringExtra("EXTRA_PAGE_ALIAS");
                    if (pageAlias!= null)
                        this.pageAlias = pageAlias;
                    reloadPage(true);
                    onItemsChanged();
                }
                break;
            // The new item editor's result is inserted at the saved position in the list that
            // started it.
            case 2:

                if (resultCode == Activity.RESULT_OK && data != null) {
                    insertPendingItem(data.getParcelableExtra("EXTRA_PAGE_ITEM"));
                }
                break;
            // No action means the item was edited in place, delete removes it by id, and a parent
            // change reloads the whole page because the item may now sit in another list.
            case 3:

                if (resultCode == Activity.RESULT_OK && data != null) {

                    String action = data.getAction();
                    if (action == null)
                        replaceItem(data.getParcelableExtra("EXTRA_PAGE_ITEM"));
                    else if (action.equals("ACTION_DELETE"))
                        removeItem(data.getStringExtra("EXTRA_PAGE_ID"));
                    else if (action.equals("ACTION_CHANGE_PARENT")) {

                        reloadPage(true);
                        onItemsChanged();
                    }
                }
                break;
            // The image list screen returns the updated image entry, which replaces the old one in
            // the list that opened it.
            case 6:

                if (resultCode == Activity.RESULT_OK) {
                    replaceItem(data.getParcelableExtra("EXTRA_PAGE_ITEM"));
                }
                break;
            // After a text import the parent of the starting list is refreshed, or the whole page
            // reloaded when that list has no parent; the change mark is set even when the
            // reference is gone.
            case 10:
                if (resultCode == Activity.RESULT_OK) {

                    if (pageListRef != null && pageListRef.get() != null) {
                        PageList parent = PageList.getParentList(pageListRef.get());
                        if (parent != null)
                            parent.refresh();
                        else
                            reloadPage(false);
                        pageListRef = null;
                    }
                    onItemsChanged();
                }
                break;
            case 11:

                if (resultCode == Activity.RESULT_OK) {

                    // pageItem was stored by onItemInserted before the picker started; it is
                    // cleared after the switch case whether or not the result was OK, so a
                    // cancelled pick leaves no stale target.
                    if (pageItem != null) {
                        // Writes the picked image into the section's data; a null result ends the
                        // handling without touching the list.
                        String jsonData = SectionJsonWriter.withImage(pageItem.getDataJson(),
                                data.getStringExtra("EXTRA_IMAGE_FOLDER"),
                                data.getStringExtra("EXTRA_IMAGE_FILENAME"),
                                data.getIntExtra("EXTRA_IMAGE_WIDTH", 0),
                                data.getIntExtra("EXTRA_IMAGE_HEIGHT", 0));
                        if (jsonData == null)
                            return;

                        // A copy of the stored entry with only the data JSON replaced, so id,
                        // parent, order and state stay as they were.
                        PageEntry section = new PageEntry(pageItem.pageId, pageItem.createDate,
                                pageItem.timestamp, pageItem.type, pageItem.parent, pageItem.order,
                                pageItem.visibility, jsonData, pageItem.ref, pageItem.state);

                        // The save runs in the background while the list shows the new entry at
                        // once.
                        disposables.add(FontTaskFactory.savePageAsync(context, section));
                        replaceItem(section);
                    }
                }

                pageItem = null;
                break;
            case 25: case 26:
                if (resultCode == Activity.RESULT_OK) {

                    String jsonData;
                    // 26 edits an existing address, 25 adds a new one
                    boolean edit = requestCode == 26;

                    if (data != null) {
                        // Coordinates default to 0 and zoom to 14 when the picker leaves them out.
                        double latitude = data.getDoubleExtra("latitude", 0d);
                        double longitude = data.getDoubleExtra("longitude", 0d);
                        float zoom = data.getFloatExtra("zoom", 14.0f);

                        jsonData = AddressJson.build(latitude,
                                longitude, zoom, null, null,
                                null, false);
                        if (jsonData == null)
                            return;

                        // Edit mode needs the item saved by isItemAllowed; when it is absent, for
                        // example after a process restart without a saved item, the result is
                        // dropped.
                        if (edit) {
                            if (pageItem != null) {
                                PageEntry item = new PageEntry(pageItem.pageId, pageItem.createDate,
                                        pageItem.timestamp, pageItem.type, pageItem.parent, pageItem.order,
                                        pageItem.visibility, jsonData, pageItem.ref, pageItem.state);

                                pageItem = null;
                                disposables.add(FontTaskFactory.savePageAsync(context, item));
                                replaceItem(item);
                            }
                        } else {
                            // A new address goes under the parent and order kept by onItemAddedAt,
                            // since those values survive in the saved instance state.
                            PageEntry address_item = PageHelper.newPage("ITEM_ADDRESS", parentId,
                                    itemOrder, 0, jsonData, "", "");

                            disposables.add(FontTaskFactory.insertItemAsync(context, address_item));
                            insertPendingItem(address_item);
                        }
                    }
                }
                break;
            // Builds a new image item from the picked file under the parent and order kept by
            // onItemAddedAt, stores it in the background and inserts it at the saved position.
            case 17:

                if (resultCode == Activity.RESULT_OK) {

                    PageEntry image_item = ImageItems.newImageItem(parentId, itemOrder,
                            data.getStringExtra("EXTRA_IMAGE_FOLDER"),
                            data.getStringExtra("EXTRA_IMAGE_FILENAME"),
                            data.getIntExtra("EXTRA_IMAGE_WIDTH", 0),
                            data.getIntExtra("EXTRA_IMAGE_HEIGHT", 0));

                    disposables.add(FontTaskFactory.insertItemAsync(context, image_item));
                    insertPendingItem(image_item);
                }
                break;
            // Adds the picked image to the stored entry; a null result from addImage leaves the
            // list as it is.
            case 18:
                if (resultCode == Activity.RESULT_OK) {

                    if (pageItem != null) {

                        PageEntry image_item = ImageItems.addImage(pageItem,
                                data.getStringExtra("EXTRA_IMAGE_FOLDER"),
                                data.getStringExtra("EXTRA_IMAGE_FILENAME"),
                                data.getIntExtra("EXTRA_IMAGE_WIDTH", 0),
                                data.getIntExtra("EXTRA_IMAGE_HEIGHT", 0));

                        if (image_item != null) {
                            disposables.add(FontTaskFactory.savePageAsync(context, image_item));
                            replaceItem(image_item);
                        }
                    }
                }

                pageItem = null;
                break;
            // Replaces an image only when the entry holds exactly one; its value is the id, and
            // its caption, alt text and share flag are carried over. For example, images
            // [{"value":"a","caption":"c"}] updates id "a" with caption "c" and the new file.
            case 19:

                if (resultCode == Activity.RESULT_OK) {

                    if (pageItem != null) {

                        JSONArray images = pageItem.getDataJson().optJSONArray("images");
                        if (images != null && images.length() == 1) {

                            JSONObject image = images.optJSONObject(0);
                            if (image != null) {
                                String id = image.optString("value", null);
                                if (id != null) {

                                    PageEntry image_item = ImageItems.updateImage(pageItem, id,
                                            data.getStringExtra("EXTRA_IMAGE_FOLDER"),
                                            data.getStringExtra("EXTRA_IMAGE_FILENAME"),
                                            data.getIntExtra("EXTRA_IMAGE_WIDTH", 0),
                                            data.getIntExtra("EXTRA_IMAGE_HEIGHT", 0),
                                            image.optString("caption", null),
                                            image.optString("webAltText", null),
                                            image.optBoolean("useShare", false));
                                    if (image_item != null) {
                                        disposables.add(FontTaskFactory.savePageAsync(context, image_item));
                                        replaceItem(image_item);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Delegates the lookup of one entry by ref alias and creation date to PageQueries.
     */
    @Override
    public PageEntry loadEntry(Context context, String refAlias, String dateCreated) throws ErrorException {

        return PageQueries.findEntry(context, refAlias, dateCreated);
    }

    /**
     * Loads the children of a nested entry, passing that entry's extras along with the fetch flag.
     */
    @Override
    public ArrayList<PageEntry> getChildItems(Context context, PageEntry parent, boolean fetchRemote) {

        ArrayList<PageEntry> pageItems = new ArrayList<>();
        PageQueries.loadPageItems(context, pageItems, parent.pageId, fetchRemote, parent.extras);

        return pageItems;
    }

    /**
     * Copies an entry in the background, placing the copy by orderBefore under the same parent,
     * then inserts it at pos in the calling list and scrolls by the original's height. A missing
     * context does nothing.
     */
    @Override
    public void duplicateItem(final PageList callback, final PageEntry entry, float orderBefore, final int pos) {

        final Context context = getContext();

        if (context == null)
            return;

        progressBar.setVisibility(View.VISIBLE);

        FontTaskFactory.duplicateEntry(context, entry.pageId, entry.parent, orderBefore)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<PageEntry>() {

                    @Override
                    public void onError(Throwable e) {
                        Crashlytics.logException(e);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Adding the subscription here lets onDestroy dispose a pending duplicate.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onSuccess(PageEntry newEntry) {

                        AnalyticsEvents.itemDuplicated(context, entry.type);
                        progressBar.setVisibility(View.GONE);
                        if (callback != null) {

                            insertItem(callback, pos, newEntry);
                            scrollToItem(callback, entry.pageId);
                        }
                    }
                });
    }

    /**
     * Returns true when the new item type was handled, including the missing-page case that only
     * shows a toast, and false for a null or unknown type. Most types open their editor with a
     * blank entry for the given parent and order and come back as request 2.
     */
    @Override
    public boolean onItemAddedAt(PageList list, String type, String parentId, float order, int pos) {

        if (currentItem == null) {
            Toast.makeText(getActivity(), R.string.page_not_found, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (type == null)
            return false;

        // Kept for insertPendingItem when the editor returns.
        pageListRef = new WeakReference<>(list);
        position = pos;
        // The merged style comes from the list's own callback, so items added inside a nested list
        // use that list's style.
        String extras = list.getCallback().getExtraJson().toString();

        // Blank entry under the given parent and order, handed to every editor that receives
        // EXTRA_PAGE_ITEM.
        PageEntry item = BaseItemFragment.newPageItem(parentId, order);
        Intent intent;
        switch (type) {
            // Forms are created directly with default texts and the shared flag, stored in the
            // background and added to the list without an editor round trip.
            case "FORM":

                Resources res = getResources();
                final String jsonData = FormItemJson.buildJson(res.getString(R.string.default_form_name), null,
                        "message", res.getString(R.string.confirmation_default_message),
                        null, null, null, res.getString(R.string.form_btn_label_default),
                        res.getString(R.string.msg_field_required_default),
                        res.getString(R.string.msg_invalid_field_default),
                        res.getString(R.string.msg_error_form_default), null,
                        null, null);
                if (jsonData == null)
                    return false;
                PageFlags flags = new PageFlags(0);
                flags.setShared(true);
                PageEntry form = PageHelper.newPage("FORM", parentId, order, flags.getFlags(), jsonData, "", "");
                if (getContext() == null)
                    return false;
                disposables.add(FontTaskFactory.insertItemAsync(getContext(), form));

                list.addItem(pos, form, false);
                return true;
            // Titles and text share one editor; EXTRA_TEXT_TYPE is 1 for a title and 0 for plain
            // text.
            case "ITEM_TITLE": case "ITEM_TEXT":

                intent = new Intent(getActivity(), PageItemTextActivity.class);
                intent.putExtra("EXTRA_TEXT_TYPE", type.equals("ITEM_TITLE") ? 1 : 0);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "ITEM_ICON":

                intent = new Intent(getActivity(), PageItemIconActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "ITEM_SECTION":

                intent = new Intent(getActivity(), PageItemSectionActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                intent.putExtra("EXTRA_TYPE", "SECTION_MAIN");
                startActivityForResult(intent, 2);
                return true;
            // No entry is passed; the parent and order are kept in fields for case 25 to build the
            // address item.
            case "ITEM_ADDRESS":
                itemOrder = order;
                this.parentId = parentId;
                intent = new Intent(getActivity(), PageItemAddressActivity.class);
                startActivityForResult(intent, 25);
                return true;
            // Photo capture and the image menu share request 17 and differ only in the intent
            // action.
            case "ITEM_IMAGE_PHOTO":
                this.parentId = parentId;
                itemOrder = order;
                intent = new Intent(getActivity(), ImageActivity.class);
                intent.setAction("IMAGE_CAPTURE");
                startActivityForResult(intent, 17);
                return true;
            case "ITEM_IMAGE":
                this.parentId = parentId;
                itemOrder = order;
                intent = new Intent(getActivity(), ImageActivity.class);
                intent.setAction("IMAGE_MENU");
                startActivityForResult(intent, 17);
                return true;
            case "ITEM_DIVIDER":

                intent = new Intent(getActivity(), PageItemDividerActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "ITEM_SPACER":

                intent = new Intent(getActivity(), PageItemSpacerActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "ITEM_WIDGET_YOUTUBE":

                intent = new Intent(getActivity(), PageItemWidgetYoutubeActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "ITEM_CODE":

                intent = new Intent(getActivity(), PageItemCodeActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "ITEM_NAV":

                intent = new Intent(getActivity(), PageItemNavActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            // EXTRA_LINKER_TYPE is 0 for ITEM_LINKER_LINK and 1 for ITEM_LINKER and
            // ITEM_LINKER_BUTTON.
            case "ITEM_LINKER": case "ITEM_LINKER_LINK": case "ITEM_LINKER_BUTTON":

                intent = new Intent(getActivity(), PageItemLinkerActivity.class);
                intent.putExtra("EXTRA_LINKER_TYPE", !type.equals("ITEM_LINKER_LINK") ? 1 : 0);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "ITEM_LINK_SECTION":

                intent = new Intent(getActivity(), PageItemLinkSectionActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_TEXT":

                intent = new Intent(getActivity(), FormTextActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_NAME":

                intent = new Intent(getActivity(), FormNameActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_TEXTLONG":

                intent = new Intent(getActivity(), FormTextlongActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_EMAIL":

                intent = new Intent(getActivity(), FormEmailActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_PHONE":

                intent = new Intent(getActivity(), FormPhoneActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_NUMBER":

                intent = new Intent(getActivity(), FormNumberActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_LINK":

                intent = new Intent(getActivity(), FormLinkActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_DATETIME":

                intent = new Intent(getActivity(), FormDateActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_DROPDOWN":

                intent = new Intent(getActivity(), FormDropdownActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_CHECKBOX":

                intent = new Intent(getActivity(), FormCheckboxActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_RADIO":

                intent = new Intent(getActivity(), FormRadioActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;
            case "FORM_AUTOCOMPLETE":

                intent = new Intent(getActivity(), FormAutocompleteActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", item);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 2);
                return true;

            case "IMPORT_TEXT":

                // The importer gets the parent id and order itself, and request 10 refreshes the
                // list rather than inserting a single item.
                intent = new Intent(getActivity(), ToolImportTextActivity.class);
                intent.putExtra("EXTRA_PAGE_ID", parentId);
                intent.putExtra("EXTRA_ITEM_ORDER", order);
                startActivityForResult(intent, 10);
                return true;
        }

        return false;
    }

    /**
     * Opens the editor for an existing entry chosen by its type, with request 3, except addresses,
     * which use 26. Returns false for a null entry or a type without an editor; the list reference
     * is stored before the type is checked.
     */
    @Override
    public boolean isItemAllowed(PageList list, PageEntry parentItem, final String type) {

        if (parentItem == null)
            return false;
        pageListRef = new WeakReference<>(list);
        String extras = list.getCallback().getExtraJson().toString();

        Intent intent;
        switch (parentItem.type) {
            case "FORM":
                intent = new Intent(getActivity(), FormItemFormActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_TEXT":
                intent = new Intent(getActivity(), PageItemTextActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_ICON":
                intent = new Intent(getActivity(), PageItemIconActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_SECTION":
                intent = new Intent(getActivity(), PageItemSectionActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                // Sections use this fragment's page-level merged style, not the list callback's,
                // and pass the caller's type as EXTRA_TYPE.
                intent.putExtra("EXTRA_MERGED_STYLE", getExtraJson().toString());
                intent.putExtra("EXTRA_TYPE", type);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_ADDRESS":
                // Stored so case 26 can rebuild the entry with the new address data.
                pageItem = parentItem;
                itemId = parentItem.pageId;
                intent = new Intent(getActivity(), PageItemAddressActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", pageItem);
                startActivityForResult(intent, 26);
                return true;
            case "ITEM_IMAGE":
                intent = new Intent(getActivity(), PageItemListImageActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_DIVIDER":
                intent = new Intent(getActivity(), PageItemDividerActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_SPACER":
                intent = new Intent(getActivity(), PageItemSpacerActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_CODE":
                intent = new Intent(getActivity(), PageItemCodeActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_LINKER":
                intent = new Intent(getActivity(), PageItemLinkerActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_WIDGET_YOUTUBE":
                intent = new Intent(getActivity(), PageItemWidgetYoutubeActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_NAV":
                intent = new Intent(getActivity(), PageItemNavActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "ITEM_LINK_SECTION":
                intent = new Intent(getActivity(), PageItemLinkSectionActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_TEXT":
                intent = new Intent(getActivity(), FormTextActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_NAME":
                intent = new Intent(getActivity(), FormNameActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_TEXTLONG":
                intent = new Intent(getActivity(), FormTextlongActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_NUMBER":
                intent = new Intent(getActivity(), FormNumberActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_EMAIL":
                intent = new Intent(getActivity(), FormEmailActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_LINK":
                intent = new Intent(getActivity(), FormLinkActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_DATETIME":
                intent = new Intent(getActivity(), FormDateActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_PHONE":
                intent = new Intent(getActivity(), FormPhoneActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_CHECKBOX":
                intent = new Intent(getActivity(), FormCheckboxActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_DROPDOWN":
                intent = new Intent(getActivity(), FormDropdownActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_RADIO":
                intent = new Intent(getActivity(), FormRadioActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
            case "FORM_AUTOCOMPLETE":
                intent = new Intent(getActivity(), FormAutocompleteActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
                intent.putExtra("EXTRA_MERGED_STYLE", extras);
                startActivityForResult(intent, 3);
                return true;
        }

        return false;
    }

    /**
     * Stores the list and entry, then opens the image menu with position as the request code,
     * which is how onActivityResult reaches cases 11, 18 and 19.
     */
    @Override
    public void onItemInserted(PageList list, PageEntry parentItem, int position) {

        pageListRef = new WeakReference<>(list);
        pageItem = parentItem;

        Intent intent = new Intent(getActivity(), ImageActivity.class);
        intent.setAction("IMAGE_MENU");
        startActivityForResult(intent, position);
    }

    /**
     * Opens the image list for the entry at the tapped position in the current mode; request 6
     * swaps the returned entry into the list.
     */
    @Override
    public void onImageClick(PageList list, PageEntry parentItem, int position) {

        pageListRef = new WeakReference<>(list);
        Intent intent = new Intent(getActivity(), PageListImageActivity.class);
        intent.putExtra("EXTRA_PAGE_ITEM", parentItem);
        intent.putExtra("EXTRA_MERGED_STYLE", getExtraJson().toString());
        intent.putExtra("EXTRA_EDIT_MODE", AppSession.getInstance(getContext()).isEditMode());
        intent.putExtra("EXTRA_POSITION", position);
        startActivityForResult(intent, 6);
    }

    /**
     * Deletes only address and section entries here; every other type returns at once. The entry
     * leaves the list only after the background delete succeeds, and a failure is logged and shown
     * as a toast.
     */
    @Override
    public void onItemRemoved(final PageList list, final PageEntry item) {

        switch (item.type) {
            case "ITEM_ADDRESS":
                break;
            case "ITEM_SECTION":
                break;
            default:
                return;
        }

        if (getContext() == null)
            return;

        disposables.add(FontTaskFactory.deleteEntry(getContext(), item.pageId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                              @Override
                              public void accept(Boolean result) {

                                  list.removeItem(item.pageId);
                                  onItemsChanged();
                              }
                          },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Crashlytics.logException(throwable);
                                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }));
    }

    /**
     * Clears the image by writing null file fields and zero size into the data, saves in the
     * background and updates the list at once; a null result from withImage leaves everything
     * unchanged.
     */
    @Override
    public void deleteImage(PageList list, PageEntry item) {

        String newData = SectionJsonWriter.withImage(item.getDataJson(), null, null, 0, 0);
        if (newData == null)
            return;

        final PageEntry entry = new PageEntry(item.pageId, item.createDate, item.timestamp,
                item.type, item.parent, item.order, item.visibility, newData, item.ref, item.state);

        disposables.add(FontTaskFactory.savePageAsync(getContext(), entry));
        updateItemInList(list, entry);
    }

    /**
     * Builds the controller for an item type, passing this fragment as listener; NEW_ITEM and any
     * unknown type get a NewItemController, and a missing context yields null.
     */
    @Override
    public PageItemController createItemView(PageList list, String type) {

        Context context = getContext();
        if (context == null)
            return null;

        PageItemController item_view;

        switch (type) {
            case "ITEM_TEXT":
                item_view = new TextPageItem(context, list, this);
                break;
            case "ITEM_ICON":
                item_view = new IconListItem(context, list, this);
                break;
            case "ITEM_ADDRESS":
                item_view = new AddressPageItem(context, list, this);
                break;
            case "ITEM_IMAGE":
                item_view = new ImagePageItemView(context, list, this);
                break;
            case "ITEM_DIVIDER":
                item_view = new DividerPageListItem(context, list, this);
                break;
            case "ITEM_SPACER":
                item_view = new SpacerListItem(context, list, this);
                break;
            case "ITEM_CODE":
                item_view = new CodePageListItem(context, list, this);
                break;
            case "ITEM_NAV":
                item_view = new PageNavItem(context, list, this);
                break;
            case "ITEM_LINKER":
                item_view = new LinkerItem(context, list, this);
                break;
            case "ITEM_WIDGET_YOUTUBE":
                item_view = new YoutubePageItem(context, list, this);
                break;
            case "ITEM_SECTION":
                item_view = new SectionItem(context, list, this);
                break;
            case "ITEM_LINK_SECTION":
                item_view = new LinkSectionItem(context, list, this);
                break;
            case "FORM":
                item_view = new FormItem(context, list, this);
                break;
            case "FORM_TEXT":
                item_view = new FormTextListPage(context, list, this);
                break;
            case "FORM_NAME":
                item_view = new FormNamePage(context, list, this);
                break;
            case "FORM_TEXTLONG":
                item_view = new FormTextlongListItem(context, list, this);
                break;
            case "FORM_NUMBER":
                item_view = new FormNumberListItem(context, list, this);
                break;
            case "FORM_EMAIL":
                item_view = new FormEmailListItem(context, list, this);
                break;
            case "FORM_LINK":
                item_view = new FormLinkPage(context, list, this);
                break;
            case "FORM_DATETIME":
                item_view = new FormDateListItem(context, list, this);
                break;
            case "FORM_PHONE":
                item_view = new FormPhoneListItem(context, list, this);
                break;
            case "FORM_CHECKBOX":
                item_view = new FormCheckboxListItem(context, list, this);
                break;
            case "FORM_DROPDOWN":
                item_view = new FormDropdownListItem(context, list, this);
                break;
            case "FORM_RADIO":
                item_view = new FormRadioListPage(context, list, this);
                break;
            case "FORM_AUTOCOMPLETE":
                item_view = new FormAutocompleteListItem(context, list, this);
                break;
            case "NEW_ITEM":
            default:
                item_view = new NewItemController(context, list);
                break;
        }

        return item_view;
    }

    /**
     * Resolves a style key to its integer value through the session, as refreshToolbar does for
     * the background color.
     */
    @Override
    public int getAttributeInt(final String backgroundColor) {

        return AppSession.getInstance(getContext()).getStyleInt(backgroundColor);
    }

    /**
     * Opens another page in the host with the current mode and app id.
     */
    @Override
    public void openPage(String pageAlias, String sectionAlias) {
        if (listener != null) {
            AppSession session = AppSession.getInstance(getContext());
            listener.openPageFragment(session.isEditMode(), session.getAppId(), pageAlias, sectionAlias);
        }
    }

    /**
     * Scrolling is posted 400 ms later on this thread's looper, after the current layout pass has
     * had a chance to place the views whose tops findItemTop reads.
     */
    @Override
    public void restoreState(String titleId) {
        final String key = titleId;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToSection(key);
            }
        }, 400L);
    }

    /**
     * With a section key, the same page scrolls to it and another page is opened at it. Without
     * one, another page is opened, or the current one scrolls to the top.
     */
    @Override
    public void onAttributeChanged(String pageAliasDest, String sectionKey) {

        if (sectionKey != null) {
            if (pageAliasDest.equals(pageAlias))
                scrollToSection(sectionKey);
            else
                listener.showPage(pageAliasDest, sectionKey, -1);
            return;
        }

        if (!pageAliasDest.equals(pageAlias) && listener != null)
            listener.showPage(pageAliasDest, null, -1);
        else
            scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Persists the new parent and order in the background and marks the site as changed without
     * waiting for the save.
     */
    @Override
    public void onItemMoved(String pageId, String parentId, float order) {

        if (getContext() == null) {
            return;
        }

        disposables.add(FontTaskFactory.movePageAsync(getContext(), pageId, parentId, order));
        onItemsChanged();
    }

    /**
     * Built once per shown page: the session's merged style, and when the page has a non-empty
     * styleMerge, a copy made through toString so the page overrides are merged into the copy and
     * not into the session's object.
     */
    @Override
    public JSONObject getExtraJson() {

        if (mergedStyle == null) {
            mergedStyle = AppSession.getInstance(getContext()).getStyleMerge();
            //merge with current item overrides
            JSONObject customStyle = currentItem.getDataJson().optJSONObject("styleMerge");
            if (customStyle != null && customStyle.length() > 0) {

                try {
                    mergedStyle = new JSONObject(mergedStyle.toString());
                    StringUtils.mergeJson(mergedStyle, customStyle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mergedStyle;
    }

    /**
     * Hands the pending section alias to the list; scrollToSection clears it.
     */
    @Override
    public String getPendingKey() {
        return sectionAlias;
    }


    /**
     * Returns the app icon and icon folder from the app config, in that order, with missing keys
     * read as empty strings.
     */
    @Override
    public String[] getAttributeNames() {

        JSONObject config = AppSession.getInstance(getContext()).getAppConfig();
        return new String[] {config.optString("icon"), config.optString("iconFolder")};
    }

    /**
     * Returns the app name from the app config.
     */
    @Override
    public String getKey() {

        return AppSession.getInstance(getContext()).getAppConfig().optString("name");
    }

    /**
     * Passes the request to the host as openColorMenu.
     */
    @Override
    public void addField() {
        if (listener != null)
            listener.openColorMenu();
    }

    @Override
    public void goHome() {
        if (listener != null)
            listener.goHome();
    }

    /**
     * Font styling of bound text views is applied by the session.
     */
    @Override
    public void onTextViewBound(Context context, FontStyle styleItem, TextView textView) {

        AppSession.getInstance(getContext()).applyFontStyle(context, styleItem, textView);
    }


    /**
     * Persists a drop in the background and marks the site as changed whatever the outcome. When
     * the drop reports true, the parent of the given list is refreshed, or the whole page reloaded
     * when that list is the top one; errors are only logged.
     */
    @Override
    public void onSectionInserted(final PageList list, final String itemId, float oldOrder, float newOrder,
                  final String dropType) {

        final Context context = getContext();
        if (context == null)
            return;

        progressBar.setVisibility(View.VISIBLE);
        disposables.add(FontTaskFactory.dropEntry(context, itemId, dropType, oldOrder, newOrder)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                      @Override
                      public void accept(Boolean result) {

                          AnalyticsEvents.itemMoved(context, itemId);
                          progressBar.setVisibility(View.GONE);

                          onItemsChanged();
                          if (result && list != null) {

                              PageList parent = PageList.getParentList(list);
                              if (parent != null)
                                  parent.refresh();
                              else {
                                  reloadPage(false);
                              }
                          }
                      }
                  }, new Consumer<Throwable>() {
                      @Override
                      public void accept(Throwable throwable) {
                          Crashlytics.logException(throwable);
                      }
                  }));

    }



    /**
     * Registered in onResume and unregistered in onPause; it forwards the state extra to
     * setPublishState, where the -1 default changes nothing.
     */
    public class PublishStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case "com.solnetix.builder.PUBLISH_BROADCAST_STATE":

                    setPublishState(intent.getIntExtra("EXTRA_STATE", -1));
                    break;
            }
        }
    }

}
