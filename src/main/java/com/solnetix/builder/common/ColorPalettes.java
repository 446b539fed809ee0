/*
 * Holds a fixed table of color palettes as hex strings and exposes it by index. paletteCount gives
 * the number of rows, paletteColors hands out a whole row, and getColor parses one entry into an
 * ARGB int. colorOrDefault separately turns an optional color string into an Integer, falling back
 * to a caller-supplied default for empty input.
 */
package com.solnetix.builder.common;

import android.graphics.Color;

/**
 * Fixed color palettes, each row holding exactly ten ARGB hex strings so that getColor(i, j)
 * with j from 0 to 9 is valid for every row.
 */
public class ColorPalettes {

    /**
     * The table has 25 rows, grouped as 10, 6, 4 and 5 rows, so valid palette indexes run from 0
     * to 24 and paletteCount returns 25.
     */
    private static final String[][] palettes = {

            
            {"#ffe6dec9", "#ff9aa3a2", "#ff6a7675", "#ff001d2e", "#ffffffff", "#ff131313", "#ff353535", "#ff596463", "#ffffffff", "#ffaeccd1"},
            {"#ffd2bb98", "#ffecd7b8", "#ffc8b290", "#ffb74232", "#ffffffff", "#ff131313", "#ff353535", "#ffb29f80", "#ffffffff", "#ffffd9d3"},
            {"#ffc6ab84", "#ffdfc8a6", "#ffbfab8e", "#ff22191d", "#ffffffff", "#ff131313", "#ff353535", "#ff988871", "#ffffffff", "#ffd4aa56"},
            {"#ffa4b063", "#ffc1cc87", "#ffa4ae6f", "#ff111c2a", "#ffffffff", "#ff131313", "#ff353535", "#ff858d58", "#ffffffff", "#ffaec7d1"},
            {"#ff141617", "#ff1f2428", "#ff353e46", "#ff43586a", "#ffffffff", "#fffefefe", "#ffaeaeae", "#ff54636f", "#ffffffff", "#ffaec7d1"},
            {"#ffffc948", "#fffdda85", "#ffd5b974", "#ffb74232", "#ffffffff", "#ff131313", "#ff353535", "#ffae9862", "#ffffffff", "#fff9c5c0"},
            {"#ff5d3137", "#ff7e4950", "#ffa4646c", "#ffe6d4b6", "#ffffffff", "#ffffffff", "#ffffffff", "#ffc37d86", "#ffffffff", "#ff645740"},
            {"#ffc6bdc1", "#ffe3dcdf", "#ffb1a9ac", "#ff241f24", "#ffffffff", "#ff131313", "#ff353535", "#ffa39b9e", "#ffffffff", "#ffd5c9cf"},
            {"#ff7aacd0", "#ffadc6d8", "#ff7197b2", "#ff161c22", "#ffffffff", "#ff131313", "#ff353535", "#ff5b7d96", "#ffffffff", "#ff9cc0d0"},
            {"#fff5ce65", "#fffae09b", "#ffcbb67d", "#ff202b30", "#ffffffff", "#ff131313", "#ff353535", "#ffb9a976", "#ffffffff", "#ffa9beca"},

            {"#ff272a2a", "#ff4e5255", "#ff75828c", "#ff34668c", "#ffffffff", "#ffffffff", "#ffb9b8b8", "#ff839099", "#ffffffff", "#ffbfdbe0"},
            {"#ffb1cbb3", "#ffd2e6d4", "#ffa2b7a4", "#ff0d1b2e", "#ffffffff", "#ff131313", "#ff353535", "#ff889989", "#ffffffff", "#ffacbed5"},
            {"#ffb1c2c9", "#ffcfe0e3", "#ffa1b1b4", "#ff1d2026", "#ffffffff", "#ff131313", "#ff353535", "#ff828f91", "#ffffffff", "#ffb8cdce"},
            {"#ff8f9d7a", "#ff717c60", "#ff565d4a", "#ff181c1a", "#ffffffff", "#ffffffff", "#ffedf5e2", "#ff2a2d24", "#ffffffff", "#ffd1cab3"},
            {"#ffa6494f", "#ff833a3f", "#ff5c3032", "#ff342430", "#ffffffff", "#ffffffff", "#fffce3e5", "#ffda858b", "#ffffffff", "#ffd3bdca"},
            {"#ffcbbaa1", "#ffe3d5bf", "#ffafa494", "#ff1d2127", "#ffffffff", "#ff131313", "#ff353535", "#ff91897d", "#ffffffff", "#ffbbc4d3"},

            
            {"#ff000000", "#ff1a2930", "#fffdda85", "#ffffc948", "#ffffffff", "#ffffffff", "#ffffffff", "#ff54636f", "#ffae9862", "#ff131313"},
            {"#ff000000", "#ff1a2930", "#ffece4b7", "#ffb74232", "#ffffffff", "#ffffffff", "#ffffffff", "#ff54636f", "#ffb74232", "#fff9c5c0"},
            {"#ff000000", "#ff1a2930", "#ffadc6d8", "#ff7aacd0", "#ffffffff", "#ffffffff", "#ffffffff", "#ff54636f", "#ff5b7d96", "#ff131313"},
            {"#ff000000", "#ff1a2930", "#ffc1cc87", "#ffa4b063", "#ffffffff", "#ffffffff", "#ffffffff", "#ff54636f", "#ff858d58", "#ff131313"},

            
            {"#ffffffff", "#fffafafa", "#ff1f2428", "#ff141617", "#ff000000", "#ff131313", "#ff353535", "#ff000000", "#ff54636f", "#fffefefe"},
            {"#ffffffff", "#fffafafa", "#fffdda85", "#ffffc948", "#ff000000", "#ff131313", "#ff353535", "#ff000000", "#ffae9862", "#ff131313"},
            {"#ffffffff", "#fffafafa", "#ffece4b7", "#ffb74232", "#ff000000", "#ff131313", "#ff353535", "#ff000000", "#ffb74232", "#fff9c5c0"},
            {"#ffffffff", "#fffafafa", "#ffadc6d8", "#ff7aacd0", "#ff000000", "#ff131313", "#ff353535", "#ff000000", "#ff5b7d96", "#ff131313"},
            {"#ffffffff", "#fffafafa", "#ffc1cc87", "#ffa4b063", "#ff000000", "#ff131313", "#ff353535", "#ff000000", "#ff858d58", "#ff131313"},


    };





