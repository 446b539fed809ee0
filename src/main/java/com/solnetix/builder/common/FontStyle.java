/*
 * Holds a font as four nullable strings and carries it between Android components as a Parcelable.
 * The five-argument constructor and getWeight and isItalic agree on one packing of style.
 * pickVariant maps a weight to a slot in a ten-entry variant array, and sameFont and isEmpty
 * compare and test the four fields.
 */
package com.solnetix.builder.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Font fields as strings; style packs a weight and an optional italic flag, as in "700,i".
 */
public class FontStyle
    implements Parcelable {

    public String typeface = null;
    public String style = null;
    public String size = null;
    public String color = null;

    public FontStyle() {

    }

    public FontStyle(String typeface, String style, String fontSize, String color) {
        this.typeface = typeface;
        this.style = style;
        this.size = fontSize;
        this.color = color;
    }

    public FontStyle(String typeface, String weight, boolean italic, String fontSize, String color) {
        this.typeface = typeface;
        // Example: weight "700" with italic true gives "700,i", which getWeight and
        // isItalic split back apart.
        this.style = weight + (italic ? ",i" : "");
        this.size = fontSize;
        this.color = color;
    }

    /**
     * Splits on commas and returns the first part, so style must be non-null. A style of ",i"
     * gives "", and a style made only of commas, such as ",", splits to an empty array, which is
     * the only way to reach the null return.
     */
    public String getWeight() {
        String stylePrim[] = style.split(",");
        
        if(stylePrim.length > 0){
            return stylePrim[0];
        }

        return null;
    }

    public boolean isItalic() {
        String stylePrim[] = style.split(",");
        // Only an exact "i" in the second part counts, so "700,i" is italic while "700,italic" and
        // "700" are not.
        return stylePrim.length > 1 && stylePrim[1].equals("i");
    }

    /**
     * fonts must hold at least ten entries: slot 0 for "100" through slot 8 for "900", with slot 9
     * for "bold". "400", "regular" and any unmatched style all take slot 3, and "700", for
     * example, gives fonts[6]. A null style throws NullPointerException from the string switch.
     */
    public static String pickVariant(String[] fonts, String style) {
        switch (style){
            case "100":
                return fonts[0];
            case "200":
                return fonts[1];
            case "300":
                return fonts[2];
            case "500":
                return fonts[4];
            case "600":
                return fonts[5];
            case "700":
                return fonts[6];
            case "800":
                return fonts[7];
            case "900":
                return fonts[8];
            case "bold":
                return fonts[9];
            case "400":
            case "regular":
            default:
                return fonts[3];
        }
    }

    /**
     * Both arguments must be non-null unless they are the same reference, because their fields are
     * read directly. Two nulls return true through the reference check.
     */
    public static boolean sameFont(FontStyle fontA, FontStyle fontB) {

        return fontA == fontB || (
        StringUtils.areEqual(fontA.typeface, fontB.typeface) &&
        StringUtils.areEqual(fontA.style, fontB.style) &&
        StringUtils.areEqual(fontA.size, fontB.size) &&
        StringUtils.areEqual(fontA.color, fontB.color));
    }

    /**
     * A null reference counts as empty, and so does an instance made with the no-argument
     * constructor, whose four fields all stay null.
     */
    public static boolean isEmpty(FontStyle fontA) {
        return fontA == null || (fontA.typeface == null && fontA.style == null && fontA.size == null && fontA.color == null);
    }

    @Override
    public String toString() {
        return "font: {"+typeface+"  "+style+"  "+size+"  "+color+"}";
    }


    public static final Creator<FontStyle> CREATOR = new Creator<FontStyle>() {
        @Override
        public FontStyle createFromParcel(Parcel in) {
            return new FontStyle(in);
        }

        @Override
        public FontStyle[] newArray(int size) {
            return new FontStyle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor, which reads typeface, style, size and
     * color in the same sequence. Changing one without the other shifts every value into the wrong
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeface);
        dest.writeString(style);
        dest.writeString(size);
        dest.writeString(color);
    }

    protected FontStyle(Parcel in) {
        typeface = in.readString();
        style = in.readString();
        size = in.readString();
        color = in.readString();
    }

}
