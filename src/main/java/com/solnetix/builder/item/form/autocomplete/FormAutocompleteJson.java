/*
 * Serializes an autocomplete field's settings into the JSON string that is stored on its page
 * entry.
 */
package com.solnetix.builder.item.form.autocomplete;

import org.json.JSONException;
import org.json.JSONObject;

public class FormAutocompleteJson {

  public static String buildItemJson(
      String label,
      String help,
      String hint,
      String items,
      boolean required,
      String iconFolder,
      String icon,
      String iconData,
      boolean avatar) {
    var item = new JSONObject();
    try {
      // putOpt skips null values, so absent fields leave no key; the two flags are written only
      // when true, which is why readers default missing keys to false.
      item.putOpt("label", label);
      item.putOpt("help", help);
      item.putOpt("hint", hint);
      item.putOpt("items", items);
      item.putOpt("iconFolder", iconFolder);
      item.putOpt("icon", icon);
      item.putOpt("iconData", iconData);
      if (avatar) item.put("isIconAvatar", true);
      if (required) item.put("isRequired", true);
      return item.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }
}
