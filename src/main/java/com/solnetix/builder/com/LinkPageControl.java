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

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.pages.PagesActivity;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Picks a linked page and, optionally, a section on it. setFragment must be called first; with no
 * fragment, every click does nothing.
 */
public class LinkPageControl {
    private final TextView pageAliasView;
    private final TextView sectionView;
    private final ProgressBar progressBar;
    private final boolean showTopOption;

    private String pageAlias;
    private String sectionAlias;

    /**
     * Weak references, so this control does not keep the fragment or the subscription container
     * alive.
     */
    private WeakReference<d.a.o.a_2> disposables;
    private WeakReference<androidx.fragment.app.Fragment> fragmentRef;

    /**
     * Sections of the current page. Cleared whenever the page changes, so they are loaded again.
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

        // When true, the first list entry is a "top of page" choice meaning no section.
        showTopOption = showOption;
        setPageAlias(null);
        setSectionAlias(null);
    }

    private void showSectionDialog(final ArrayList<String> sections) {
        if (getFragment() == null) return;

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(getFragment().O());
        builder.j(R.string.choose_section);
        final CharSequence[] items = sections.toArray(new CharSequence[sections.size()]);
        builder.f(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the top option, picking entry 0 stores null rather than the label text.
                if (which<=0 && showTopOption) {
                    setSectionAlias(null);
                } else {
                    setSectionAlias(items[which].toString());
                }
            }
        });
        builder.a().show();
    }
    private void onSectionClick() {
        if (getFragment() == null) return;

        if (StringUtils.isEmpty(pageAlias)) {
            Toast.makeText(getFragment().O(), R.string.choose_page, Toast.LENGTH_SHORT).show();
        } else {
            if (cachedSections != null) {
                showSectionDialog(cachedSections);
            } else {
                // The spinner is hidden only on success; on error it stays visible.
                progressBar.setVisibility(View.VISIBLE);
                loadSections(pageAlias);
            }
        }
    }
    private void loadSections(final String pageAlias) {
        if (getFragment() == null) return;

        // Uses the application context so the background query holds no fragment context.
        final Context context = getFragment().O().getApplicationContext();
        addDisposable(d.a.i.b(new d.a.l<ArrayList<String>>() {
            @Override
            public void a(d.a.j<ArrayList<String>> emitter) {
                Cursor cursor = null;
                String appId = AppSession.getInstance(context).getAppId();
                final ArrayList<String> list = new ArrayList<>();
                String key = PageHelper.pageKey(appId, pageAlias);

                try {
                    cursor = PageTable.queryByRef(context, key);
                    // An unknown page key leaves the list empty, and the dialog then shows only
                    // the top entry, if any.
                    if (cursor.getCount()>0) {
                        cursor.moveToFirst();
                        String pageId = cursor.getString(cursor.getColumnIndex("page_id"));
                        // Closed before the cursor variable is reused; the finally block closes
                        // only the second cursor.
                        cursor.close();

                        cursor = PageTable.queryByParentAndType(context, pageId, "ITEM_SECTION");
                        while (cursor.moveToNext()) {
                            int sync = cursor.getInt(cursor.getColumnIndex("sync_state"));
                            // skip sections pending or done with deletion
                            if (sync==4 || sync==5) continue;

                            int vis = cursor.getInt(cursor.getColumnIndex("visibility"));
                            // Sections whose visibility flags are default are left out.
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
                emitter.a(list);
            }
        }).f(d.a.s.a_2.b()).c(d.a.n.b.a_2.a()).d(new d.a.p.c_2<ArrayList<String>>() {
            @Override
            public void a(final ArrayList<String> result) {
                if (showTopOption) {
                    // The result callback assumes the fragment is still attached; getFragment() is
                    // not checked here.
                    result.add(0, getFragment().c0().getString(R.string.top_page));
                }
                progressBar.setVisibility(View.GONE);
                cachedSections = result;
                showSectionDialog(result);
            }
        }, new d.a.p.c_2<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                com.crashlytics.android.a_2.D(throwable);
            }
        }));
    }

    public void addDisposable(d.a.o.b_2 disposable) {
        // If setDisposables was never called, or its container is gone, the subscription is not
        // tracked.
        if (disposables!=null && disposables.get()!=null && disposable!=null) {
            disposables.get().c(disposable);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 20 matches openPagePicker. -1 is Activity.RESULT_OK.
        if (requestCode==20 && resultCode==-1) {
            setPageAlias(data.getStringExtra("EXTRA_PAGE_ALIAS"));
        }
    }

    public void openPagePicker() {
        if (getFragment() == null) return;

        Intent intent = new Intent(getFragment().O(), PagesActivity.class);
        // The current alias is passed so the picker can preselect it.
        intent.putExtra("EXTRA_TYPE", 1);
        if (pageAlias!=null) {
            intent.putExtra("EXTRA_PAGE_ALIAS", pageAlias);
        }
        getFragment().O1(intent, 20);
    }

    public void setDisposables(d.a.o.a_2 disposables) {
        this.disposables = new WeakReference<>(disposables);
    }

    public void setFragment(androidx.fragment.app.Fragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public void setPageAlias(String alias) {
        // Setting the same alias again returns early, which keeps the chosen section and cached
        // list.
        if (pageAlias!=null && pageAlias.equals(alias)) return;

        // An empty alias is stored as null. Any change of page resets the section choice.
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

    public void setSectionAlias(String alias) {
        // Empty is stored as null; the label then reads "top page" or "choose section".
        if (StringUtils.isEmpty(alias)) {
            sectionView.setText(showTopOption ? R.string.top_page : R.string.choose_section);
            sectionAlias = null;
        } else {
            sectionView.setText(alias);
            sectionAlias = alias;
        }
    }
}
