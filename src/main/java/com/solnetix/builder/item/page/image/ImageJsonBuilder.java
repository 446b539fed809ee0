package com.solnetix.builder.item.page.image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to build image JSON for page items.
 */
public class ImageJsonBuilder {

    /**
     * Builds JSON for image items with specified styling options.
     * 
     * @param imagesArray JSONArray of image items
     * @param hasMargin Whether to add margin
     * @param isImgThumb Whether to display as image thumbnails
     * @param column Number of columns (0 = not specified)
     * @param maxWidth Maximum width (0 = not specified)
     * @param maxHeight Maximum height (0 = not specified)
     * @param alignment Alignment (null = not specified)
     * @param clickType Click interaction type (null = not specified)
     * @param clickData Click interaction data (null = not specified)
     * @return JSON string or null if error occurs
     */
    public static String buildImagesJson(JSONArray imagesArray, 
                                         boolean hasMargin,
                                         boolean isImgThumb,
                                         int column,
                                         int maxWidth,
                                         int maxHeight,
                                         String alignment,
                                         String clickType,
                                         JSONObject clickData) {
        
        // Data object holding the click settings, the images and a "style" object. Style options
        // at 0, false or null are left out rather than written.
        JSONObject dataJson = new JSONObject();
        
        try {
            // putOpt skips null values, so a missing alignment or click setting leaves no key.
            dataJson.putOpt("clickType", clickType);
            dataJson.putOpt("clickData", clickData);
            dataJson.put("images", imagesArray);

            JSONObject style = new JSONObject();
            
            style.putOpt("alignment", alignment);
            
            if (column > 0) {
                style.put("column", column);
            }
            
            if (maxWidth > 0) {
                style.put("max-width", maxWidth);
            }
            
            if (maxHeight > 0) {
                style.put("max-height", maxHeight);
            }
            
            if (hasMargin) {
                style.put("has-margin", true);
            }
            
            if (isImgThumb) {
                style.put("is-img-thumb", true);
            }

            dataJson.put("style", style);
            
            return dataJson.toString();
            
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds JSON for a single image item.
     * 
     * @param folder Image folder
     * @param fileName Image filename
     * @param caption Image caption (can be null)
     * @param webAltText Web alt text (can be null)
     * @param useShare Whether image can be shared
     * @param width Image width
     * @param height Image height
     * @return JSONObject representing the image item, or null if error occurs
     */
    public static JSONObject buildImageItemJson(String folder,
                                                  String fileName,
                                                  String caption,
                                                  String webAltText,
                                                  boolean useShare,
                                                  int width,
                                                  int height) {
        JSONObject imageItem = new JSONObject();
        
        try {
            imageItem.putOpt("folder", folder);
            imageItem.putOpt("value", fileName);
            imageItem.putOpt("caption", caption);
            imageItem.putOpt("webAltText", webAltText);
            imageItem.putOpt("width", width);
            imageItem.putOpt("height", height);
            
            // useShare is written only when true. Readers default a missing key to false.
            if (useShare) {
                imageItem.putOpt("useShare", true);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return imageItem;
    }

    /**
     * Creates a default JSON structure for new image collections.
     * Includes default styling: margin, no thumbnails, max-height 600.
     * 
     * @param imagesArray JSONArray of image items
     * @return JSON string or null if error occurs
     */
    public static String buildDefaultImagesJson(JSONArray imagesArray) {
        return buildImagesJson(
            imagesArray,
            true,   // hasMargin
            false,  // isImgThumb
            0,      // column
            0,      // maxWidth
            600,    // maxHeight
            null,   // alignment
            null,   // clickType
            null    // clickData
        );
    }
}
