package com.solnetix.builder.item.page.section;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON writers for page sections. Every write method that returns a string
 * mutates the supplied object and returns its string form, or {@code null} on a
 * {@link JSONException}.
 *
 * <p>Flags that are off are written as {@code null}, which removes the key.</p>
 */
public class SectionJsonWriter {

    /** Writes the header identity fields and the flat {@code style} block. */
    public static String writeSection(JSONObject section, String title,
                                      String folder, String icon, String iconData,
                                      String sectionBackgroundColor, String border, String corner,
                                      boolean isAvatar, String valignment, boolean hasMargin, boolean hasPadding,
                                      int column, String show) {
        try {
            section.put("title", title);
            section.put("iconFolder", folder);
            section.put("icon", icon);
            section.put("iconData", iconData);
            // A false flag stores null, which removes the key rather than storing false.
            section.put("isIconAvatar", isAvatar ? Boolean.TRUE : null);

            // The existing style block is reused, so keys not written here survive.
            JSONObject style = section.optJSONObject("style");
            if (style == null) {
                style = new JSONObject();
            }
            style.put("show", show);
            // Zero or negative columns remove the key; e.g. 3 is stored as 3, 0 drops "column".
            style.put("column", column > 0 ? Integer.valueOf(column) : null);
            style.put("alignment-vertical", valignment);
            style.put("has-margin", hasMargin ? Boolean.TRUE : null);
            style.put("has-padding", hasPadding ? Boolean.TRUE : null);
            style.put("border", border);
            style.put("corner", corner);
            section.put("style", style);

            // sectionBackgroundColor feeds the per-section override key.
            JSONObject styleMerge = section.optJSONObject("styleMerge");
            if (styleMerge == null) {
                styleMerge = new JSONObject();
            }
            styleMerge.put("section-background-color", sectionBackgroundColor);
            section.put("styleMerge", styleMerge);
            return section.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the background image folder, name and size; a size of zero removes
     * its key.
     */
    public static String withImage(JSONObject section, String icon, String iconFolder,
                                        int width, int height) {
        try {
            // The icon argument is stored under "backImgFolder" and iconFolder under "backImg",
            // the reverse of their names.
            section.put("backImgFolder", icon);
            section.put("backImg", iconFolder);
            // A zero size removes the key instead of storing 0; negative sizes are kept.
            if (width != 0) {
                section.put("backImgWidth", width);
            } else {
                section.remove("backImgWidth");
            }
            if (height != 0) {
                section.put("backImgHeight", height);
            } else {
                section.remove("backImgHeight");
            }
            return section.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Writes the back-image selection and its flags in the {@code style} block. */
    public static String writeBackStyle(JSONObject section, String type, boolean dark,
                                        boolean fixed, boolean useShare) {
        try {
            // Stored at section level, outside the style block, matching where the fragment reads
            // it back.
            section.put("isBackUseShare", useShare ? Boolean.TRUE : null);

            JSONObject style = section.optJSONObject("style");
            if (style == null) {
                style = new JSONObject();
            }
            style.put("back-img-type", type);
            style.put("is-back-dark", dark ? Boolean.TRUE : null);
            style.put("is-back-fixed", fixed ? Boolean.TRUE : null);
            section.put("style", style);
            return section.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Writes the page font color under {@code styleMerge}. */
    public static String writeFontColor(JSONObject section, String color) {
        try {
            JSONObject styleMerge = section.optJSONObject("styleMerge");
            if (styleMerge == null) {
                styleMerge = new JSONObject();
            }
            styleMerge.put("page-font-color", color);
            section.put("styleMerge", styleMerge);
            return section.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Writes the merged style block back onto the section. */
    static void writeStyleMerge(JSONObject jsonObject, JSONObject styleMerge) {
        try {
            jsonObject.put("styleMerge", styleMerge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
