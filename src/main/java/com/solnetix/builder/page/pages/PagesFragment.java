/*
 * Shows one page and its sections as a list, where the user can open child pages, go up to
 * parents, pick a page for the host and, in edit mode, drag items or create new pages. onCreate
 * takes pageAlias, pageId and pageType from the intent or from saved state. loadPages runs the
 * storage query in fetchPages on an io thread, then showPages puts the result into views on the
 * main thread. showPages keeps the first entry as currentItem and lists the rest as rows. Going
 * back, opening a folder and a successful new-page result each change pageAlias or pageId and
 * reload.
 */
package com.solnetix.builder.page.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.item.page.page.PageListItem;
import com.solnetix.builder.page.NewItemController;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.PageQueries;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.item.page.page.PageItemNewPageActivity;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PagesFragment extends Fragment
		implements PageList.Callback, PageDragListener.PageDragCallback,
			PageItemController.PageItemListener, PageListItem.ItemActionListener {

    private ProgressBar progressBar;
    private PageList pageList;
    private ScrollView scrollView;
    private ImageView shadowImage;
    /**
     * Merged style built lazily by getExtraJson and never reset here, so it reflects the
     * currentItem present on the first call.
     */
    private JSONObject pageStyle;
    /**
     * Shared with pageList and holding the load and move tasks; clearing it in onDestroy stops
     * pending results from reaching views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Host set in onAttach by casting the context and dropped in onDetach.
     */
    private PagesCallback callback;
    private String pageAlias;
    /**
     * The page to load: a non-null pageId wins, otherwise the alias is used, and a null or "home"
     * alias loads the home page.
     */
    private String pageId;
    /**
     * Types 0 and 1 allow drag and the new-page button, 1 and 2 pick distinct titles, 0 and 2 load
     * menus, and only 0 loads templates.
     */
    private int pageType;
    /**
     * Taken from the pinned flag of currentItem; it disables the header tap and is passed on to
     * the new-page editor.
     */
    private boolean templateMode;

    /**
     * First entry of the last load, i.e. the page whose children are shown.
     */
    private PageEntry currentItem;
    private TextView titleView;
    private ImageView privateIcon;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
			// Empty alias falls back to "home", and pageId is cleared so the alias decides what to
			// load; if there is no activity, the fields keep their defaults.
			if (getActivity() != null) {
				Intent intent = getActivity().getIntent();
				pageAlias = intent.getStringExtra("EXTRA_PAGE_ALIAS");
				if (StringUtils.isEmpty(pageAlias)) pageAlias = "home";
				pageId = null;
				pageType = intent.getIntExtra("EXTRA_TYPE", 0);
			}
        }
        else
        {
            // Restores exactly the keys written in onSaveInstanceState.
            pageAlias = savedInstanceState.getString("STATE_PAGE_ALIAS");
            pageId = savedInstanceState.getString("STATE_PAGE_ID");
            pageType = savedInstanceState.getInt("STATE_TYPE", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("STATE_PAGE_ALIAS", pageAlias);
        outState.putString("STATE_PAGE_ID", pageId);
        outState.putInt("STATE_TYPE", pageType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
		// Drag is offered only for types 0 and 1, and setupDragMode additionally requires edit
		// mode.
		boolean isDragOK = pageType == 1 || pageType == 0;
        setupDragMode(isDragOK);
        // Runs after onCreateView, so pageList and progressBar already exist; the true here
        // reaches fetchPages as excludePrivated.
        loadPages(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_page_pages, container, false);

        AppSession appSession = AppSession.getInstance(getContext());
        boolean isEditMode = appSession.isEditMode();

        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        pageList = (PageList)root.findViewById(R.id.page_list);
        pageList.setEditMode(isEditMode);
        pageList.setCallback(this);
        // The list's own tasks go into the fragment's container, so onDestroy disposes them too.
        pageList.setDisposables(disposables);

        scrollView = (ScrollView)root.findViewById(R.id.scroll_list);
        shadowImage = (ImageView)root.findViewById(R.id.imgShadowDrag);

        ViewGroup divHeader = (ViewGroup)root.findViewById(R.id.divHeader);
        divHeader.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the header returns the current page itself to the host, except in
                // template mode.
                if (!templateMode) {
                    if (currentItem != null)
                        openPage(currentItem.ref, currentItem.pageId);
                }
            }
        });


        titleView = (TextView) divHeader.findViewById(R.id.txtTitle);
        privateIcon = (ImageView) divHeader.findViewById(R.id.imgPrivate);

        ImageView iconBack = (ImageView) divHeader.findViewById(R.id.btnBack);
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// No loaded page, or one whose ref hashes to "home", closes the screen; otherwise
				// the view moves to the parent.
				String pageRefKey = null;
				if (currentItem != null)
					pageRefKey = PageHelper.shortHash(currentItem.ref);

				if (pageRefKey == null || pageRefKey.equals("home")) {
					callback.onClose();
				}
				else {
					// The alias is cleared so fetchPages resolves by parent id; a null parent
					// leaves both null, which loads home.
					pageAlias = null;
					pageId = currentItem.parent;
					reloadPages();
				}
            }
        });

        TextView txtTitlePage = (TextView) root.findViewById(R.id.txtTitlePage);
		txtTitlePage.setText(getTitleRes());

		if (pageType == 1 || pageType == 0) {
			ImageView btnNewItem = (ImageView) divHeader.findViewById(R.id.btnNewPage);
			btnNewItem.setVisibility(View.VISIBLE);
			btnNewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Places the new page above the first row, e.g. first order 500 gives 400; an
					// empty list gives 0.
					float top = 0;
					if (pageList != null && pageList.items.size() > 0)
						top = pageList.items.get(0).order - 100;
					if (currentItem != null)
						openNewPageEditor(currentItem.pageId, top);
				}
			});
			btnNewItem.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The "PAGE" key is what onItemAddedAt answers by opening the editor at the
					// drop position.
					PageDragListener.startItemDrag(v, "PAGE");
					return true;
				}
			});
		}

        return root;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Disposing pending loads keeps showPages from running after destruction.
        disposables.clear();
        if (pageList != null) pageList.destroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        callback = null;
    }

    @Override
    public ArrayList<PageEntry> getChildItems(Context context, PageEntry filterItem, boolean excludePrivated) {
        // Fills a fresh list with the children of filterItem, selected by its pageId and extras.
        ArrayList<PageEntry> items = new ArrayList<>();
        PageQueries.loadPageItems(context, items, filterItem.pageId, excludePrivated, filterItem.extras);
        return items;
    }

    @Override
    public String getKey() {
        // Uses the app config "name", which is an empty string when absent.
        return AppSession.getInstance(getContext()).getAppConfig().optString("name");
    }

    @Override
    public int getAttributeInt(String resName) {
        return AppSession.getInstance(getContext()).getStyleInt(resName);
    }

    @Override
    public String[] getAttributeNames() {
        // Returns the config "icon" and "iconFolder" values, in that order.
        JSONObject jsApp = AppSession.getInstance(getContext()).getAppConfig();
        String icon = jsApp.optString("icon");
        String folder = jsApp.optString("iconFolder");
        return new String[] { icon, folder };
    }

    @Override
    public JSONObject getExtraJson() {
        // currentItem must already be loaded on the first call, since its data supplies
        // styleMerge.
        if (pageStyle == null)
        {
            AppSession appSession = AppSession.getInstance(getContext());
            pageStyle = appSession.getStyleMerge();
            JSONObject styleMerge = currentItem.getDataJson().optJSONObject("styleMerge");
            if (styleMerge != null && styleMerge.length() > 0)
            {
                try {
                    // The merge goes into a string-round-trip copy, leaving the object returned by
                    // getStyleMerge unchanged.
                    pageStyle = new JSONObject(pageStyle.toString());
                    StringUtils.mergeJson(pageStyle, styleMerge);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return pageStyle;
    }

    @Override
    public void onItemRemoved(PageList pageList, PageEntry itItem) {

    }

    @Override
    public boolean isItemAllowed(final PageList pageList, PageEntry pageItem, final String sourceKey) {
        // Refuses every drop checked here, whatever the source key.
        return false;
    }

    @Override
    public boolean onItemAddedAt(final PageList pageList, String targetKey, final String targetId, float targetTop, int resId) {
        // A null key must return before the switch, because switching on a null String throws.
        if (targetKey == null) return false;
        switch (targetKey)
		{
			case "PAGE":
				// Only "PAGE" drops act, opening the editor under the target id at the drop's top;
				// true marks the drop as handled.
				openNewPageEditor(targetId, targetTop);
				return true;
        }
        return false;
    }

    @Override
    public void onSectionInserted(PageList pageList, String hostKey, float y1, float y2, String newTitle) {

    }

    @Override
    public void onTextViewBound(Context context, FontStyle style, TextView itemTitle) {
        AppSession.getInstance(getContext()).applyFontStyle(context, style, itemTitle);
    }

    @Override
    public void onAttributeChanged(String pageKey, String linkId) {

    }

    @Override
    public void onItemInserted(PageList pageList, PageEntry pageItem, int itemPos)
    {

    }

    @Override
    public void onItemMoved(String pageKey, String stitle, float yPos)
    {
        // Skipped when detached; the move is saved asynchronously, and its disposable is cancelled
        // if the fragment is destroyed first.
        if (getContext() == null) return;
        disposables.add(FontTaskFactory.movePageAsync(getContext(), pageKey, stitle, yPos));
    }

    @Override
    public void openFolder(String pageKey)
    {
		// The id is cleared so the folder is resolved by alias, and the reload passes false, so no
		// climb to a parent happens.
		pageAlias = pageKey;
		pageId = null;
		reloadPages();
    }

    @Override
    public void openPage(String pageKey, String pageId)
    {
		// The host receives the short hash of the key as the alias, along with the unchanged id.
		String pageAlias = PageHelper.shortHash(pageKey);
		callback.onPageChosen(pageAlias, pageId);
    }

    @Override
    public PageItemController createItemView(PageList pageList, String itemType)
    {
        Context context = getContext();
        // Returns null when detached; "PAGE" rows get this fragment as action listener, and every
        // other type gets a NewItemController.
        if (context == null) return null;
        PageItemController itemController;
        switch (itemType)
		{
			case "PAGE":
				itemController = new PageListItem(context, pageList, this);
				break;

            default:
                itemController = new NewItemController(context, pageList);
                break;
        }
        return itemController;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 0 is RQ_NEW_PAGE; the list reloads only when the editor reports RESULT_OK.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK)
				reloadPages();
		}
	}

    @Override
    public void onAttach(Context context)
	{
		super.onAttach(context);
		// A host that does not implement PagesCallback fails here with a ClassCastException.
		callback = (PagesCallback)context;
    }

	private void openNewPageEditor(String refKey, float top)
	{
		// Builds an entry under refKey at the given order and tells the editor whether template
		// mode is on.
		PageEntry item = BaseItemFragment.newPageItem(refKey, top);
		Intent intent = new Intent(getActivity(), PageItemNewPageActivity.class);
		intent.putExtra("EXTRA_PAGE_ITEM", item);
		intent.putExtra("EXTRA_TEMPLATE", templateMode);
		startActivityForResult(intent, RQ_NEW_PAGE);
	}

	private void showPages(ArrayList<PageEntry> items)
    {
        Context context = getActivity();
        if (context == null) return;

        if (items != null && items.size() > 0)
		{
			// The first entry is the current page, the rest are its children
			currentItem = items.remove(0);
			if (currentItem != null)
			{
				// A pinned page shows the templates title instead of its own data title.
				templateMode = currentItem.getPageFlags().isPinned();
				if (templateMode)
				{
					titleView.setText(R.string.templates);
				}
				else
				{
					String title = currentItem.getDataJson().optString("title", "");
					titleView.setText(title);
				}
				// The private icon follows the page's default flag.
				if (currentItem.getPageFlags().isDefault()) {
					privateIcon.setVisibility(View.VISIBLE);
				} else {
					privateIcon.setVisibility(View.GONE);
				}

				if (pageList != null) {
					pageList.setPageItem(currentItem);
					// By now the current page has been removed, so only its children become rows.
					pageList.setItems(items, false);
				}
			}
        }
        else
        {
			// An empty result means even the home page was not found, so the screen shows an error
			// and closes.
			Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            callback.onClose();
        }
        // Hidden on both paths, since the query has finished either way.
        progressBar.setVisibility(View.GONE);
    }

	private int getTitleRes()
	{
		// Type 1 gives choose_page, 2 gives move_to_page, and anything else gives pages.
		switch (this.pageType)
		{
			case 1:
				return R.string.choose_page;
			case 2:
				return R.string.move_to_page;
		}
		return R.string.pages;
	}

	private void setupDragMode(boolean enabled)
    {
        AppSession session = AppSession.getInstance(getContext());
        // Drag needs both edit mode and an allowed type; otherwise any earlier drag setup is
        // cleared.
        if (session.isEditMode() && enabled)
            pageList.enableDrag(scrollView, shadowImage, PagesFragment.this);
        else
            pageList.clearDrag();
    }

	private void reloadPages()
	{
		loadPages(false);
	}

	private void loadPages(boolean animation)
    {
		// Skipped while an item of the list is being dragged.
		if (pageList.isDragging()) return;
		// Stays visible until showPages runs, which never happens if the query fails.
		progressBar.setVisibility(View.VISIBLE);
        fetchPages(pageType, pageId, pageAlias, animation);
    }

	private void fetchPages(final int pageType, final String pageId, final String pageAlias, final boolean excludePrivated)
    {
        // The application context is used so the background query does not hold the activity;
        // getContext must still be non-null at this point.
        final Context context = getContext().getApplicationContext();

        // Resolves the page by id or alias, falling back to the home page, then adds its sections
        Single<ArrayList<PageEntry>> itemObservable = Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<PageEntry>> emitter) {
                ArrayList<PageEntry> items = new ArrayList<>();
                PageEntry parent;

                String appId = AppSession.getInstance(context).getAppId();
                if (pageId == null)
                {
                    // A null or "home" alias skips this lookup and reaches the home query below.
                    if (pageAlias != null && !pageAlias.equals("home"))
                    {
                        parent = PageHelper.firstPage(PageTable.queryByRef(context, PageHelper.pageKey(appId, pageAlias)));
                        // With the flag set, an aliased page that has a parent is replaced by that
                        // parent.
                        if (excludePrivated && parent != null && !StringUtils.isEmpty(parent.parent)) {
                            parent = PageHelper.firstPage(PageTable.queryById(context, parent.parent));
                        }
                    }
                    else
                    {
                        parent = null;
                    }
                }
                else
				{
					parent = PageHelper.firstPage(PageTable.queryById(context, pageId));
				}

				// If the lookup by id or alias found nothing, the view falls back to the home
				// page.
				if (parent == null)
				{
					parent = PageHelper.firstPage(PageTable.queryByRef(context, PageHelper.pageKey(appId, "home")));
				}
				if (parent != null)
                {
                    items.add(parent);
                    // Type 0 loads menus and templates, 2 loads only menus, and 1 loads neither.
                    boolean includeMenus = pageType == 2 || pageType == 0;
                    boolean includeTemps = pageType == 0;
                    PageQueries.loadPageSections(context, items, parent.pageId, includeMenus, includeTemps);
                }
                // An empty list is still emitted as success, and showPages treats it as an error.
                emitter.onSuccess(items);
            }
        });

        Consumer<ArrayList<PageEntry>> itemConsumer = new Consumer<ArrayList<PageEntry>>() {
            @Override
            public void accept(ArrayList<PageEntry> items) {
                showPages(items);
            }
        };

        Consumer<Throwable> throwConsumer = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Failures are only logged, so the list keeps its previous contents.
                Crashlytics.logException(throwable);
            }
        };

        // The query runs on io and delivery happens on the main thread, because showPages touches
        // views.
        disposables.add(itemObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(itemConsumer, throwConsumer));
    }

    /**
     * Request code for the new-page editor, matched as 0 in onActivityResult.
     */
    private static final int RQ_NEW_PAGE = 0;
}
