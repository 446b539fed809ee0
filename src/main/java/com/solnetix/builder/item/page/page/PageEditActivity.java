/*
 * Shows a stored page's title and icon and sends edits to three child screens: name, search
 * settings and style. onCreate calls reloadPage, which loads the entry on an io thread, and
 * bindPage fills the views or closes the screen when nothing is found. Each child is started for a
 * result with request codes 23, 1 and 22. onActivityResult saves the returned JSON, then
 * onUpdateFinished or onStyleSaved sets RESULT_OK and reloads so the views show the stored entry.
 * All RxJava work is kept in disposables and cleared in onDestroy.
 */
package com.solnetix.builder.item.page.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class PageEditActivity extends AppCompatActivity {
    /**
     * Result key that carries an alias back to the caller; it is added only after a rename has
     * returned one while this screen was open.
     */
    public final static String EXTRA_PAGE_ALIAS = "EXTRA_PAGE_ALIAS";

    /**
     * Holds every async load and save started here, so onDestroy can dispose them before their
     * callbacks reach views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private ProgressBar progressBar;
    /**
     * Last entry given to bindPage; it is null until the first load succeeds, which is why every
     * tap handler in onCreate returns early while it is null.
     */
    private PageEntry pageItem;
    private ViewGroup contentView;
    /**
     * Set from the entry's subtype in bindPage and read only by getPageType to label analytics
     * events.
     */
    private boolean isTemplate;
    private Toolbar toolbar;
    private String pageId;
    /**
     * Stays null until a rename returns an alias; once set it is added to every later result,
     * including results from style and data saves.
     */
    private String pageAlias = null;


    /**
     * Saves a renamed page. With an alias, the storage reference is rebuilt from the current app
     * id and that alias, and the alias is remembered for the result; without one the entry's
     * existing ref is reused. Empty JSON is ignored before the spinner is shown. Success sends a
     * 'name' analytics event and reloads; a failure is logged to Crashlytics.
     */
    private void updatePageName(final String pageJson, final int visibility, String pageAlias) {
        if (StringUtils.isEmpty(pageJson)) return;
        progressBar.setVisibility(View.VISIBLE);
        String ref;
        if (pageAlias != null) {
            ref = PageHelper.pageKey(AppSession.getInstance(this).getAppId(), pageAlias);
            this.pageAlias = pageAlias;
        } else {
            ref = pageItem.ref;
        }
        // The save runs on the io scheduler and its callbacks on the main thread, because
        // onUpdateFinished changes views.
        disposables.add(FontTaskFactory.updatePageAsync(this, pageId,
                pageJson, visibility, ref, pageItem.state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                AnalyticsEvents.updatePage(PageEditActivity.this, getPageType(), "name");
                                onUpdateFinished();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Crashlytics.logException(throwable);
                            }
                        }));
    }

    private String getPageType() {
        return isTemplate ? "template" : "page";
    }

    /**
     * Runs after the style screen returns RESULT_OK. That screen has already stored each change
     * itself, so only analytics, the result and a reload happen here.
     */
    private void onStyleSaved() {
        AnalyticsEvents.updatePage(PageEditActivity.this, getPageType(), "style");
        setResultWithAlias();
        reloadPage();
    }

    /**
     * Always sets RESULT_OK; the alias extra is optional for callers, since it is present only
     * when pageAlias is known.
     */
    private void setResultWithAlias() {
        Intent data = new Intent();
        if (pageAlias != null) {
            data.putExtra(EXTRA_PAGE_ALIAS, pageAlias);
        }
        setResult(RESULT_OK, data);
    }


    private void onUpdateFinished() {
        progressBar.setVisibility(View.GONE);
        setResultWithAlias();
        reloadPage();
    }

    /**
     * Queries the page by id on an io thread and takes the first match through
     * PageHelper.firstPage. A match goes to bindPage. With no match the Maybe completes empty and
     * the completion action calls bindPage(null), which shows a toast and finishes. Query errors
     * are logged to Crashlytics.
     */
    private void loadPageItem(final String pageId) {
        final Context context = getApplicationContext();
        disposables.add(Maybe.create(new MaybeOnSubscribe<PageEntry>() {
            @Override
            public void subscribe(MaybeEmitter<PageEntry> emitter) {
                PageEntry entry = PageHelper.firstPage(PageTable.queryById(context, pageId));
                if (entry != null) {
                    emitter.onSuccess(entry);
                } else {
                    emitter.onComplete();
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PageEntry>() {
                    @Override
                    public void accept(PageEntry pageItem) {
                        bindPage(pageItem);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        bindPage(null);
                    }
                }));
    }

    /**
     * Shows the spinner before loading; bindPage hides it for both a found and a missing page.
     */
    private void reloadPage() {
        progressBar.setVisibility(View.VISIBLE);
        loadPageItem(pageId);
    }

    /**
     * Copies the entry's data JSON into the toolbar title, name text and icon, then reveals the
     * content that onCreate hid. A null entry means the page no longer exists: a toast is shown
     * and the screen finishes.
     */
    private void bindPage(PageEntry pageItem) {
        this.pageItem = pageItem;
        if (pageItem != null) {
            String subtype = pageItem.getDataJson().optString("subtype", null);
            // optString with a null fallback returns null when subtype is missing, so only the
            // exact value "template" marks a template. For example, subtype "page" or no subtype
            // gives isTemplate false.
            isTemplate = subtype != null && subtype.equals("template");
            if (isTemplate) {
                toolbar.setTitle(R.string.edit_template);
            } else {
                toolbar.setTitle(R.string.edit_page);
            }
            TextView txtName = findViewById(R.id.txtName);
            txtName.setText(pageItem.getDataJson().optString("title"));

            String icon = pageItem.getDataJson().optString("icon", "");
            String iconFolder = pageItem.getDataJson().optString("iconFolder", "");
            String iconData = pageItem.getDataJson().optString("iconData", null);
            boolean isIconAvatar = pageItem.getDataJson().optBoolean("isIconAvatar", false);

            ImageView imgIcon = findViewById(R.id.imgIcon);
            ViewGroup containerIcon = findViewById(R.id.container_icon);
            // The icon container is shown only for a non-empty icon name. ImageLoader may return
            // no disposable, so one is tracked only when it is returned.
            if (icon != null && !icon.isEmpty()) {
                containerIcon.setVisibility(View.VISIBLE);
                Disposable disposable = ImageLoader.loadImage(this, iconFolder, icon,  iconData, imgIcon);
                if (disposable != null) {
                    disposables.add(disposable);
                }
            }
            else {
                containerIcon.setVisibility(View.GONE);
            }

            // The same views are bound again on every reload, so the avatar background and
            // clipping are reset when the flag is off rather than left from an earlier bind.
            if (isIconAvatar) {
                imgIcon.setBackgroundResource(R.drawable.avatar);
                imgIcon.setClipToOutline(true);
            }
            else {
                imgIcon.setBackground(null);
                imgIcon.setClipToOutline(false);
            }

            contentView.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, R.string.page_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Saves JSON returned by the search screen with updatePageDataAsync, which takes only the id
     * and the JSON, not the visibility, ref or state. Empty JSON is skipped; success sends a
     * 'data' analytics event and reloads.
     */
    private void updatePageData(final String pageJson) {
        if (StringUtils.isEmpty(pageJson)) return;
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(FontTaskFactory.updatePageDataAsync(this, pageId, pageJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                AnalyticsEvents.updatePage(PageEditActivity.this, getPageType(), "data");
                                onUpdateFinished();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Crashlytics.logException(throwable);
                            }
                        }));
    }

    /**
     * Request code 1 is the search screen, 22 the style screen and 23 the name screen, matching
     * the codes used by onCreate's tap handlers. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String newJson = data.getStringExtra(PageEditSearchActivity.EXTRA_ITEM_DATA);
                    updatePageData(newJson);
                }
                break;
            case 22:
                if (resultCode == RESULT_OK) {
                    onStyleSaved();
                }
                break;
            case 23:
                // A page deleted in the name editor is gone: the deletion is handed on to the page.
                if (resultCode == RESULT_OK && "ACTION_DELETE".equals(data.getAction())) {
                    setResult(RESULT_OK, data);
                    finish();
                } else if (resultCode == RESULT_OK) {
                    String pageJson = data.getStringExtra(PageEditNameActivity.EXTRA_ITEM_DATA);
                    // When the name screen sends no visibility, the entry's current visibility is
                    // kept.
                    int visibility = data.getIntExtra(PageEditNameActivity.EXTRA_ITEM_VISIBILITY, pageItem.visibility);
                    // The alias is read with PageEditSearchActivity's key, which has the same
                    // string value as this class's EXTRA_PAGE_ALIAS.
                    String pageAlias = data.getStringExtra(PageEditSearchActivity.EXTRA_PAGE_ALIAS);
                    updatePageName(pageJson, visibility, pageAlias);
                }
                break;
        }
    }

    /**
     * Reads the page id from the "EXTRA_PAGE_ID" extra, hides the content until the first load,
     * wires the toolbar and the three tap targets, then starts the load. Each tap target sends the
     * bound entry as "EXTRA_PAGE_ITEM".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_edit);

        Intent intent = getIntent();
        pageId = intent.getStringExtra("EXTRA_PAGE_ID");

        toolbar = findViewById(R.id.toolbar_page);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentView = findViewById(R.id.divContent);
        contentView.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // bind events
        ViewGroup divName = findViewById(R.id.divName);
        divName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageItem == null) return;
                Intent intent = new Intent(PageEditActivity.this, PageEditNameActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", pageItem);
                startActivityForResult(intent, 23);
            }
        });

        ViewGroup divSearch = findViewById(R.id.divSearch);
        divSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageItem == null) return;
                Intent intent = new Intent(PageEditActivity.this, PageEditSearchActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", pageItem);
                startActivityForResult(intent, 1);
            }
        });

        ViewGroup divStyle = findViewById(R.id.divStyle);
        divStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageItem == null) return;
                // The app-wide styleMerge from the app config is sent as a string; the style
                // screen parses it and uses an empty object when parsing gives null.
                String styleMerge = AppSession.getInstance(PageEditActivity.this)
                        .getAppConfig()
                        .optString("styleMerge");
                Intent intent = new Intent(PageEditActivity.this, PageEditStyleActivity.class);
                intent.putExtra("EXTRA_PAGE_ITEM", pageItem);
                intent.putExtra("EXTRA_MERGED_STYLE", styleMerge);
                startActivityForResult(intent, 22);
            }
        });

        reloadPage();
    }

    /**
     * Clearing disposes pending loads and saves, so their callbacks do not run on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }
}
