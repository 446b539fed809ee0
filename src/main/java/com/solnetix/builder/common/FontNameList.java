package com.solnetix.builder.common;

import java.util.ArrayList;

/**
 * A font name paired with its list of values.
 */
public class FontNameList {
    public final String fontName;
    public final ArrayList<String> fontValues;

    public FontNameList(String fontName, ArrayList<String> fontValues) {
        this.fontName = fontName;
        this.fontValues = fontValues;
    }
}
