/*
 * Edits a page's style overrides, kept in the styleMerge JSON object, and stores the whole page
 * after each change. onCreate takes the entry from the intent and builds one PageContext from the
 * page's overrides and the app-wide merged style. It binds the page group at once; the text, link
 * and button groups are bound when first expanded. Every widget listener writes into styleMerge
 * and calls saveStyle, which puts styleMerge back into the page JSON and starts a save. The saving
 * and savePending flags let only one save run at a time; changes made during a save cause one more
 * save afterwards.
 */
package com.solnetix.builder.item.page.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.BorderDefaults;
import com.solnetix.builder.font.widget.ButtonFontDefaults;
import com.solnetix.builder.font.widget.ColorResolver;
import com.solnetix.builder.font.widget.ColorStyles;
import com.solnetix.builder.font.widget.CornerDefaults;
import com.solnetix.builder.font.widget.FontWidgetBinder;
import com.solnetix.builder.font.widget.Heading1Style;
import com.solnetix.builder.font.widget.Heading2Style;
import com.solnetix.builder.font.widget.Heading3Style;
import com.solnetix.builder.font.widget.Heading4Style;
import com.solnetix.builder.font.widget.PageContext;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.font.widget.PageWidth;
import com.solnetix.builder.font.widget.StyleResolver;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class PageEditStyleActivity extends AppCompatActivity implements WidgetBase.WidgetHost {

    private CompositeDisposable disposables = new CompositeDisposable();
    private ProgressBar progressBar;
    private PageEntry pageItem;
    /**
     * Each group is bound at most once, on its first expand; later taps only toggle its
     * visibility.
     */
    private boolean textInitialized;
    private boolean linkInitialized;
    private boolean buttonInitialized;
    /**
     * True while a store is in progress. Any number of changes made meanwhile only set
     * savePending, so they collapse into a single follow-up save.
     */
    private boolean saving;
    private boolean savePending;
    /**
     * The page's own overrides; every listener changes this object in place before calling
     * saveStyle, which writes it into the page JSON.
     */
    private JSONObject styleMerge;

    /**
     * Adds the default color, page font and max width widgets to the page group. The PageFont
     * widget is returned because the text, link and button widgets are shown with its current font
     * and are passed it through observe.
     */
    private PageFont bindPageStyle(ViewGroup divStyleGroup, PageContext pageContext) {
        StyleResolver widget = StyleResolver.create(pageContext);
        widget.setTitle(R.string.website_default);
        widget.show(divStyleGroup);
        widget.setListener(new ColorWidget.ColorChangeListener() {
            @Override
            public void onColorChanged(String value) {
                StyleResolver.saveStyle(styleMerge, value);
                saveStyle();
            }
        });

        PageFont pageFont = PageFont.create(pageContext);
        pageFont.show(divStyleGroup);
        pageFont.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle value) {
                PageFont.saveFont(styleMerge, value);
                saveStyle();
            }
        });

        PageWidth pageWidth = PageWidth.create(pageContext);
        pageWidth.show(divStyleGroup);
        pageWidth.setListener(new PageWidth.WidthListener() {
            @Override
            public void onChanged(String value) {
                PageWidth.saveMaxWidth(styleMerge, value);
                saveStyle();
            }
        });

        return pageFont;
    }

    /**
     * Adds the body font widget and four heading widgets. Each is shown with the page font as its
     * starting value and saves through its own class's static saver.
     */
    private void bindTextStyle(ViewGroup divStyleGroup, PageContext pageContext, PageFont pageFont) {
        FontWidgetBinder fontBinder = FontWidgetBinder.create(pageContext);
        fontBinder.inflateInto(divStyleGroup, pageFont.getFont());
        fontBinder.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle value) {
                FontWidgetBinder.putFontJson(styleMerge, value);
                saveStyle();
            }
        });
        fontBinder.observe(pageFont);

        Heading1Style heading1 = Heading1Style.create(pageContext);
        heading1.show(divStyleGroup, pageFont.getFont());
        heading1.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle value) {
                Heading1Style.saveStyle(styleMerge, value);
                saveStyle();
            }
        });
        heading1.observe(pageFont);

        Heading2Style heading2 = Heading2Style.create(pageContext);
        heading2.show(divStyleGroup, pageFont.getFont());
        heading2.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle value) {
                Heading2Style.saveStyle(styleMerge, value);
                saveStyle();
            }
        });
        heading2.observe(pageFont);

        Heading3Style heading3 = Heading3Style.create(pageContext);
        heading3.show(divStyleGroup, pageFont.getFont());
        heading3.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle value) {
                Heading3Style.saveStyle(styleMerge, value);
                saveStyle();
            }
        });
        heading3.observe(pageFont);

        Heading4Style heading4 = Heading4Style.create(pageContext);
        heading4.show(divStyleGroup, pageFont.getFont());
        heading4.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle value) {
                Heading4Style.saveStyle(styleMerge, value);
                saveStyle();
            }
        });
        heading4.observe(pageFont);
    }

    /**
     * Adds the link style widget, shown with the page font and linked to it through observe.
     */
    private void bindLinkStyle(ViewGroup divStyleGroup, PageContext pageContext, PageFont pageFont) {
        ColorResolver linkStyle = ColorResolver.create(pageContext);
        linkStyle.show(divStyleGroup, pageFont.getFont());
        linkStyle.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle value) {
                ColorResolver.saveFont(styleMerge, value);
                saveStyle();
            }
        });
        linkStyle.observe(pageFont);
    }

    /**
     * Adds the button color, font, border and corner widgets. Only the font widget gets the page
     * font and observes it; the other three are shown without one.
     */
    private void bindButtonStyle(ViewGroup divStyleGroup, PageContext pageContext, PageFont pageFont) {
        ColorStyles defaultColorStyle = ColorStyles.create(pageContext);
        defaultColorStyle.setTitle(R.string.website_default);
        defaultColorStyle.show(divStyleGroup);
        defaultColorStyle.setListener(new ColorWidget.ColorChangeListener() {
            @Override
            public void onColorChanged(String value) {
                ColorStyles.saveColor(styleMerge, value);
                saveStyle();
            }
        });

        ButtonFontDefaults buttonStyle = ButtonFontDefaults.create(pageContext);
        buttonStyle.show(divStyleGroup, pageFont.getFont());
        buttonStyle.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle value) {
                ButtonFontDefaults.saveFont(styleMerge, value);
                saveStyle();
            }
        });
        buttonStyle.observe(pageFont);


        BorderDefaults buttonBorder = BorderDefaults.create(pageContext);
        buttonBorder.show(divStyleGroup);
        buttonBorder.setListener(new BorderDefaults.BorderListener() {
            @Override
            public void onChanged(String value) {
                BorderDefaults.saveBorder(styleMerge, value);
                saveStyle();
            }
        });

        CornerDefaults buttonCorner = CornerDefaults.create(pageContext);
        buttonCorner.show(divStyleGroup);
        buttonCorner.setListener(new CornerDefaults.CornerListener() {
            @Override
            public void onChanged(String value) {
                CornerDefaults.saveCorner(styleMerge, value);
                saveStyle();
            }
        });
    }

    /**
     * Switches a group between VISIBLE and GONE and swaps the button's end icon. Any state other
     * than VISIBLE, INVISIBLE included, counts as collapsed. The cast needs the button to be a
     * TextView.
     */
    private void toggleGroup(ViewGroup viewGroup, View btn) {
        if (viewGroup.getVisibility() != View.VISIBLE) {
            viewGroup.setVisibility(View.VISIBLE);
            TextView btnView = (TextView) btn;
            btnView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_black_18dp, 0);
        } else {
            viewGroup.setVisibility(View.GONE);
            TextView btnView = (TextView) btn;
            btnView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_black_18dp, 0);
        }
    }

    private void saveStyle() {
        progressBar.setVisibility(View.VISIBLE);
        // The result is set before the save finishes, so PageEditActivity reloads even if the user
        // leaves while a save is in progress.
        setResult(RESULT_OK);

        // PUT back to Json Page
        PageItemJson.putStyleMerge(pageItem.getDataJson(), styleMerge);

        // Saves the whole page JSON with its existing id, visibility, reference and state, so only
        // styleMerge changes. Saves from quick edits run one at a time, the latest one last.
        if (saving) {
            // Example: three quick color changes. The first starts a save. The second and third
            // only set savePending. When the first save finishes, one more save runs with JSON
            // that holds all three changes.
            savePending = true;
            return;
        }
        saving = true;
        // The page JSON is turned into a string here on the main thread, so edits made afterwards
        // do not change the data of a save that has already started.
        disposables.add(FontTaskFactory.updatePageAsync(this, pageItem.pageId, pageItem.getDataJson().toString(), pageItem.visibility, pageItem.ref, pageItem.state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                onSaveFinished();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // A failed save also calls onSaveFinished, so the saving flag is
                                // cleared and a pending save can still start.
                                Crashlytics.logException(throwable);
                                Toast.makeText(PageEditStyleActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                                onSaveFinished();
                            }
                        }));
    }

    /**
     * Clears saving first so that the follow-up saveStyle is not deferred again; the spinner is
     * hidden only when no further save was queued.
     */
    private void onSaveFinished() {
        saving = false;
        if (savePending) {
            savePending = false;
            saveStyle();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a color name into a color value through the app session; the widgets reach it through
     * this activity, which is passed into the PageContext.
     */
    @Override
    public int resolveName(String value) {
        return AppSession.getInstance(this).getColor(value);
    }

    @Override
    public AppCompatActivity getHostActivity() {
        return this;
    }

    /**
     * The intent must carry the entry as "EXTRA_PAGE_ITEM". The merged style is optional and
     * becomes an empty object when parsing it gives null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_edit_style);

        Intent intent = getIntent();
        pageItem = (PageEntry) intent.getParcelableExtra("EXTRA_PAGE_ITEM");
        String jsonStr = intent.getStringExtra("EXTRA_MERGED_STYLE");
        JSONObject mergedJson = StringUtils.parseJson(jsonStr);
        if (mergedJson == null) {
            mergedJson = new JSONObject();
        }
        // Taken from the page's own data JSON, or an empty object when the page has none;
        // saveStyle writes it back under the same "styleMerge" key.
        this.styleMerge = pageItem.getDataJson().optJSONObject("styleMerge");
        if (this.styleMerge == null) {
            this.styleMerge = new JSONObject();
        }

        Toolbar toolbar = findViewById(R.id.toolbar_page);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // bind events
        ViewGroup divPageStyle = findViewById(R.id.divPage);
        ViewGroup divTextStyle = findViewById(R.id.divText);
        ViewGroup divLinkStyle = findViewById(R.id.divLink);
        ViewGroup divButtonStyle = findViewById(R.id.divButton);

        // One PageContext is shared by all four groups, so each widget receives the same override
        // object and merged style.
        PageContext pageContext = new PageContext(styleMerge, mergedJson, this);

        // 1. bind PageStyle
        PageFont pageFont = bindPageStyle(divPageStyle, pageContext);

        // 2. bind Text Style
        View btnText = findViewById(R.id.btnText);
        btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!textInitialized) {
                    bindTextStyle(divTextStyle, pageContext, pageFont);
                    textInitialized = true;
                }
                toggleGroup(divTextStyle, v);
            }
        });

        // 3. bind Link Style
        View btnLink = findViewById(R.id.btnLink);
        btnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!linkInitialized) {
                    bindLinkStyle(divLinkStyle, pageContext, pageFont);
                    linkInitialized = true;
                }
                toggleGroup(divLinkStyle, v);
            }
        });

        // 4. bind Button Style
        View btnButton = findViewById(R.id.btnButton);
        btnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonInitialized) {
                    bindButtonStyle(divButtonStyle, pageContext, pageFont);
                    buttonInitialized = true;
                }
                toggleGroup(divButtonStyle, v);
            }
        });
    }

    /**
     * Disposing a save that is still in progress drops its callbacks, so onSaveFinished does not
     * start a pending follow-up save after the screen has closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }
}
