/*
 * Edits the "images" array inside an image set's data JSON and returns a new PageEntry that copies
 * every field of the input except its data. Each edit returns null when the JSON cannot be read or
 * when nothing matched, so callers must check for null before saving. newImageItem builds a fresh
 * ITEM_IMAGE entry holding one image. Nothing here writes to storage.
 */
package com.solnetix.builder.common;

import com.solnetix.builder.item.page.image.ImageJsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageItems {

    public static PageEntry addImage(PageEntry imageSet, String imagePath, String imageName, int imageWidth, int imageHeight) {
        try {
            JSONObject data = imageSet.getDataJson();
            JSONArray imageList = data.optJSONArray("images");
            // A set with no "images" array gets a new one, so the first image added yields a
            // one-item list.
            if (imageList == null) {
                imageList = new JSONArray();
            }
            JSONObject newImage = ImageJsonBuilder.buildImageItemJson(imagePath, imageName, null, null, false, imageWidth, imageHeight);
            // New images go to the end of the list. Any JSONException while editing makes the
            // method return null.
            imageList.put(newImage);
            data.put("images", imageList);
            String imageData = data.toString();
            return new PageEntry(imageSet.pageId, imageSet.createDate, imageSet.timestamp, imageSet.type, imageSet.parent,
                    imageSet.order, imageSet.visibility, imageData, imageSet.ref, imageSet.state);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    public static PageEntry removeImage(PageEntry imageSet, String imagePath) {
        try {
            JSONObject data = imageSet.getDataJson();
            JSONArray imageList = data.optJSONArray("images");
            if (imageList == null) {
                return null;
            }
            JSONArray newImageList = new JSONArray();
            boolean fileFound = false;
            for (int i = 0; i < imageList.length(); i++) {
                JSONObject oldImage = imageList.getJSONObject(i);
                String useValue = oldImage.getString("value");
                // Every entry whose "value" equals imagePath is dropped, not just the first. For
                // example, values [a, b, a] with imagePath a leave [b]. An entry without "value"
                // throws and the method returns null.
                if (useValue != null && useValue.equals(imagePath)) {
                    fileFound = true;
                }
                else {
                    newImageList.put(oldImage);
                }
            }
            data.put("images", newImageList);
            // Returns null when no entry matched, and also when the set had no "images" array.
            if (fileFound) {
                String imageData = data.toString();
                return new PageEntry(imageSet.pageId, imageSet.createDate, imageSet.timestamp, imageSet.type, imageSet.parent,
                        imageSet.order, imageSet.visibility, imageData, imageSet.ref, imageSet.state);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    public static PageEntry newImageItem(String parentPage, float order, String imagePath, String imageName, int imageWidth, int imageHeight) {
        JSONArray imageList = new JSONArray();
        JSONObject newImage = ImageJsonBuilder.buildImageItemJson(imagePath, imageName, null, null, false, imageWidth, imageHeight);
        imageList.put(newImage);
        // The single image is wrapped by buildDefaultImagesJson. The returned entry is only built
        // here, with flags 0; the caller must insert it.
        String data = ImageJsonBuilder.buildDefaultImagesJson(imageList);
        int flags = 0;
        String type = "ITEM_IMAGE";
        PageEntry entry = PageHelper.newPage(type, parentPage, order, flags, data, "", "");
        return entry;
    }

    public static PageEntry updateImage(PageEntry entry, String oldImagePath, String newImagePath, String newImageName, int imageWidth, int imageHeight, String dest, String dToken, boolean shared) {
        try {
            JSONObject data = entry.getDataJson();
            JSONArray imageList = data.optJSONArray("images");
            JSONArray newImageList = new JSONArray();
            if (imageList != null) {
                boolean fileFound = false;
                for (int i = 0; i < imageList.length(); i++) {
                    JSONObject theImage = imageList.getJSONObject(i);
                    String useValue = theImage.getString("value");
                    // Every entry whose "value" equals oldImagePath is replaced in place by a new
                    // item carrying the new path, name, dest, token, shared flag and size, so the
                    // list order is kept. A null oldImagePath matches nothing.
                    if (oldImagePath != null && oldImagePath.equals(useValue)) {
                        theImage = ImageJsonBuilder.buildImageItemJson(newImagePath, newImageName, dest, dToken, shared, imageWidth, imageHeight);
                        fileFound = true;
                    }
                    newImageList.put(theImage);
                }
                // Without a match, the method returns null and the rebuilt list is not written
                // into the data.
                if (fileFound) {
                    data.put("images", newImageList);
                    String newData = data.toString();
                    return new PageEntry(entry.pageId, entry.createDate, entry.timestamp, entry.type, entry.parent, entry.order, entry.visibility,
                            newData, entry.ref, entry.state);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

}
