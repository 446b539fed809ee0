package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.common.BorderCornerOptions;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for the button border width, one of BorderCornerOptions.borderNames.
 */
public class BorderDefaults {
    private final PageContext context;
    private BorderListener listener;

    private BorderDefaults(PageContext context) {
        this.context = context;
    }

    /**
     * A null value removes the key, so the inherited border applies again. A JSONException is only
     * printed.
     */
    public static void saveBorder(JSONObject json, String border) {
        try {
            json.put("button-border", border);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static BorderDefaults create(PageContext context) {
        return new BorderDefaults(context);
    }

    /**
     * The item's merge JSON wins, and otherwise the style default is used.
     */
    public static String readBorder(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String border = mergeJson.optString("button-border", null);
        if(border != null) {
            return border;
        }
        return getBorder(json);
    }

    /**
     * Never null, since button views switch on the value: "BORDER_SMALL" when the style sets none.
     */
    public static String getBorder(JSONObject json) {
        return StringUtils.optString(json, new String[]{"button-border"}, "BORDER_SMALL");
    }

    /**
     * Does nothing when there is no host activity.
     */
    public BorderDefaults show(ViewGroup parent) {
        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.style_widget_border, parent, false);
        parent.addView(view);

        // The inherited value is the control's default, which reads back as null (no override).
        String inherited = getBorder(context.styleJson);
        int inheritedIndex = 0;
        for (int i = 0; i < BorderCornerOptions.borderNames.length; i++) {
            if (inherited.equals(BorderCornerOptions.borderNames[i])) {
                inheritedIndex = i;
                break;
            }
        }
        final RadioGroupControl control = new RadioGroupControl(view, R.id.rdBorder, BorderCornerOptions.borderNames, BorderCornerOptions.borderIds, inheritedIndex);
        control.setValue(context.pageJson.optString("button-border", null));
        control.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(BorderDefaults.this.listener != null) {
                    BorderDefaults.this.listener.onChanged(control.getValue());
                }
            }
        });

        return this;
    }

    public BorderDefaults setListener(BorderListener listener) {
        this.listener = listener;
        return this;
    }

    public interface BorderListener {
        void onChanged(String border);
    }
}
