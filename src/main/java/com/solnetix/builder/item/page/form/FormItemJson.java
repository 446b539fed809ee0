/*
 * Serializes the form item settings into a JSON string. Text fields go in at the top level. Both
 * page aliases go into a nested confirmationLinkPage object that is added only when either is set.
 * The three font styles are flattened into a styleMerge object under form-label, form-field and
 * form-instructions keys.
 */
package com.solnetix.builder.item.page.form;

import com.solnetix.builder.common.FontStyle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item form json builder.
 */
public class FormItemJson {

    /**
     * Build the json string
     *
     * @return json data or null if an error occurs
     */
    public static String buildJson(String name,
                                   String emailTo,
                                   String confirmationType,
                                   String confirmationMessageValue,
                                   String confirmationLinkValue,
                                   String pageAlias,
                                   String sectionAlias,
                                   String btnLabel,
                                   String msgRequired,
                                   String msgInvalid,
                                   String msgError,
                                   FontStyle labelStyle,
                                   FontStyle fieldStyle,
                                   FontStyle instructionsStyle) {

        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so every null argument is simply absent from the output
            // rather than stored as a JSON null.
            json.putOpt("name", name);
            json.putOpt("emailTo", emailTo);
            json.putOpt("btnLabel", btnLabel);
            json.putOpt("msgRequired", msgRequired);
            json.putOpt("msgInvalid", msgInvalid);
            json.putOpt("msgError", msgError);
            json.putOpt("confirmationType", confirmationType);
            json.putOpt("confirmationMessageValue", confirmationMessageValue);
            json.putOpt("confirmationLinkValue", confirmationLinkValue);

            JSONObject page = new JSONObject();
            page.putOpt("pageAlias", pageAlias);
            page.putOpt("sectionAlias", sectionAlias);
            // Example: a message confirmation passes both aliases as null, so page stays at length
            // 0 and no confirmationLinkPage key is written.
            if (page.length() > 0)
                json.put("confirmationLinkPage", page);

            // styleMerge is always written, as an empty object when all three styles are null.
            // Within a style, null parts are left out one by one.
            JSONObject styleMergeJson = new JSONObject();
            if (labelStyle != null) {
                styleMergeJson.putOpt("form-label-font-typeface", labelStyle.typeface);
                styleMergeJson.putOpt("form-label-font-style", labelStyle.style);
                styleMergeJson.putOpt("form-label-font-size", labelStyle.size);
                styleMergeJson.putOpt("form-label-font-color", labelStyle.color);
            }
            if (fieldStyle != null) {
                styleMergeJson.putOpt("form-field-font-typeface", fieldStyle.typeface);
                styleMergeJson.putOpt("form-field-font-style", fieldStyle.style);
                styleMergeJson.putOpt("form-field-font-size", fieldStyle.size);
                styleMergeJson.putOpt("form-field-font-color", fieldStyle.color);
            }
            if (instructionsStyle != null) {
                styleMergeJson.putOpt("form-instructions-font-typeface", instructionsStyle.typeface);
                styleMergeJson.putOpt("form-instructions-font-style", instructionsStyle.style);
                styleMergeJson.putOpt("form-instructions-font-size", instructionsStyle.size);
                styleMergeJson.putOpt("form-instructions-font-color", instructionsStyle.color);
            }
            json.put("styleMerge", styleMergeJson);

            return json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
