/*
 * Edits the style settings of one app item and uploads each change as soon as it is made. onCreate
 * reads the app id and the item JSON from the launching Intent and keeps the item's "styleMerge"
 * object as shared mutable state. It builds the page group at once; the other five groups are
 * built the first time their header is tapped. Every widget listener writes its value into
 * styleMerge through a static save method and then calls saveStyle, which puts styleMerge back
 * into the item JSON and sends the whole item off on an IO thread. The PageFont widget from the
 * page group is passed to the text, link, button and form groups, which start from its current
 * font and register with it through observe.
 */
package com.solnetix.builder.item.app.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.font.widget.BorderDefaults;
import com.solnetix.builder.font.widget.ButtonFontDefaults;
import com.solnetix.builder.font.widget.ColorFactory;
import com.solnetix.builder.font.widget.ColorResolver;
import com.solnetix.builder.font.widget.ColorStyles;
import com.solnetix.builder.font.widget.CornerDefaults;
import com.solnetix.builder.font.widget.ErrorStyle;
import com.solnetix.builder.font.widget.FontStyleResolver;
import com.solnetix.builder.font.widget.FontWidgetBinder;
import com.solnetix.builder.font.widget.Heading1Style;
import com.solnetix.builder.font.widget.Heading2Style;
import com.solnetix.builder.font.widget.Heading3Style;
import com.solnetix.builder.font.widget.Heading4Style;
import com.solnetix.builder.font.widget.LabelStyle;
import com.solnetix.builder.font.widget.PageContext;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.font.widget.PageWidth;
import com.solnetix.builder.font.widget.StyleResolver;
import com.crashlytics.android.Crashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class AppEditStyleActivity extends AppCompatActivity implements WidgetBase.WidgetHost {

    private String appId;
    /**
     * The full item JSON; saveStyle serializes and uploads all of it, not just the style part.
     */
    private JSONObject itemData;
    /**
     * The PageContext is built with this same instance and every listener mutates it in place, so
     * reassigning the field after onCreate would split the object the widgets were given from the
     * one that gets saved.
     */
    private JSONObject styleMerge;
    private ProgressBar progressBar;
    /**
     * Holds each pending upload so onDestroy can dispose of them before their callbacks touch the
     * progress bar of a finished activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Each flag records whether its group's widgets have already been added. Later taps on the
     * header then only toggle visibility and add no duplicate widgets. The flags are never reset.
     */
    private boolean textLoaded, linkLoaded, buttonLoaded;
    private boolean formLoaded, navLoaded;

    // ── WidgetBase.WidgetHost ────────────────────────────────────────────────

    @Override
    public AppCompatActivity getHostActivity() { return this; }

    /**
     * WidgetHost callback that turns a color name into an int color by asking the app-wide
     * session.
     */
    @Override
    public int resolveName(String name) {
        return AppSession.getInstance(this).getColor(name);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.solnetix.wb.R.layout.activity_app_edit_style);

        Intent intent = getIntent();
        appId    = intent.getStringExtra("EXTRA_APP_ID");
        // The item arrives as a JSON string extra and is parsed once; saveStyle later uploads this
        // same object.
        itemData = StringUtils.parseJson(intent.getStringExtra("EXTRA_ITEM_DATA"));
        // An item without a styleMerge object starts from an empty one, so the listeners always
        // have a target. It becomes part of itemData only on the first saveStyle.
        styleMerge = itemData.optJSONObject("styleMerge");
        if (styleMerge == null) styleMerge = new JSONObject();

        Toolbar toolbarPage = (Toolbar) findViewById(com.solnetix.wb.R.id.toolbar_page);
        toolbarPage.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        progressBar = (ProgressBar) findViewById(com.solnetix.wb.R.id.progressBar);
        // The spinner stays hidden until the first save starts an upload.
        progressBar.setVisibility(View.GONE);

        final ViewGroup pageContent   = (ViewGroup) findViewById(com.solnetix.wb.R.id.divPage);
        final ViewGroup textContent   = (ViewGroup) findViewById(com.solnetix.wb.R.id.divText);
        final ViewGroup linkContent   = (ViewGroup) findViewById(com.solnetix.wb.R.id.divLink);
        final ViewGroup buttonContent = (ViewGroup) findViewById(com.solnetix.wb.R.id.divButton);
        final ViewGroup formContent   = (ViewGroup) findViewById(com.solnetix.wb.R.id.divForm);
        final ViewGroup navContent    = (ViewGroup) findViewById(com.solnetix.wb.R.id.divNav);

        // One context is shared by every group, built from styleMerge, an empty JSONObject and
        // this activity as host.
        final PageContext ctx = new PageContext(styleMerge, new JSONObject(), this);
        // The page group is built eagerly rather than lazily because its PageFont gives the text,
        // link, button and form groups their starting font and the object they observe.
        final PageFont pageFontSetting = addPageSettings(pageContent, ctx);

        // The page group already exists, so its header only toggles it.
        findViewById(com.solnetix.wb.R.id.btnPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { toggleGroup(pageContent, v); }
        });

        findViewById(com.solnetix.wb.R.id.btnText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap builds the group's widgets; the toggle after it then shows the new
                // content.
                if (!textLoaded) {
                    addTextSettings(textContent, ctx, pageFontSetting);
                    textLoaded = true;
                }
                toggleGroup(textContent, v);
            }
        });

        findViewById(com.solnetix.wb.R.id.btnLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!linkLoaded) {
                    addLinkSettings(linkContent, ctx, pageFontSetting);
                    linkLoaded = true;
                }
                toggleGroup(linkContent, v);
            }
        });

        findViewById(com.solnetix.wb.R.id.btnButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonLoaded) {
                    addButtonSettings(buttonContent, ctx, pageFontSetting);
                    buttonLoaded = true;
                }
                toggleGroup(buttonContent, v);
            }
        });

        findViewById(com.solnetix.wb.R.id.btnForm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!formLoaded) {
                    addFormSettings(formContent, ctx, pageFontSetting);
                    formLoaded = true;
                }
                toggleGroup(formContent, v);
            }
        });

        findViewById(com.solnetix.wb.R.id.btnNav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!navLoaded) {
                    // The nav group is the only lazy group built without the page font.
                    addNavSettings(navContent, ctx);
                    navLoaded = true;
                }
                toggleGroup(navContent, v);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes pending uploads, so their success or error callbacks no longer run after
        // the activity is destroyed.
        disposables.clear();
    }

    // ── Group builders ────────────────────────────────────────────────────────

    private PageFont addPageSettings(ViewGroup par, PageContext ctx) {
        // The title is set before show and the listener after it. A color change is written into
        // styleMerge through StyleResolver.saveStyle and then the whole item is saved.
        StyleResolver styleResolver = StyleResolver.create(ctx);
        styleResolver.setTitle(com.solnetix.wb.R.string.system_default);
        styleResolver.show(par);
        styleResolver.setListener(new ColorWidget.ColorChangeListener() {
            @Override
            public void onColorChanged(String color) {
                StyleResolver.saveStyle(styleMerge, color);
                saveStyle();
            }
        });

        PageFont pageFont = PageFont.create(ctx);
        pageFont.show(par);
        pageFont.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                PageFont.saveFont(styleMerge, newFont);
                saveStyle();
            }
        });

        // The width arrives as a string and is stored as given through PageWidth.saveMaxWidth.
        PageWidth pageWidth = PageWidth.create(ctx);
        pageWidth.show(par);
        pageWidth.setListener(new PageWidth.WidthListener() {
            @Override
            public void onChanged(String newWidth) {
                PageWidth.saveMaxWidth(styleMerge, newWidth);
                saveStyle();
            }
        });

        // Returned so onCreate can hand the same PageFont to the lazily built groups.
        return pageFont;
    }

    private void addTextSettings(ViewGroup par, PageContext ctx, PageFont pageFontSetting) {
        FontWidgetBinder textFontSetting = FontWidgetBinder.create(ctx);
        // Starts from the font currently chosen on the page widget; the observe call below
        // registers it with that widget.
        textFontSetting.inflateInto(par, pageFontSetting.getFont());
        textFontSetting.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                FontWidgetBinder.putFontJson(styleMerge, newFont);
                saveStyle();
            }
        });
        textFontSetting.observe(pageFontSetting);

        // The four heading widgets follow the same pattern. Each is shown with the current page
        // font, saves through its own static saveStyle and then observes the page font.
        Heading1Style heading1Style = Heading1Style.create(ctx);
        heading1Style.show(par, pageFontSetting.getFont());
        heading1Style.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                Heading1Style.saveStyle(styleMerge, newFont);
                saveStyle();
            }
        });
        heading1Style.observe(pageFontSetting);

        Heading2Style heading2Style = Heading2Style.create(ctx);
        heading2Style.show(par, pageFontSetting.getFont());
        heading2Style.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                Heading2Style.saveStyle(styleMerge, newFont);
                saveStyle();
            }
        });
        heading2Style.observe(pageFontSetting);

        Heading3Style heading3Style = Heading3Style.create(ctx);
        heading3Style.show(par, pageFontSetting.getFont());
        heading3Style.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                Heading3Style.saveStyle(styleMerge, newFont);
                saveStyle();
            }
        });
        heading3Style.observe(pageFontSetting);

        Heading4Style heading4Style = Heading4Style.create(ctx);
        heading4Style.show(par, pageFontSetting.getFont());
        heading4Style.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                Heading4Style.saveStyle(styleMerge, newFont);
                saveStyle();
            }
        });
        heading4Style.observe(pageFontSetting);
    }

    private void addLinkSettings(ViewGroup par, PageContext ctx, PageFont pageFontSetting) {
        // A single widget makes up the link group. It starts from the page font and saves through
        // ColorResolver.saveFont.
        ColorResolver colorResolver = ColorResolver.create(ctx);
        colorResolver.show(par, pageFontSetting.getFont());
        colorResolver.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                ColorResolver.saveFont(styleMerge, newFont);
                saveStyle();
            }
        });
        colorResolver.observe(pageFontSetting);
    }

    private void addButtonSettings(ViewGroup par, PageContext ctx, PageFont pageFontSetting) {
        // The button group combines a color widget, a font widget tied to the page font, and
        // border and corner widgets that take no font.
        ColorStyles colorResolver = ColorStyles.create(ctx);
        colorResolver.setTitle(com.solnetix.wb.R.string.system_default);
        colorResolver.show(par);
        colorResolver.setListener(new ColorWidget.ColorChangeListener() {
            @Override
            public void onColorChanged(String color) {
                ColorStyles.saveColor(styleMerge, color);
                saveStyle();
            }
        });

        ButtonFontDefaults fontResolver = ButtonFontDefaults.create(ctx);
        fontResolver.show(par, pageFontSetting.getFont());
        fontResolver.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                ButtonFontDefaults.saveFont(styleMerge, newFont);
                saveStyle();
            }
        });
        fontResolver.observe(pageFontSetting);

        // The listener's string parameter is passed to saveBorder exactly as received.
        BorderDefaults borderResolver = BorderDefaults.create(ctx);
        borderResolver.show(par);
        borderResolver.setListener(new BorderDefaults.BorderListener() {
            @Override
            public void onChanged(String color) {
                BorderDefaults.saveBorder(styleMerge, color);
                saveStyle();
            }
        });

        CornerDefaults cornerResolver = CornerDefaults.create(ctx);
        cornerResolver.show(par);
        cornerResolver.setListener(new CornerDefaults.CornerListener() {
            @Override
            public void onChanged(String border) {
                CornerDefaults.saveCorner(styleMerge, border);
                saveStyle();
            }
        });
    }

    private void addFormSettings(ViewGroup par, PageContext ctx, PageFont pageFontSetting) {
        // Label, color and error widgets each start from the current page font, save through their
        // own static method and observe the page font.
        LabelStyle labelStyle = LabelStyle.create(ctx);
        labelStyle.show(par, pageFontSetting.getFont());
        labelStyle.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                LabelStyle.saveFont(styleMerge, newFont);
                saveStyle();
            }
        });
        labelStyle.observe(pageFontSetting);

        ColorFactory colorResolver = ColorFactory.create(ctx);
        colorResolver.show(par, pageFontSetting.getFont());
        colorResolver.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                ColorFactory.saveFont(styleMerge, newFont);
                saveStyle();
            }
        });
        colorResolver.observe(pageFontSetting);

        ErrorStyle errorStyle = ErrorStyle.create(ctx);
        errorStyle.show(par, pageFontSetting.getFont());
        errorStyle.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                ErrorStyle.saveFont(styleMerge, newFont);
                saveStyle();
            }
        });
        errorStyle.observe(pageFontSetting);
    }

    private void addNavSettings(ViewGroup par, PageContext ctx) {
        // The nav widget is shown without a starting font and saves through
        // FontStyleResolver.saveFont.
        FontStyleResolver navResolver = FontStyleResolver.create(ctx);
        navResolver.show(par);
        navResolver.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle newFont) {
                FontStyleResolver.saveFont(styleMerge, newFont);
                saveStyle();
            }
        });
    }

    // ── Toggle group ──────────────────────────────────────────────────────────

    private void toggleGroup(ViewGroup content, View button) {
        // Any state other than VISIBLE counts as hidden, so a group that starts GONE or INVISIBLE
        // opens on the first tap. Opening puts expand_more as the header's end drawable and
        // closing puts expand_less. The header view must be a TextView for the cast.
        if (content.getVisibility() != View.VISIBLE) {
            content.setVisibility(View.VISIBLE);
            ((TextView) button).setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, com.solnetix.wb.R.drawable.ic_expand_more_black_18dp, 0);
        } else {
            content.setVisibility(View.GONE);
            ((TextView) button).setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, com.solnetix.wb.R.drawable.ic_expand_less_black_18dp, 0);
        }
    }

    // ── Save ──────────────────────────────────────────────────────────────────

    private void saveStyle() {
        // The spinner shows from the start of every save until its upload reports back.
        progressBar.setVisibility(View.VISIBLE);
        // The result is set before the upload, so the caller gets RESULT_OK after any edit whether
        // or not the upload succeeds.
        setResult(RESULT_OK);
        // This insert is what adds a freshly created styleMerge to itemData on the first save;
        // later saves put back the same instance.
        AppJsonHelper.putStyleMerge(itemData, styleMerge);

        // itemData is serialized here on the calling thread, and only the upload runs on the IO
        // scheduler. Every single change starts its own full upload of the item.
        disposables.add(FontTaskFactory.updateAppData(this, appId, itemData.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) {
                        // The Boolean result is not inspected; a true or a false outcome both just
                        // hide the spinner.
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On error the failure is logged and the progress bar is hidden.
                        progressBar.setVisibility(View.GONE);
                        Crashlytics.logException(throwable);
                    }
                }));
    }
}
