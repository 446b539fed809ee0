/*
 * Edits a section's page-style overrides in four collapsible tabs for page, text, link and button.
 * Each control writes its entry into the styleMerge object taken from the EXTRA_ITEM_DATA JSON,
 * then sets the dirty flag. Toolbar navigation returns styleMerge as EXTRA_MERGED_STYLE with
 * RESULT_OK only when dirty is set. The page tab is bound in onCreate, and its PageFont is passed
 * to the other three tabs, whose font controls start from it and observe it. Those tabs are bound
 * on their first header click only, and one loaded flag per tab guards this.
 */
package com.solnetix.builder.item.page.section;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.common.FontStyle;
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
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Page style editor for a section. The controls write their entries as keys in
 * the section's {@code styleMerge} JSON, which is returned as the result when the
 * user navigates back after a change.
 */
public class SectionStyleActivity extends AppCompatActivity implements WidgetBase.WidgetHost {

    /**
     * Holds the section's own overrides. Every listener writes into this object, and its string
     * form is the activity's result. It is non-null after onCreate, because a missing or unparsed
     * input is replaced by a new empty object.
     */
    private JSONObject styleMerge;
    /**
     * Set by markChanged on any control change. It decides whether back navigation sends a result.
     */
    private boolean dirty;
    /**
     * There is one such flag per lazily built tab, so each tab's controls are bound once, however
     * often its header is clicked.
     */
    private boolean textLoaded;
    private boolean linkLoaded;
    private boolean buttonLoaded;

