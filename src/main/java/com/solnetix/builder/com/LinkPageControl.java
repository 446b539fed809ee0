/*
 * Picks a target page and an optional section of that page. The page comes from PagesActivity
 * started for result with request code 20; the host must pass its results to onActivityResult.
 * Sections are read from PageTable on an IO thread, cached until the page changes and offered in a
 * dialog. The fragment and the disposable container are held weakly and must be set with
 * setFragment and setDisposables: without a fragment every click does nothing, and without
 * disposables the load still runs but is not tracked.
 */
package com.solnetix.builder.com;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.pages.PagesActivity;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LinkPageControl {
    private final TextView pageAliasView;
    private final TextView sectionView;
    private final ProgressBar progressBar;
    /**
     * When true, the section list gets a leading "top page" entry at index 0 that maps to a null
     * section.
     */
    private final boolean showTopOption;

    private String pageAlias;
    private String sectionAlias;

    /**
     * If never set or already collected, addDisposable drops the subscription.
     */
    private WeakReference<CompositeDisposable> disposables;
    private WeakReference<androidx.fragment.app.Fragment> fragmentRef;

    /**
     * Null means not loaded for the current page; setPageAlias clears it on any page change.
     */
    private ArrayList<String> cachedSections;

    public LinkPageControl(View rootView) {
        this(rootView, true);
    }
    public LinkPageControl(View rootView, boolean showOption) {
        pageAliasView = (TextView) rootView.findViewById(R.id.txtLinkPageAlias);
        sectionView = (TextView) rootView.findViewById(R.id.txtLinkPageSection);
        ViewGroup divPage = (ViewGroup) rootView.findViewById(R.id.divLinkPagePage);
        ViewGroup divSection = (ViewGroup) rootView.findViewById(R.id.divLinkPageSection);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSection);
        progressBar.setVisibility(View.GONE);

        divPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPagePicker();
            }
        });

        divSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSectionClick();
            }
        });

        showTopOption = showOption;
        // pageAlias starts null, so setPageAlias skips its early return and puts the placeholder
        // labels in place.
        setPageAlias(null);
        setSectionAlias(null);
    }

    private void showSectionDialog(final ArrayList<String> sections) {
        if (getFragment() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getFragment().getContext());
        builder.setTitle(R.string.choose_section);
        final CharSequence[] items = sections.toArray(new CharSequence[sections.size()]);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the "top page" label only when showTopOption is set; otherwise it is
                // a real section and is stored.
                if (which<=0 && showTopOption) {
                    setSectionAlias(null);
                } else {
                    setSectionAlias(items[which].toString());
                }
            }
        });
        builder.create().show();
    }
    private void onSectionClick() {
        if (getFragment() == null) return;

        // A page must be chosen first, because sections are looked up by page.
        if (StringUtils.isEmpty(pageAlias)) {
            Toast.makeText(getFragment().getContext(), R.string.choose_page, Toast.LENGTH_SHORT).show();
        } else {
            if (cachedSections != null) {
                showSectionDialog(cachedSections);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // The progress bar stays visible until the result handler hides it.
                loadSections(pageAlias);
            }
        }
    }
    /**
     * Resolves the page alias to a page_id with one query, then lists that page's ITEM_SECTION
     * children and keeps their non-empty refs; an unknown page yields an empty list. On the main
     * thread the result is cached and shown; errors are only logged.
     */
    private void loadSections(final String pageAlias) {
        if (getFragment() == null) return;

        // The background query uses the application context, so it holds no reference to the
        // fragment.
        final Context context = getFragment().getContext().getApplicationContext();
        addDisposable(Single.create(new SingleOnSubscribe<ArrayList<String>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<String>> emitter) {
                Cursor cursor = null;
                String appId = AppSession.getInstance(context).getAppId();
                final ArrayList<String> list = new ArrayList<>();
                String key = PageHelper.pageKey(appId, pageAlias);

                try {
                    cursor = PageTable.queryByRef(context, key);
                    if (cursor.getCount()>0) {
                        cursor.moveToFirst();
                        String pageId = cursor.getString(cursor.getColumnIndex("page_id"));
                        // Closed here because the variable is reassigned next; the finally block
                        // only sees the last cursor.
                        cursor.close();

                        cursor = PageTable.queryByParentAndType(context, pageId, "ITEM_SECTION");
                        while (cursor.moveToNext()) {
                            int sync = cursor.getInt(cursor.getColumnIndex("sync_state"));
                            // skip sections pending or done with deletion
                            if (sync==4 || sync==5) continue;

                            int vis = cursor.getInt(cursor.getColumnIndex("visibility"));
                            // Sections whose visibility flags report default are left out of the
                            // list.
                            if (new PageFlags(vis).isDefault()) continue;
                            key = cursor.getString(cursor.getColumnIndex("ref"));
                            if (!StringUtils.isEmpty(key)) {
                                list.add(key);
                            }
                        }
                    }
                } finally {
                    if (cursor!=null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                emitter.onSuccess(list);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<String>>() {
            @Override
            public void accept(final ArrayList<String> result) {
                if (showTopOption) {
                    // Inserted at position 0 to match the index check in showSectionDialog.
                    result.add(0, getFragment().getResources().getString(R.string.top_page));
                }
                progressBar.setVisibility(View.GONE);
                // The cached list already contains the top label, so later clicks show the same
                // items without another query.
                cachedSections = result;
                showSectionDialog(result);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Crashlytics.logException(throwable);
            }
        }));
    }

    public void addDisposable(Disposable disposable) {
        if (disposables!=null && disposables.get()!=null && disposable!=null) {
            disposables.get().add(disposable);
        }
    }
    public androidx.fragment.app.Fragment getFragment() {
        return fragmentRef!=null ? fragmentRef.get() : null;
    }
    public String getPageAlias() {
        return pageAlias;
    }
    public String getSectionAlias() {
        return sectionAlias;
    }
    /**
     * Request code 20 matches openPagePicker and -1 is Activity.RESULT_OK; other results leave the
     * page unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==20 && resultCode==-1) {
            setPageAlias(data.getStringExtra("EXTRA_PAGE_ALIAS"));
        }
    }

    /**
     * Started from the fragment so the result reaches the fragment's onActivityResult; the current
     * alias is passed along when one is set.
     */
    public void openPagePicker() {
        if (getFragment() == null) return;

        Intent intent = new Intent(getFragment().getContext(), PagesActivity.class);
        intent.putExtra("EXTRA_TYPE", 1);
        if (pageAlias!=null) {
            intent.putExtra("EXTRA_PAGE_ALIAS", pageAlias);
        }
        getFragment().startActivityForResult(intent, 20);
    }

    public void setDisposables(CompositeDisposable disposables) {
        this.disposables = new WeakReference<>(disposables);
    }

    public void setFragment(androidx.fragment.app.Fragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Choosing the same page again returns early and keeps the cached sections and chosen section;
     * any other value, including empty, clears both.
     */
    public void setPageAlias(String alias) {
        if (pageAlias!=null && pageAlias.equals(alias)) return;

        if (StringUtils.isEmpty(alias)) {
            pageAliasView.setText(R.string.choose_page);
            pageAlias = null;
        } else {
            pageAliasView.setText(alias);
            pageAlias = alias;
        }
        cachedSections = null;
        setSectionAlias(null);
    }

    /**
     * Empty input stores null and shows "top page" or "choose section" depending on showTopOption.
     */
    public void setSectionAlias(String alias) {
        if (StringUtils.isEmpty(alias)) {
            sectionView.setText(showTopOption ? R.string.top_page : R.string.choose_section);
            sectionAlias = null;
        } else {
            sectionView.setText(alias);
            sectionAlias = alias;
        }
    }
}
