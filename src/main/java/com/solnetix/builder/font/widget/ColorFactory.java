package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for the font of form field values. It observes PageFont so the inherited values follow
 * page font edits.
 */
public class ColorFactory implements Observer {
    private final PageContext context;
    private FontWidget widget;
    private FontWidget.FontChangeListener listener;

    private ColorFactory(PageContext context) {
        this.context = context;
    }

    /**
     * Writes the four form-field font fields; a null field removes its key. A JSONException is only
     * printed.
     */
    public static void saveFont(JSONObject json, FontStyle font) {
        try {
            json.put("form-field-font-typeface", font.typeface);
            json.put("form-field-font-style", font.style);
            json.put("form-field-font-size", font.size);
            json.put("form-field-font-color", font.color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ColorFactory create(PageContext context) {
        return new ColorFactory(context);
    }

    /**
     * Each field is resolved on its own: the item's merge JSON first, then the style defaults.
     */
    public static FontStyle resolve(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        FontStyle defaultFont = defaultFont(json);
        return new FontStyle(mergeJson.optString("form-field-font-typeface", defaultFont.typeface),
                mergeJson.optString("form-field-font-style", defaultFont.style),
                mergeJson.optString("form-field-font-size", defaultFont.size),
                mergeJson.optString("form-field-font-color", defaultFont.color));
    }

    /**
     * Fields the style JSON does not set fall back to its page font, and so on to PageFont's
     * built-in values.
     */
    public static FontStyle defaultFont(JSONObject json) {
        return new FontStyle(StringUtils.optString(json, new String[]{"form-field-font-typeface"}, PageFont.defaultTypeface(json)),
                StringUtils.optString(json, new String[]{"form-field-font-style"}, PageFont.defaultStyle(json)),
                StringUtils.optString(json, new String[]{"form-field-font-size"}, PageFont.defaultSize(json)),
                StringUtils.optString(json, new String[]{"form-field-font-color"}, PageFont.defaultColor(json)));
    }

    // Fields the inherited style does not set fall back to the given page font.
    private FontStyle inheritedStyle(FontStyle defaultFont) {
        return new FontStyle(
                context.styleJson.optString("form-field-font-typeface", defaultFont.typeface),
                context.styleJson.optString("form-field-font-style", defaultFont.style),
                context.styleJson.optString("form-field-font-size", defaultFont.size),
                context.styleJson.optString("form-field-font-color", defaultFont.color));
    }

    /**
     * defaultFont must not be null. With no activity, widget stays null and update would fail.
     */
    public ColorFactory show(ViewGroup parent, FontStyle defaultFont) {

        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.widget_font, parent, false);
        parent.addView(view);

        // Null fields mark values this level does not override.
        FontStyle overrideFont = new FontStyle(context.pageJson.optString("form-field-font-typeface", null),
                context.pageJson.optString("form-field-font-style", null),
                context.pageJson.optString("form-field-font-size", null),
                context.pageJson.optString("form-field-font-color", null));
        widget = new FontWidget(view, R.string.field, inheritedStyle(defaultFont), context.host);
        widget.setOverrides(overrideFont);
        widget.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle font) {
                if(ColorFactory.this.listener != null) {
                    ColorFactory.this.listener.onFontChanged(font);
                }
            }
        });

        return this;
    }

    public ColorFactory setListener(FontWidget.FontChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Must be called after show, because update uses widget.
     */
    public ColorFactory observe(Observable observable) {
        observable.addObserver(this);
        return this;
    }

    /**
     * Assumes the observable is a PageFont, so the cast fails for any other Observable.
     */
    @Override
    public void update(Observable o, Object arg) {
        PageFont pageFont = (PageFont)o;
        widget.setFont(inheritedStyle(pageFont.getFont()));
    }
}
