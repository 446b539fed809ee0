/*
 * Page list whose form items are refreshed or collected into a JSON array string. Controllers are
 * visited in the order they were first created.
 */
package com.solnetix.builder.page;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.solnetix.builder.common.StringUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormList extends PageList  {

    public FormList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    public void refreshItems() {
        for (Map.Entry<String, PageItemController> entry : this.itemViewMap.entrySet()) {
            if (entry.getValue() instanceof FormItem) {
                FormItem view = (FormItem)entry.getValue();
                if (view.item != null && view.item.getPageFlags().isEnabled()) {
                    view.onRefresh();
                }

            }
        }
    }

    public String buildFormJson(String errorColor, String errorMsg) {
        JSONArray jsonArray = new JSONArray();
        boolean validated = true;
        for (Map.Entry<String, PageItemController> entry : this.itemViewMap.entrySet()) {
            if (entry.getValue() instanceof FormItem) {
                FormItem view = (FormItem)entry.getValue();
                if (view.item == null || !view.item.getPageFlags().isEnabled()) {
                    continue;
                }

                // validate runs before the && so every enabled field is checked and can show its
                // error, even after an earlier one failed.
                validated = view.validate(errorColor, errorMsg) && validated;


                String text = view.getValue();
                // After any failure, later fields are no longer added, and empty values are left
                // out: fields A valid, B invalid, C valid give an array holding only A and a null
                // result.
                if (!validated || StringUtils.isEmpty(text))
                    continue;

                JSONObject jsonObject = new JSONObject();

                try {
                    // putOpt omits keys whose value is null, such as a missing label.
                    jsonObject.putOpt("label", view.label);
                    jsonObject.putOpt("value", text);
                    jsonObject.putOpt("id", view.item.pageId);
                    jsonObject.putOpt("type", view.item.type);
                    jsonObject.putOpt("is_required", view.required);
                    jsonArray.put(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null when any field failed or when no field had a value.
        if (jsonArray.length() > 0 && validated) {
            return jsonArray.toString();
        }

        return null;
    }

}
