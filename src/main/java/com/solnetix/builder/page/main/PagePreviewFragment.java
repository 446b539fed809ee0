/*
 * Shows a read-only preview of one cached page. The page id comes from the fragment arguments, and
 * onActivityCreated starts a background PageCacheTable query. The query's first row becomes a
 * top-level PageEntry whose child items stay as a JSON string in extras, and that entry is handed
 * to a PageList with editing off. The list calls back here to create an item controller for each
 * type string, to expand children from the stored JSON, and to read styles and app config from
 * AppSession. Most editing callbacks are empty or return null or false. One CompositeDisposable is
 * shared with the list and cleared in onDestroy.
 */
package com.solnetix.builder.page.main;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.font.widget.StyleResolver;
import com.solnetix.builder.item.form.autocomplete.FormAutocompleteListItem;
import com.solnetix.builder.item.form.checkbox.FormCheckboxListItem;
import com.solnetix.builder.item.form.date.FormDateListItem;
import com.solnetix.builder.item.form.dropdown.FormDropdownListItem;
import com.solnetix.builder.item.form.email.FormEmailListItem;
import com.solnetix.builder.item.form.link.FormLinkPage;
import com.solnetix.builder.item.form.name.FormNamePage;
import com.solnetix.builder.item.form.number.FormNumberListItem;
import com.solnetix.builder.item.form.phone.FormPhoneListItem;
import com.solnetix.builder.item.form.radio.FormRadioListPage;
import com.solnetix.builder.item.form.text.FormTextListPage;
import com.solnetix.builder.item.form.textlong.FormTextlongListItem;
import com.solnetix.builder.item.page.address.AddressPageItem;
import com.solnetix.builder.item.page.code.CodePageListItem;
import com.solnetix.builder.item.page.divider.DividerPageListItem;
import com.solnetix.builder.item.page.form.FormItem;
import com.solnetix.builder.item.page.icon.IconListItem;
import com.solnetix.builder.item.page.image.ImagePageItemView;
import com.solnetix.builder.item.page.linker.LinkerItem;
import com.solnetix.builder.item.page.linksection.LinkSectionItem;
import com.solnetix.builder.item.page.nav.PageNavItem;
import com.solnetix.builder.item.page.section.SectionItem;
import com.solnetix.builder.item.page.spacer.SpacerListItem;
import com.solnetix.builder.item.page.text.TextPageItem;
import com.solnetix.builder.item.page.widget.youtube.YoutubePageItem;
import com.solnetix.builder.page.NewItemController;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.storage.PageCacheTable;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePreviewFragment extends Fragment implements PageList.Callback, PageItemController.PageItemListener, ImagePageItemView.ImageClickListener, SectionItem.SectionListener, FormItem.FormActions, PageNavItem.NavItemListener, LinkSectionItem.LinkSectionSource {

    /**
     * Holds the load subscription and is also handed to the page list, so disposing it in onDestroy ends
     * both the background query and the list's own subscriptions.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Read from the arguments in onCreate and passed to loadPage from onActivityCreated.
     */
    private String pageId;
    private PageList pageList;
    private ProgressBar progressBar;
    /**
     * Cached style merge; getExtraJson fetches it on first use.
     */
    private JSONObject settings;

    @Override
    public void onTextViewBound(Context context, FontStyle fontStyle, TextView textView) {
        // load font
        AppSession.getInstance(getContext()).applyFontStyle(context, fontStyle, textView);
    }

    /**
     * Runs on the main thread. A non-empty result replaces the list's items; an empty one, meaning
     * no cache row or a JSON failure, only shows a toast.
     */
    private void showPages(ArrayList<PageEntry> result) {

        // The query finishes asynchronously, so the fragment may already be detached; touching
        // getContext() or the views at that point would fail.
        if ( getActivity() == null ) {
            // activity is detached
            return;
        }

        if ( result.size() > 0 ) {
            if ( pageList != null ) {
                pageList.setItems(result, false);
            }
        } else {
            Toast.makeText(getContext(), R.string.preview_not_found, Toast.LENGTH_SHORT).show();
        }

        // Reached on both branches, so the spinner hides whether or not the page was found.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters
     *
     * @return A new instance of fragment PagePreviewFragment.
     */
    public static PagePreviewFragment newInstance(String pageId) {
        // The key must match the one read back in onCreate; a null pageId is stored as is and reported
        // there.
        Bundle args = new Bundle();
        args.putString("EXTRA_PAGE_ID", pageId);
        PagePreviewFragment fragment = new PagePreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PagePreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Requires an attached fragment, since getContext() is dereferenced immediately. The
     * application context is what the background query uses.
     */
    private void loadPage(String pageId) {
        Context context = getContext().getApplicationContext();

        // The cursor and JSON work runs on the scheduler passed to subscribeOn(), and the result is
        // delivered on the scheduler passed to observeOn().
        disposables.add(Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<PageEntry>> emitter) {

                ArrayList<PageEntry> entries = new ArrayList<>();

                Cursor cursor = null;
                try {
                    cursor = PageCacheTable.queryById(context, pageId);
                    // Only the first row is read; with zero rows the list stays empty and
                    // showPages shows the not-found toast.
                    if ( cursor.getCount() > 0 ) {
                        cursor.moveToFirst();
                        // The "data" column holds the whole record as JSON; the record's own
                        // "data" field is passed on as a raw string.
                        JSONObject rec = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                        PageEntry section = new PageEntry(
                                rec.getString("page_id"),
                                rec.getLong("create_date"),
                                rec.getLong("timestamp"),
                                rec.getString("type"),
                                null,
                                Float.parseFloat(rec.getString("order")),
                                rec.optInt("visibility"),
                                rec.getString("data"),
                                rec.getString("ref"),
                                rec.getString("state")
                        );
                        // save item list
                        section.extras = new Bundle();
                        // Children stay unparsed until the list asks getChildItems. Here "items"
                        // is read with getString, so a top-level record without it throws
                        // JSONException and yields an empty result.
                        section.extras.putString("ITEMS", rec.getString("items"));

                        entries.add(section);

                    }
                } catch ( JSONException e ) {
                    e.printStackTrace();
                } finally {
                    if ( cursor != null ) {
                        cursor.close();
                    }
                }

                // Still emitted after a JSONException, so the user sees the not-found toast rather
                // than nothing.
                emitter.onSuccess(entries);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<PageEntry>>() {
                    @Override
                    public void accept(ArrayList<PageEntry> result) {
                        showPages(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Single.create turns an uncaught throw in subscribe into this error path.
                        // Only logging happens, so the progress bar stays visible.
                        Crashlytics.logException(throwable);
                    }
                }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageId = null;

        Bundle args = getArguments();
        if ( args != null ) {
            pageId = args.getString("EXTRA_PAGE_ID");
        }

        // An empty or missing id only shows a toast; the load in onActivityCreated still runs with that value.
        if ( pageId == null || pageId.isEmpty()) {
            Toast.makeText(getActivity(), R.string.page_not_found, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragment = inflater.inflate(R.layout.fragment_preview_page, container, false);
        progressBar = fragment.findViewById(R.id.progressBar);


        // Section items list
        pageList = fragment.findViewById(R.id.page_list);
        // With edit mode off, the list is display-only, matching the empty editing callbacks
        // below.
        pageList.setEditMode(false);


        pageList.setCallback(this);
        // Sharing the container lets onDestroy end the list's subscriptions together with the page
        // query.
        pageList.setDisposables(disposables);

        // page background color
        int bgColor = getAttributeInt(StyleResolver.resolveBackgroundKey(getExtraJson()));
        pageList.setBackgroundColor(bgColor);

        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending work is disposed before the list tears down, so no query result is delivered to
        // a destroyed list.
        disposables.clear();
        if (pageList != null) {
            pageList.destroy();
        }
    }

    @Override
    public String getKey() {
        AppSession appSession = AppSession.getInstance(getContext());
        // optString returns an empty string when the app config has no "name".
        return appSession.getAppConfig().optString("name");
    }

    // bind page item to its view
    @Override
    public PageItemController createItemView(PageList parent, String type) {

        Context context = getContext();
        if (context == null) {
            return null;
        }

        PageItemController itemView;

        switch (type) {
            case "ITEM_TEXT":
                itemView = new TextPageItem(context, parent, this);
                break;

            case "ITEM_IMAGE":
                itemView = new ImagePageItemView(context, parent, this);
                break;

            case "ITEM_WIDGET_YOUTUBE":
                itemView = new YoutubePageItem(context, parent, this);
                break;

            case "ITEM_ADDRESS":
                itemView = new AddressPageItem(context, parent, this);
                break;

            case "ITEM_LINKER":
                itemView = new LinkerItem(context, parent, this);
                break;

            case "ITEM_CODE":
                itemView = new CodePageListItem(context, parent, this);
                break;

            case "FORM":
                itemView = new FormItem(context, parent, this);
                break;

            case "FORM_TEXT":
                itemView = new FormTextListPage(context, parent, this);
                break;

            case "FORM_NAME":
                itemView = new FormNamePage(context, parent, this);
                break;

            case "FORM_TEXTLONG":
                itemView = new FormTextlongListItem(context, parent, this);
                break;

            case "FORM_NUMBER":
                itemView = new FormNumberListItem(context, parent, this);
                break;

            case "FORM_EMAIL":
                itemView = new FormEmailListItem(context, parent, this);
                break;

            case "FORM_LINK":
                itemView = new FormLinkPage(context, parent, this);
                break;


            case "FORM_DATETIME":
                itemView = new FormDateListItem(context, parent, this);
                break;

            case "FORM_PHONE":
                itemView = new FormPhoneListItem(context, parent, this);
                break;

            case "FORM_CHECKBOX":
                itemView = new FormCheckboxListItem(context, parent, this);
                break;

            case "FORM_DROPDOWN":
                itemView = new FormDropdownListItem(context, parent, this);
                break;

            case "FORM_RADIO":
                itemView = new FormRadioListPage(context, parent, this);
                break;

            case "FORM_AUTOCOMPLETE":
                itemView = new FormAutocompleteListItem(context, parent, this);
                break;

            case "ITEM_DIVIDER":
                itemView = new DividerPageListItem(context, parent, this);
                break;

            case "ITEM_SPACER":
                itemView = new SpacerListItem(context, parent, this);
                break;

            case "ITEM_ICON":
                itemView = new IconListItem(context, parent, this);
                break;


            case "ITEM_SECTION":
                itemView = new SectionItem(context, parent, this);
                break;

            case "ITEM_NAV":
                itemView = new PageNavItem(context, parent, this);
                break;

            case "ITEM_LINK_SECTION":
                itemView = new LinkSectionItem(context, parent, this);
                break;

            case "NEW_ITEM":
            default:
                // This controller is built without the fragment as listener, unlike every other
                // case.
                itemView = new NewItemController(context, parent);
        }

        return itemView;
    }

    @Override
    public JSONObject getExtraJson() {
        // Fetched once and then reused; if the session returns null, the fetch is repeated on the
        // next call.
        if ( settings == null ) {
            settings = AppSession.getInstance(getContext()).getStyleMerge();
        }

        return settings;
    }

    @Override
    public void onItemRemoved(PageList list, PageEntry item) {

    }

    @Override
    public void onItemInserted(PageList list, PageEntry item, int position) {

    }

    @Override
    public void goHome() {

    }

    @Override
    public String getPendingKey() {
        return null;
    }

    @Override
    public boolean isItemAllowed(PageList list, PageEntry item, String type) {
        // Returns false for every list, item and type.
        return false;
    }

    @Override
    public void deleteImage(PageList list, PageEntry item) {

    }

    @Override
    public void onImageClick(PageList parent, PageEntry item, int parentBindingPos) {

    }

    /**
     * Parses the parent's stored "ITEMS" JSON into entries whose parent id is parent.pageId. A
     * parent without extras yields an empty list. The includeDeleted and context arguments are not
     * read here.
     */
    @Override
    public ArrayList<PageEntry> getChildItems(Context context, PageEntry parent, boolean includeDeleted) {

        ArrayList<PageEntry> list = new ArrayList<>();

        if ( parent.extras != null ) {

            try {
                JSONArray childArray = new JSONArray(parent.extras.getString("ITEMS"));
                for ( int i = 0; i < childArray.length(); ++i ) {
                    JSONObject rec = childArray.getJSONObject(i);
                    PageEntry entry = new PageEntry(
                            rec.getString("page_id"),
                            rec.getLong("create_date"),
                            rec.getLong("timestamp"),
                            rec.getString("type"),
                            parent.pageId,
                            Float.parseFloat(rec.getString("order")),
                            rec.optInt("visibility"),
                            rec.getString("data"),
                            rec.getString("ref"),
                            rec.getString("state")
                    );
                    // Only children with their own "items" get extras, so asking for the children
                    // of a leaf returns an empty list. Nested levels expand the same way when the
                    // list asks again.
                    if ( rec.has("items") ) {
                        // save item list
                        entry.extras = new Bundle();
                        entry.extras.putString("ITEMS", rec.getString("items"));

                    }
                    list.add(entry);
                }
            } catch ( JSONException e ) {
                // The try wraps the whole loop: a bad record stops parsing, while children already
                // added are still returned.
                e.printStackTrace();
            }

        }



        return list;
    }

    @Override
    public int getAttributeInt(String name) {
        // Style values come from the shared AppSession, not from the cached settings field.
        return AppSession.getInstance(getContext()).getStyleInt(name);
    }

    @Override
    public void restoreState(String pageId) {

    }

    @Override
    public void duplicateItem(PageList list, PageEntry item, float newHeight, int childPos) {

    }



    @Override
    public void onAttributeChanged(String name, String newValue) {

    }

    @Override
    public PageEntry loadEntry(Context context, String alias, String format) {
        return null;
    }

    @Override
    public String[] getAttributeNames() {

        // Always returns exactly two names, the app icon and its folder, each defaulting to an
        // empty string when missing.
        JSONObject appConfig = AppSession.getInstance(getContext()).getAppConfig();

        String[] names = new String[2];
        names[0] = appConfig.optString("icon");
        names[1] = appConfig.optString("iconFolder");

        return names;
    }

    @Override
    public void openPage(String id, String newUrl) {

    }

    @Override
    public void addField() {
        // do nothing
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The load is triggered here rather than in onCreate.
        super.onActivityCreated(savedInstanceState);

        // The load starts here because the view and progressBar from onCreateView exist by this point.
        progressBar.setVisibility(View.VISIBLE);
        loadPage(pageId);
    }
}
