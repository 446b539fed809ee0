/*
 * Serializes a checkbox field's settings into the JSON string that is stored on its page entry.
 */
package com.solnetix.builder.item.form.checkbox;

import org.json.JSONException;
import org.json.JSONObject;

public class FormCheckboxJson {

  public static String buildItemJson(
      String label,
      String help,
      String items,
      boolean required,
      String iconFolder,
      String icon,
      String iconData,
      boolean avatar) {
    var item = new JSONObject();
    try {
      // putOpt skips null values, so absent fields leave no key; both flags are written only when
      // true, and readers default missing keys to false.
      item.putOpt("label", label);
      item.putOpt("help", help);
      item.putOpt("items", items);
      item.putOpt("iconFolder", iconFolder);
      item.putOpt("icon", icon);
      item.putOpt("iconData", iconData);
      if (avatar) item.putOpt("isIconAvatar", Boolean.TRUE);
      if (required) item.putOpt("isRequired", Boolean.TRUE);
      return item.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }
}
