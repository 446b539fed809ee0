/*
 * Writes the name and category into the given JSON through AppJsonHelper, passing null for the two
 * other details. It then adds the ten palette colors and returns the string from putPalette.
 */
package com.solnetix.builder.item.app.appNew;

import org.json.JSONObject;

import com.solnetix.builder.item.app.app.AppJsonHelper;

public class AppNewRequests
{
    public static String buildAppParams(JSONObject json, String name, String category, String color4, String color7, String color9, String color10, String color11, String color12, String color13, String color14, String color15, String color16)
    {
        AppJsonHelper.putAppDetails(json, name, null, category, null);
        return AppJsonHelper.putPalette(json, color4, color7, color9, color10, color11, color12, color13, color14, color15, color16);
    }
}
