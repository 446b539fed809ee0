/*
 * Serializes the date field's settings to a JSON string. putOpt leaves out null strings, and the
 * two flags are written only when true, so readers must treat missing keys as the defaults.
 */
package com.solnetix.builder.item.form.date;

import org.json.JSONException;
import org.json.JSONObject;

public class FormDateJson {

	public static String buildItemJson(
			String label,
			String type,
			String help,
			String hint,
			boolean isRequired,
			String iconFolder,
			String icon,
			String iconData,
			boolean isIconAvatar)
	{
		JSONObject json = new JSONObject();
		try {
			json.putOpt("label", label);
			json.putOpt("type", type);
			json.putOpt("help", help);
			json.putOpt("hint", hint);
			json.putOpt("iconFolder", iconFolder);
			json.putOpt("icon", icon);
			json.putOpt("iconData", iconData);
			if (isIconAvatar) {
				json.put("isIconAvatar", true);
			}
			if (isRequired) {
				json.put("isRequired", true);
			}
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
