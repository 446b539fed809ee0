/*
 * Glide bitmap transformation that reduces images taller than a fixed height and passes shorter
 * ones through. Its disk cache key, equals and hashCode all depend on that height alone, so Glide
 * keeps separate cached results for each height.
 */
package com.solnetix.builder.lib.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

//  Scales a bitmap down to the given height, keeping its aspect ratio
public class BitmapHeightTransformation extends BitmapTransformation {

    private static final byte[] cacheKey = "com.bumptech.glide.transformations.BitmapHeightTransformation".getBytes(Key.CHARSET);

    private final int height;

    public BitmapHeightTransformation(int height) {
        this.height = height;
    }


    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(cacheKey);
        // Appends the height as four big-endian bytes, so transformations for heights 300 and 400
        // produce different cache entries.
        messageDigest.update(ByteBuffer.allocate(4).putInt(height).array());
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

        int dh = toTransform.getHeight();
        if (dh > 0 && height > 0) {
            float ratio = (float) height / dh;
            // Only shrinks: a 200-high source with height 300 gives ratio 1.5 and is returned
            // unchanged, and Glide's outWidth and outHeight are not used.
            if (ratio < 1) {
                // Example: an 800x600 source with height 300 gives ratio 0.5, width 400 and a
                // 400x300 result; a width that rounds to 0 keeps the original.
                int dw = Math.round(toTransform.getWidth() * ratio);
                if (dw > 0) {
                    return Bitmap.createScaledBitmap(toTransform, dw, height, true);
                }
            }
        }
        return toTransform;

    }

    /**
     * Must agree with updateDiskCacheKey() and hashCode(): equal exactly when the heights match.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapHeightTransformation
                && ((BitmapHeightTransformation) o).height == height;

    }

    @Override
    public int hashCode() {
        return Util.hashCode(2007337601, Util.hashCode(height));
    }


}
