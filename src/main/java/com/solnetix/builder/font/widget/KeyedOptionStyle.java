/*
 * Builds a radio-group editor for one string option of a style JSON and offers static helpers that
 * save and read that option. show() inflates the layout and preselects the inherited value from
 * the style JSON. It then applies the page's own override and forwards each later change to the
 * listener. Reads try the item's merge JSON first, then the style JSON, then the built-in default,
 * so a read always ends with a value.
 */
package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor of one button shape of the style screens: a radio group over option names, stored under
 * one key of a style JSON. The border and corner editors differ only in the key, the options
 * (parallel names and radio ids), the layout and the built-in default.
 */
abstract class KeyedOptionStyle<T extends KeyedOptionStyle<T>> {
    /**
     * Gives the host activity, the style JSON that holds the inherited value, and the page JSON
     * that holds this editor's override.
     */
    private final PageContext context;
    private final String key;
    private final String defaultValue;
    /**
     * Read together with ids by index, so both arrays need the same length and order.
     */
    private final String[] names;
    private final int[] ids;
    private final int layoutRes;
    private final int radioGroupId;
    /**
     * Null until setListener is called. It is read at each change, so a listener set after show()
     * still receives changes.
     */
    private OptionListener listener;

    KeyedOptionStyle(PageContext context, String key, String defaultValue, String[] names, int[] ids,
                     int layoutRes, int radioGroupId) {
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
        this.names = names;
        this.ids = ids;
        this.layoutRes = layoutRes;
        this.radioGroupId = radioGroupId;
    }

    /**
     * A null value removes the key, so the inherited value applies again. A JSONException is only
     * printed.
     */
    static void saveValue(JSONObject json, String value, String key) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The item's merge JSON wins, and otherwise the style default is used.
     */
    static String readValue(PageEntry pageEntry, JSONObject json, String key, String defaultValue) {
        // optString with a null fallback returns null only when the item has no such key, which
        // sends the lookup on to the style.
        String value = pageEntry.getStyleMergeJson().optString(key, null);
        if (value != null) {
            return value;
        }
        return styleValue(json, key, defaultValue);
    }

    /**
     * Never null, since button views switch on the value: defaultValue when the style sets none.
     */
    static String styleValue(JSONObject json, String key, String defaultValue) {
        return StringUtils.optString(json, new String[]{key}, defaultValue);
    }

    /**
     * Does nothing when there is no host activity.
     */
    public T show(ViewGroup parent) {
        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return self(); }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        parent.addView(view);

        // The inherited value is the control's default, which reads back as null (no override).
        String inherited = styleValue(context.styleJson, key, defaultValue);
        // Falls back to the first option when the inherited value matches no name. For example,
        // names {"none", "thin"} with inherited "thick" give index 0.
        int inheritedIndex = 0;
        for (int i = 0; i < names.length; i++) {
            if (inherited.equals(names[i])) {
                inheritedIndex = i;
                break;
            }
        }
        // The control learns the inherited index before the override is applied. A page without
        // this key passes null to setValue.
        final RadioGroupControl control = new RadioGroupControl(view, radioGroupId, names, ids, inheritedIndex);
        control.setValue(context.pageJson.optString(key, null));
        // Registered after setValue, so checking the page's stored value here does not reach the
        // listener.
        control.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (KeyedOptionStyle.this.listener != null) {
                    KeyedOptionStyle.this.listener.onChanged(control.getValue());
                }
            }
        });

        return self();
    }

    public T setListener(OptionListener listener) {
        this.listener = listener;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // T is bound to the subclass itself, so returning this as T lets show and setListener
        // chain on the concrete editor type.
        return (T) this;
    }

    /**
     * Told the new value after each change; null when the inherited value is chosen again.
     */
    public interface OptionListener {
        void onChanged(String value);
    }
}
