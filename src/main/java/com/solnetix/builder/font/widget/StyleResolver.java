package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for the page background color.
 */
public class StyleResolver {
    private final PageContext context;
    private ColorWidget.ColorChangeListener listener;
    // Label shown while no color of this level is set, i.e. the inherited one is used.
    private int defaultLabelId = R.string.parent;

    private StyleResolver(PageContext context) {
        this.context = context;
    }

    /**
     * A null color removes the key, so the inherited color applies again. A JSONException is only
     * printed.
     */
    public static void saveStyle(JSONObject json, String color) {
        try {
            json.put("page-background-color", color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static StyleResolver create(PageContext context) {
        return new StyleResolver(context);
    }

    /**
     * The item's merge JSON wins, and otherwise the style default is used.
     */
    public static String backgroundColorKey(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String color = mergeJson.optString("page-background-color", null);
        if(color != null) {
            return color;
        }
        return resolveBackgroundKey(json);
    }

    /**
     * A palette name or a hex color; null when the style sets none, which resolves to transparent.
     */
    public static String resolveBackgroundKey(JSONObject json) {
        return StringUtils.optString(json, new String[]{"page-background-color"}, null);
    }

    public void setTitle(int labelId) {
        this.defaultLabelId = labelId;
    }

    /**
     * Does nothing when there is no host activity.
     */
    public StyleResolver show(ViewGroup parent) {
        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.style_widget_color, parent, false);
        parent.addView(view);

        // The swatch shows the inherited color until this level sets its own.
        int inheritedColor = AppSession.getInstance(activity).getStyleValue(resolveBackgroundKey(context.styleJson), 0);
        ColorWidget colorWidget = new ColorWidget(view, R.string.background_color, inheritedColor, true,
                new ColorWidget.ColorLabels(defaultLabelId, R.string.custom), context.host);
        colorWidget.setColor(context.pageJson.optString("page-background-color", null));
        colorWidget.setListener(new ColorWidget.ColorChangeListener() {
            @Override
            public void onColorChanged(String color) {
                if(StyleResolver.this.listener != null) {
                    StyleResolver.this.listener.onColorChanged(color);
                }
            }
        });

        return this;
    }

    public StyleResolver setListener(ColorWidget.ColorChangeListener listener) {
        this.listener = listener;
        return this;
    }
}
