/*
 * Pairs a font name with its list of values; the list is stored by reference, not copied.
 */
package com.solnetix.builder.common;

import java.util.ArrayList;

public class FontNameList {
    public final String name;
    public final ArrayList<String> values;

    public FontNameList(String fontName, ArrayList<String> fontValues) {
        this.name = fontName;
        this.values = fontValues;
    }
}
