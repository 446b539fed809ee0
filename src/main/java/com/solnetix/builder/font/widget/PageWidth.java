/*
 * Edits and persists the page's maximum width, stored under page-max-width as one of a fixed list
 * of width strings such as 900px or 100%. show inflates a spinner whose preselection comes from
 * the inherited style width and whose value comes from the page's own setting. Each selection is
 * forwarded to the WidthListener. readMaxWidth and saveMaxWidth read and write the key outside the
 * editor.
 */
package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.com.SpinnerControl;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PageWidth {
    private WidthListener listener;
    private final PageContext context;

    private PageWidth(PageContext context) {
        this.context = context;
    }

    /**
     * A JSONException is printed and swallowed, so the key is left as it was.
     */
    public static void saveMaxWidth(JSONObject json, String width) {
        try {
            json.put("page-max-width", width);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static PageWidth create(PageContext context) {
        return new PageWidth(context);
    }

    public static String readMaxWidth(JSONObject json) {
        // 900px is passed as the fallback; it is also an entry in widthOptions.
        return StringUtils.optString(json, new String[]{"page-max-width"},"900px");
    }

    /**
     * selectedWorking is an index into this array. For example, 300px is index 0 and 100% is index
     * 7.
     */
    private static final String[] widthOptions = new String[]{"300px", "640px", "900px", "1200px", "1500px", "1800px", "2100px", "100%"};
    public PageWidth show(ViewGroup parent) {
        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        // With attachToRoot true, the layout is added to parent and parent itself is returned, so
        // no addView call follows, unlike the font editors.
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.propety_width_max, parent, true);
        String pageMaxWidth = context.pageJson.optString("page-max-width", null);
        String inheritMaxWidth = readMaxWidth(context.styleJson);
        // Preselect the inherited width, or the first option if it is not listed.
        int selectedWorking = 0;
        if(inheritMaxWidth != null) {
            // Linear match. For example, 1200px gives index 3, while an unlisted 1000px leaves 0,
            // which is 300px.
            for(int i = 0; i < widthOptions.length; i++) {
                if(inheritMaxWidth.equals(widthOptions[i])) {
                    selectedWorking = i;
                    break;
                }
            }
        }
        SpinnerControl spinnerControl = new SpinnerControl(parent.getContext(), view, R.id.spnWidthMax, R.array.width_max_array_container, widthOptions, selectedWorking);
        // The page's own width may be null when the page JSON lacks it. It is applied after the
        // inherited preselection.
        spinnerControl.setValue(pageMaxWidth);
        spinnerControl.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Forwards the control's value rather than the raw position. The listener is read
                // at event time, so it may be set after show.
                if(PageWidth.this.listener != null) {
                    PageWidth.this.listener.onChanged(spinnerControl.getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return this;
    }

    public PageWidth setListener(WidthListener listener) {
        this.listener = listener;
        return this;
    }

    public interface WidthListener {
        void onChanged(String width);
    }

}