    @Override
    public AppCompatActivity getHostActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_style);

        Intent intent = this.getIntent();
        JSONObject pageJsonData = StringUtils.parseJson(intent.getStringExtra("EXTRA_ITEM_DATA"));
        // The page-wide merged style goes only into PageContext for the widgets to read. This
        // activity never writes to it or returns it.
        JSONObject pageStyleMerge = StringUtils.parseJson(intent.getStringExtra("EXTRA_MERGED_STYLE"));
        if (pageStyleMerge == null) {
            pageStyleMerge = new JSONObject();
        }
        // styleMerge is taken by reference from the parsed item data, so edits land in that nested
        // object. Only this object is sent back, not the whole item.
        if (pageJsonData != null) {
            styleMerge = pageJsonData.optJSONObject("styleMerge");
        }
        if (styleMerge == null) {
            styleMerge = new JSONObject();
        }

        Toolbar toolbar = this.findViewById(R.id.toolbar_page);
        // With no change, the activity finishes without calling setResult, so the caller gets
        // Android's default canceled result.
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (dirty) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("EXTRA_MERGED_STYLE", styleMerge.toString());
                    setResult(RESULT_OK, returnIntent);
                }
                finish();
            }
        });

        // Cleared before any control is bound, so only listener calls made after this point mark
        // the style as changed.
        dirty = false;

        final ViewGroup divPage = this.findViewById(R.id.divPage);
        final ViewGroup divText = this.findViewById(R.id.divText);
        final ViewGroup linkDiv = this.findViewById(R.id.divLink);
        final ViewGroup divButton = this.findViewById(R.id.divButton);

        // One shared context carries both the section's overrides and the page-wide merged style
        // to every widget factory below.
        final PageContext ctx = new PageContext(styleMerge, pageStyleMerge, this);

        // Page tab: font and max page width.
        final PageFont pageFont = bindTextControls(divPage, ctx);

        // The other tabs are built on their first opening.
        this.findViewById(R.id.btnText).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Binding happens before the toggle, so the first click both builds the tab and
                // opens it.
                if (!textLoaded) {
                    bindBackgroundControls(divText, ctx, pageFont);
                    textLoaded = true;
                }
                toggleSection(divText, v);
            }
        });

        this.findViewById(R.id.btnLink).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (!linkLoaded) {
                    bindLinkControls(linkDiv, ctx, pageFont);
                    linkLoaded = true;
                }
                toggleSection(linkDiv, v);
            }
        });

        this.findViewById(R.id.btnButton).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (!buttonLoaded) {
                    bindButtonControls(divButton, ctx, pageFont);
                    buttonLoaded = true;
                }
                toggleSection(divButton, v);
            }
        });
    }

    /**
     * Maps a color name to a color int through the app session. Widgets reach this method through
     * the WidgetHost interface.
     */
    @Override
    public int resolveName(String value) {
        return AppSession.getInstance(this).getColor(value);
    }

    /** Page tab: font picker and max page width. */
    private PageFont bindTextControls(final ViewGroup div, PageContext ctx) {
        // The returned PageFont is the source that the font controls of the text, link and button
        // tabs start from and observe.
        PageFont font = PageFont.create(ctx);
        font.show(div);
        font.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle style) {
                // Each listener in this activity writes straight into styleMerge and then marks
                // the activity dirty. Nothing leaves the activity until back navigation returns
                // the JSON.
                PageFont.saveFont(styleMerge, style);
                markChanged();
            }
        });

        PageWidth width = PageWidth.create(ctx);
        width.show(div);
        width.setListener(new PageWidth.WidthListener() {
            @Override
            public void onChanged(String value) {
                // The width arrives as a string and is stored as given, through PageWidth's own
                // save method.
                PageWidth.saveMaxWidth(styleMerge, value);
                markChanged();
            }
        });
        return font;
    }

    private void bindBackgroundControls(final ViewGroup div, PageContext ctx, PageFont pageFont) {
        // Base font.
        FontWidgetBinder fontBinder = FontWidgetBinder.create(ctx);
        // The base font control is first shown with the page font's current value. It is then
        // registered with observe on pageFont, so it follows later changes too.
        fontBinder.inflateInto(div, pageFont.getFont());
        fontBinder.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle style) {
                FontWidgetBinder.putFontJson(styleMerge, style);
                markChanged();
            }
        });
        fontBinder.observe(pageFont);

        // Per-heading level styles.
        Heading1Style h1 = Heading1Style.create(ctx);
        // All four heading levels follow the same sequence: create from the context, show with the
        // page font, save through their own class on change, then observe the page font.
        h1.show(div, pageFont.getFont());
        h1.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle style) {
                Heading1Style.saveStyle(styleMerge, style);
                markChanged();
            }
        });
        h1.observe(pageFont);

        Heading2Style h2 = Heading2Style.create(ctx);
        h2.show(div, pageFont.getFont());
        h2.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle style) {
                Heading2Style.saveStyle(styleMerge, style);
                markChanged();
            }
        });
        h2.observe(pageFont);

        Heading3Style h3 = Heading3Style.create(ctx);
        h3.show(div, pageFont.getFont());
        h3.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle style) {
                Heading3Style.saveStyle(styleMerge, style);
                markChanged();
            }
        });
        h3.observe(pageFont);

        Heading4Style h4 = Heading4Style.create(ctx);
        h4.show(div, pageFont.getFont());
        h4.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle style) {
                Heading4Style.saveStyle(styleMerge, style);
                markChanged();
            }
        });
        h4.observe(pageFont);
    }

    /**
     * Switches the tab between VISIBLE and GONE, and a tab that is INVISIBLE counts as hidden and
     * is shown. The clicked header must be a TextView. It gets the expand-more icon when the tab
     * opens and the expand-less icon when it closes.
     */
    private void toggleSection(ViewGroup div, android.view.View v) {
        if (div.getVisibility() != android.view.View.VISIBLE) {
            div.setVisibility(android.view.View.VISIBLE);
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_black_18dp, 0);
        } else {
            div.setVisibility(android.view.View.GONE);
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_black_18dp, 0);
        }
    }

    /** Link tab: link font, following the page font. */
    private void bindLinkControls(final ViewGroup div, PageContext ctx, PageFont pageFont) {
        // The link font starts from the page font and observes it, like the heading controls.
        ColorResolver link = ColorResolver.create(ctx);
        link.show(div, pageFont.getFont());
        link.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle style) {
                ColorResolver.saveFont(styleMerge, style);
                markChanged();
            }
        });
        link.observe(pageFont);
    }

    /** Button tab: parent color, font, border and corner. */
    private void bindButtonControls(final ViewGroup div, PageContext ctx, PageFont pageFont) {
        // Parent color.
        ColorStyles styles = ColorStyles.create(ctx);
        // The parent color control does not depend on the page font, so unlike the font controls
        // it is shown without a font and observes nothing.
        styles.setTitle(R.string.parent);
        styles.show(div);
        styles.setListener(new com.solnetix.builder.com.ColorWidget.ColorChangeListener() {
            @Override
            public void onColorChanged(String value) {
                ColorStyles.saveColor(styleMerge, value);
                markChanged();
            }
        });

        // Button font, following the page font.
        ButtonFontDefaults font = ButtonFontDefaults.create(ctx);
        font.show(div, pageFont.getFont());
        font.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle style) {
                ButtonFontDefaults.saveFont(styleMerge, style);
                markChanged();
            }
        });
        font.observe(pageFont);

        // Border.
        BorderDefaults border = BorderDefaults.create(ctx);
        border.show(div);
        border.setListener(new BorderDefaults.BorderListener() {
            @Override
            public void onChanged(String json) {
                // Border and corner listeners receive a JSON string, and their save methods store
                // it under styleMerge.
                BorderDefaults.saveBorder(styleMerge, json);
                markChanged();
            }
        });

        // Corner.
        CornerDefaults corner = CornerDefaults.create(ctx);
        corner.show(div);
        corner.setListener(new CornerDefaults.CornerListener() {
            @Override
            public void onChanged(String json) {
                CornerDefaults.saveCorner(styleMerge, json);
                markChanged();
            }
        });
    }

    /**
     * Only sets the flag. The calling listener has already updated styleMerge.
     */
    private void markChanged() {
        dirty = true;
    }
}
