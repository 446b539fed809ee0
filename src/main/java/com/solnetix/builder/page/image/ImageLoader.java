/*
 * Binds an icon, described by folder, file name and data strings, to an ImageView. The actual load
 * is delegated to the common ImageLoader, while background, tint and visibility are handled around
 * it. bindIconObject and bindIconObjectWithFallback read those fields from a JSON object, with
 * missing ones defaulting to empty, and both end in bindIcon.
 */
package com.solnetix.builder.page.image;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.solnetix.wb.R;

import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

public class ImageLoader {

    /**
     * An empty file name shows defaultResId tinted, or hides the view when that id is 0. Otherwise
     * avatar icons get the avatar background clipped to its outline, and only the file name
     * "iconSvg" is tinted. The returned Disposable is null when nothing was loaded. iconFilename
     * must not be null, since isEmpty is called on it.
     */
    public static Disposable bindIcon(Context context, String iconFolder, String iconFilename, String iconData, boolean avatar, ImageView imageView, int tintColor, int defaultResId) {
        Disposable d = null;
        if (!iconFilename.isEmpty()) {
            if (avatar) {
                imageView.setBackgroundResource(R.drawable.avatar);
                imageView.setClipToOutline(true);
            } else {
                imageView.setBackground(null);
                imageView.setClipToOutline(false);
            }
            d = com.solnetix.builder.common.ImageLoader.loadImage(context, iconFolder, iconFilename, iconData, imageView);
            if (iconFilename.equals("iconSvg")) {
                imageView.setColorFilter(tintColor);
            } else {
                imageView.setColorFilter(0);
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            if (defaultResId != 0) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(defaultResId);
                imageView.setColorFilter(tintColor);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        return d;
    }

    public static Disposable bindIconObject(Context context, JSONObject sceneObj, ImageView imageView, int tintColor) {
        // With no fallback, an object without an icon file name hides the view.
        return bindIconObjectWithFallback(context, sceneObj, imageView, tintColor, 0);
    }

    public static Disposable bindIconObjectWithFallback(Context context, JSONObject sceneObj, ImageView imageView, int tintColor, int defaultResId) {
        String iconFolder = sceneObj.optString("iconFolder", "");
        String iconFilename = sceneObj.optString("icon", "");
        String iconData = sceneObj.optString("iconData", "");
        boolean isIconAvatar = sceneObj.optBoolean("isIconAvatar", false);
        return bindIcon(context, iconFolder, iconFilename, iconData, isIconAvatar, imageView, tintColor, defaultResId);
    }
}
