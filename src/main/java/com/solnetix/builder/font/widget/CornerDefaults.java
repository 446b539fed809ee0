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
 * Editor for the button corner shape, one of BorderCornerOptions.cornerNames.
 */
public class CornerDefaults {
    private final PageContext context;
    private CornerListener listener;

    private CornerDefaults(PageContext context) {
        this.context = context;
    }

    /**
     * A null value removes the key, so the inherited corner applies again. A JSONException is only
     * printed.
     */
    public static void saveCorner(JSONObject json, String corner) {
        try {
            json.put("button-corner", corner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static CornerDefaults create(PageContext context) {
        return new CornerDefaults(context);
    }

    /**
     * The item's merge JSON wins, and otherwise the style default is used.
     */
    public static String readCorner(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String corner = mergeJson.optString("button-corner", null);
        if(corner != null) {
            return corner;
        }
        return getCorner(json);
    }

    /**
     * Never null, since button views switch on the value: "CORNER_ROUNDED_MEDIUM" when the style sets none.
     */
    public static String getCorner(JSONObject json) {
        return StringUtils.optString(json, new String[]{"button-corner"}, "CORNER_ROUNDED_MEDIUM");
    }

    /**
     * Does nothing when there is no host activity.
     */
    public CornerDefaults show(ViewGroup parent) {
        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.style_widget_corner, parent, false);
        parent.addView(view);

        // The inherited value is the control's default, which reads back as null (no override).
        String inherited = getCorner(context.styleJson);
        int inheritedIndex = 0;
        for (int i = 0; i < BorderCornerOptions.cornerNames.length; i++) {
            if (inherited.equals(BorderCornerOptions.cornerNames[i])) {
                inheritedIndex = i;
                break;
            }
        }
        final RadioGroupControl control = new RadioGroupControl(view, R.id.rdCorner, BorderCornerOptions.cornerNames, BorderCornerOptions.cornerIds, inheritedIndex);
        control.setValue(context.pageJson.optString("button-corner", null));
        control.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(CornerDefaults.this.listener != null) {
                    CornerDefaults.this.listener.onChanged(control.getValue());
                }
            }
        });

        return this;
    }

    public CornerDefaults setListener(CornerListener listener) {
        this.listener = listener;
        return this;
    }

    public interface CornerListener {
        void onChanged(String corner);
    }
}
