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
 * Editor for the font of form instructions and messages. It observes PageFont so the inherited
 * values follow page font edits.
 */
public class ErrorStyle implements Observer {
    private final PageContext context;
    private FontWidget widget;
    private FontWidget.FontChangeListener listener;

    private ErrorStyle(PageContext context) {
        this.context = context;
    }

    /**
     * Writes the four form-instructions font fields; a null field removes its key. A JSONException is only
     * printed.
     */
    public static void saveFont(JSONObject json, FontStyle font) {
        try {
            json.put("form-instructions-font-typeface", font.typeface);
            json.put("form-instructions-font-style", font.style);
            json.put("form-instructions-font-size", font.size);
            json.put("form-instructions-font-color", font.color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ErrorStyle create(PageContext context) {
        return new ErrorStyle(context);
    }

    /**
     * Each field is resolved on its own: the item's merge JSON first, then the style defaults.
     */
    public static FontStyle resolve(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        FontStyle defaultFont = defaultFont(json);
        return new FontStyle(mergeJson.optString("form-instructions-font-typeface", defaultFont.typeface),
                mergeJson.optString("form-instructions-font-style", defaultFont.style),
                mergeJson.optString("form-instructions-font-size", defaultFont.size),
                mergeJson.optString("form-instructions-font-color", defaultFont.color));
    }

    /**
     * Fields the style JSON does not set fall back to its page font, and so on to PageFont's
     * built-in values.
     */
    public static FontStyle defaultFont(JSONObject json) {
        return new FontStyle(StringUtils.optString(json, new String[]{"form-instructions-font-typeface"}, PageFont.defaultTypeface(json)),
                StringUtils.optString(json, new String[]{"form-instructions-font-style"}, PageFont.defaultStyle(json)),
                StringUtils.optString(json, new String[]{"form-instructions-font-size"}, PageFont.defaultSize(json)),
                StringUtils.optString(json, new String[]{"form-instructions-font-color"}, PageFont.defaultColor(json)));
    }

    // Fields the inherited style does not set fall back to the given page font.
    private FontStyle inheritedStyle(FontStyle defaultFont) {
        return new FontStyle(
                context.styleJson.optString("form-instructions-font-typeface", defaultFont.typeface),
                context.styleJson.optString("form-instructions-font-style", defaultFont.style),
                context.styleJson.optString("form-instructions-font-size", defaultFont.size),
                context.styleJson.optString("form-instructions-font-color", defaultFont.color));
    }

    /**
     * defaultFont must not be null. With no activity, widget stays null and update would fail.
     */
    public ErrorStyle show(ViewGroup parent, FontStyle defaultFont) {

        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.widget_font, parent, false);
        parent.addView(view);

        // Null fields mark values this level does not override.
        FontStyle overrideFont = new FontStyle(context.pageJson.optString("form-instructions-font-typeface", null),
                context.pageJson.optString("form-instructions-font-style", null),
                context.pageJson.optString("form-instructions-font-size", null),
                context.pageJson.optString("form-instructions-font-color", null));
        widget = new FontWidget(view, R.string.instructions, inheritedStyle(defaultFont), context.host);
        widget.setOverrides(overrideFont);
        widget.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle font) {
                if(ErrorStyle.this.listener != null) {
                    ErrorStyle.this.listener.onFontChanged(font);
                }
            }
        });

        return this;
    }

    public ErrorStyle setListener(FontWidget.FontChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Must be called after show, because update uses widget.
     */
    public ErrorStyle observe(Observable observable) {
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