    /**
     * The result is boxed so that three outcomes are possible: empty input, as StringUtils.isEmpty
     * judges it, returns wdef; a string starting with "#" is parsed; anything else returns null,
     * which callers must check before unboxing into an int.
     */
    public static Integer colorOrDefault(String colorString, int wdef){

        if (StringUtils.isEmpty(colorString))
            return wdef;

        // Color.parseColor accepts "#RRGGBB" and "#AARRGGBB" and throws IllegalArgumentException
        // for other lengths such as "#12", so a malformed hex string fails here instead of
        // returning null.
        if (colorString.startsWith("#"))
            return Color.parseColor(colorString);

        // not a hex color
        return null;
    }

    public static int paletteCount(){
        return palettes.length;
    }

    /**
     * Returns the stored row array itself, not a copy, so writing into it changes that palette for
     * every later caller of getColor and paletteColors.
     */
    public static String[] paletteColors( int index){
        return palettes[index];
    }

    /**
     * Both indexes are bounds-checked by the array, so i outside 0 to 24 or j outside 0 to 9
     * throws ArrayIndexOutOfBoundsException. For example, getColor(0, 4) parses "#ffffffff" to
     * 0xFFFFFFFF, which is -1 as an int.
     */
    public static int getColor(int i, int j){
        String colorStr = palettes[i][j];
        // A null entry would give 0, a fully transparent color, instead of throwing from
        // parseColor.
        int color = colorStr != null ? Color.parseColor(colorStr) : 0;
        return color;
    }
}
