/*
 * Shows a two-tab pager for picking things to drag onto a page. The first tab lists page
 * templates, built on an IO thread from the cached template set or a remote fetch, followed by two
 * built-in entries. The second tab wires a static grid from its layout. Every template view
 * carries its pageId as a tag: downloaded templates open PreviewActivity on tap and start a
 * section drag on long press, while built-in entries and static grid children start an item drag.
 * Listeners are created in onCreate, but templateGrid and progressBar exist only after the adapter
 * builds page 0, and all background work is tracked in one CompositeDisposable.
 */
package com.solnetix.builder.page.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solnetix.builder.common.PageSyncer;
import com.solnetix.builder.common.ToolbarItem;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemToolbarFragment extends Fragment {
    /**
     * Indexed by pager position, and its length is the page count; pageTitleIds must have the same
     * length and order.
     */
    private int [] pageLayouts;
    private int [] pageTitleIds;
    /**
     * Assigned only when the adapter builds page 0; loadTemplates and showTemplates dereference it
     * without a check.
     */
    private ProgressBar progressBar;

    /**
     * Used for built-in templates and for every child of the static grid on the second page.
     */
    private View.OnClickListener sectionClickListener;
    private View.OnLongClickListener sectionLongClickListener;
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;

    /**
     * Stays null until page 0 is built, and showTemplates draws nothing while it is null.
     */
    private GridLayout templateGrid;

    /**
     * Holds template loads and icon-binding tasks; clear() in onDestroy disposes them but keeps
     * the container reusable.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private MainNavigator callback;

    /**
     * Appends the two built-in entries after the downloaded ones so they always appear last; adds
     * nothing if context is null. Arguments follow the order used in addTemplates: no folder,
     * "iconSvg" as icon, inline SVG data, not an avatar, title, pageId, builtin true. The pageIds
     * "ITEM_SECTION" and "FORM" become view tags and the payload of startItemDrag.
     */
    private void addBuiltinTemplates(Context context, ArrayList<ToolbarItem> list) {
        if ( context == null ) {
            return;
        }

        // section
        list.add(new ToolbarItem(null, "iconSvg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\"><path d=\"M38 10v28H10V10h28m0-4H10c-2.21 0-4 1.79-4 4v28c0 2.21 1.79 4 4 4h28c2.21 0 4-1.79 4-4V10c0-2.21-1.79-4-4-4z\"/></svg>", false, context.getResources().getString(R.string.empty_section), "ITEM_SECTION", true));
        list.add(new ToolbarItem(null, "iconSvg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\"><path d=\"M38 6h-8.37c-.82-2.32-3.02-4-5.63-4s-4.81 1.68-5.63 4H10c-2.21 0-4 1.79-4 4v28c0 2.21 1.79 4 4 4h28c2.21 0 4-1.79 4-4V10c0-2.21-1.79-4-4-4zM24 6c1.1 0 2 .89 2 2s-.9 2-2 2-2-.89-2-2 .9-2 2-2zm4 28H14v-4h14v4zm6-8H14v-4h20v4zm0-8H14v-4h20v4z\"/></svg>", false, context.getResources().getString(R.string.empty_form), "FORM", true));



    }

    // add templates to the item list
    private void addTemplates(ArrayList<ToolbarItem> items, JSONArray data) {
        // A null array adds nothing. The try surrounds the whole loop, so a record without
        // "pageId" stops parsing: with three records where the second lacks it, only the first is
        // added. Other fields fall back to optString/optBoolean defaults.
        if ( data != null ) {
            try {
                for ( int i = 0; i < data.length(); ++i ) {
                    JSONObject rec = data.getJSONObject(i);
                    items.add(new ToolbarItem(
                            rec.optString("iconFolder"),
                            rec.optString("icon"),
                            rec.optString("iconData"),
                            rec.optBoolean("isIconAvatar", false),
                            rec.optString("title"),
                            rec.getString("pageId"),
                            false
                    ));
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread with the finished list. When the grid is missing or the list is
     * empty, the existing grid is left as is, but the progress bar is still hidden. The two early
     * returns skip hiding it.
     */
    private void showTemplates(ArrayList<ToolbarItem> items) {

        Context context = getContext();
        if ( context == null ) {
            return;
        }

        if ( templateGrid == null || items.size() == 0 ) {
            // do nothing
        } else {

            LayoutInflater inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if ( inflater == null ) {
                return;
            }

            // Resolved once and reused as the tint for every icon in the loop.
            int iconColor = ResourcesCompat.getColor(getResources(), R.color.grey600, null);

            // Clearing first means a refresh replaces the entries instead of appending a second
            // copy.
            templateGrid.removeAllViews();
            for ( int i = 0; i < items.size(); ++i ) {
                ToolbarItem templateItem = items.get(i);

                // Inflated with the grid as parent only for layout params; the view is attached
                // later by addView.
                ViewGroup v = (LinearLayout) inflater.inflate(R.layout.fragment_toolbar_item_template, templateGrid, false);
                TextView txtTitle = v.findViewById(R.id.txtTitle);
                ImageView icon = v.findViewById(R.id.icon);

                // set name
                txtTitle.setText(templateItem.title);
                // icon
                Disposable iconTask =
                        ImageLoader.bindIcon(
                                context,
                                templateItem.iconFolder,
                                templateItem.icon,
                                templateItem.iconData,
                                templateItem.isIconAvatar,
                                icon,
                                iconColor,
                                R.drawable.ic_collage_black_48dp
                        );
                // A template without an icon shows the default image and gives no task, which
                // CompositeDisposable would refuse.
                if (iconTask != null)
                    disposables.add(iconTask);

                // Every listener below reads this tag, either as the drag payload or as the page
                // to preview.
                v.setTag(templateItem.pageId);

                // setup listener
                if (!templateItem.isBuiltin) {

                    // downloaded template
                    v.setOnLongClickListener(itemLongClickListener);
                    v.setOnClickListener(itemClickListener);
                } else {

                    // built-in template
                    v.setOnLongClickListener(sectionLongClickListener);
                    v.setOnClickListener(sectionClickListener);
                }

                templateGrid.addView(v);
            }
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * When refresh is false, the cached templates are used and the remote fetch happens only if
     * the cache returns null. When it is true, the remote fetch always runs. The background work
     * uses the application context, which stays valid if the fragment detaches before the work
     * ends.
     */
    private void loadTemplates(final boolean refresh) {
        if ( getContext() == null ) {
            // activity not attached
            return;
        }

        // Shown before the work starts; only showTemplates hides it again.
        progressBar.setVisibility(View.VISIBLE);
        Context context = getContext().getApplicationContext();
        disposables.add(Single.create(new SingleOnSubscribe<ArrayList<ToolbarItem>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<ToolbarItem>> emitter) {

                String appId = context.getResources().getString(R.string.APP_ID_TEMPLATE_SECTION);
                ArrayList<ToolbarItem> result = new ArrayList<>();
                JSONArray data = PageSyncer.loadTemplate(context, appId);
                // Example: on first launch the cache is null, so the remote fetch runs even
                // without a refresh; "check updates" forces it every time.
                if ( data == null || refresh ) {
                    data = PageSyncer.fetchRemotePages(context, appId, 0L);
                }

                // add templates
                addTemplates(result, data);

                // add built-in templates
                addBuiltinTemplates(context, result);

                // The list always ends with the two built-in entries, so it has at least two items
                // unless the context lookup yields null.
                emitter.onSuccess(result);
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<ArrayList<ToolbarItem>>() {
                @Override
                public void accept(ArrayList<ToolbarItem> result) {
                    // observeOn delivers this on the main thread, which is required because
                    // showTemplates touches views.
                    showTemplates(result);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // Failures are only logged: the grid keeps its previous content and the
                    // progress bar stays visible.
                    Crashlytics.logException(throwable);
                }
            }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize page layouts
        pageLayouts = new int[]{
                R.layout.fragment_toolbar_page_sections,
                R.layout.fragment_toolbar_page_items
        };

        // Parallel to pageLayouts: getPageTitle reads the title at the same index.
        pageTitleIds = new int[]{
                R.string.sections,
                R.string.items
        };


        sectionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.toolbar_hold, Toast.LENGTH_SHORT).show();
            }
        };

        // Closes the toolbar first, then starts an item drag with the view's tag; a view without a
        // tag only closes the toolbar.
        sectionLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // start dragging
                callback.dismiss();

                if ( v.getTag() != null ) {
                    PageDragListener.startItemDrag(v, (String) v.getTag());
                }

                return true;
            }
        };

        // Opens PreviewActivity for the tapped template, passing its pageId under "EXTRA_PAGE_ID",
        // the same key PagePreviewFragment uses for its argument.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageId = (String) v.getTag();
                Intent in = new Intent(getActivity(), PreviewActivity.class);
                in.putExtra("EXTRA_PAGE_ID", pageId);
                startActivity(in);
            }
        };

        // Long-pressing a downloaded template starts a section drag with its pageId, unlike the
        // built-in entries, which start an item drag.
        itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // start dragging
                callback.dismiss();

                if ( v.getTag() != null ) {
                    PageDragListener.startSectionDrag(v, (String) v.getTag());
                }

                return true;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_toolbar_item, container, false);

        view.findViewById(R.id.divDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( callback != null ) {
                    callback.dismiss();
                }
            }
        });

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        ViewPager viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(new TemplatePagerAdapter());

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle, so the tabs follow pageTitleIds.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops pending template loads and icon binds, so they do not deliver
        // results after the fragment is gone.
        disposables.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement MainNavigator.
        callback = (MainNavigator) context;
    }

    /**
     * Builds pager pages on demand from pageLayouts. Page 0 is the template list and starts a load
     * each time it is built; every other page wires its static grid to the section listeners.
     */
    private class TemplatePagerAdapter extends PagerAdapter {

        // Return the number of views available.
        @Override
        public int getCount() {
            return pageLayouts.length;
        }

        // Return true if the value returned from instantiateItem(ViewGroup, int) is the same object
        // as the view.
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // Return the title of the item at position, shown in the tab.
        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(pageTitleIds[position]);
        }

        // Instantiate the view at the given position.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = LayoutInflater.from(getContext());

            View itemView = inflater.inflate(pageLayouts[position], container, false);
            // Each time the pager rebuilds page 0 after destroyItem, templateGrid and progressBar
            // point to the new views and a cached load runs again.
            if ( position == 0 ) {
                LinearLayout divToolbarTemplate = itemView.findViewById(R.id.divToolbarTemplate);
                if ( divToolbarTemplate != null ) {

                    templateGrid = divToolbarTemplate.findViewById(R.id.gridTemplates);
                    progressBar = divToolbarTemplate.findViewById(R.id.progressBarTemplate);

                    // attach check template update click
                    LinearLayout btnCheckUpdates = divToolbarTemplate.findViewById(R.id.divCheckUpdates);
                    btnCheckUpdates.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The refresh flag bypasses the cached templates and forces the remote
                            // fetch.
                            loadTemplates(true);
                        }
                    });

                    loadTemplates(false);
                }
            } else {
                // Pages other than 0 are static: their grid children are the draggable items.
                GridLayout grid = itemView.findViewById(R.id.grid);

                if ( grid != null ) {
                    // setup component click listener
                    for (int i = 0; i < grid.getChildCount(); ++i) {
                        grid.getChildAt(i).setOnClickListener(sectionClickListener);
                        grid.getChildAt(i).setOnLongClickListener(sectionLongClickListener);
                    }
                }
            }
            container.addView(itemView);

            return itemView;
        }

        // Remove a page for the given position. The adapter is responsible
        // for removing the view from its container, although it only must ensure
        // this is done by the time it returns from finishUpdate(ViewGroup).
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pairs with container.addView in instantiateItem, so each page view is attached
            // exactly while the pager holds it.
            container.removeView((View) object);
        }
    }
}
