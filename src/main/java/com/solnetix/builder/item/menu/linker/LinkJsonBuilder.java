/*
 * Builds the JSON string for a menu link item, with the item's data at the top level, box styling
 * under a nested "style" object and font settings under "styleMerge". The key names are the same
 * ones PageMenuLinkerItem.onBind reads back.
 */
package com.solnetix.builder.item.menu.linker;

import com.solnetix.builder.common.FontStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkJsonBuilder {

	/**
	 * fontStyle must be non-null because its fields are read directly. Any other null argument is
	 * dropped, since putOpt skips null values.
	 */
	public static String buildJson(String title, String iconFolder, String icon,
			String iconData, boolean iconAvatar, boolean btn, String clickType,
			JSONObject clickData, String align, String border, String corner,
			String bgColor, FontStyle fontStyle) {

		JSONObject json = new JSONObject();
		try {
			json.putOpt("title", title);
			json.putOpt("iconFolder", iconFolder);
			json.putOpt("icon", icon);
			json.putOpt("iconData", iconData);
			// The flags are written only when true, so a missing key means false, which matches
			// the optBoolean default used when reading.
			if (iconAvatar) {
				json.put("isIconAvatar", true);
			}
			if (btn) {
				json.put("isButton", true);
			}
			json.putOpt("clickType", clickType);
			json.putOpt("clickData", clickData);


			JSONObject style = new JSONObject();
			style.putOpt("alignment", align);
			style.putOpt("background-color", bgColor);
			style.putOpt("border", border);
			style.putOpt("corner", corner);
			// "style" is always added, even when all four values are null and it ends up as an
			// empty object.
			json.put("style", style);

			JSONObject flags = new JSONObject();
			flags.putOpt("link-font-typeface", fontStyle.typeface);
			flags.putOpt("link-font-style", fontStyle.style);
			flags.putOpt("link-font-size", fontStyle.size);
			flags.putOpt("link-font-color", fontStyle.color);
			json.put("styleMerge", flags);


		} catch (JSONException e) {
			// Returns null instead of a partly built string.
			e.printStackTrace();
			return null;
		}
		return json.toString();

	}

}
