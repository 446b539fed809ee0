package com.solnetix.builder.lib.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.f_2;
import com.bumptech.glide.s.k;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

//  Scales a bitmap down to the given height, keeping its aspect ratio
public class BitmapHeightTransformation extends com.bumptech.glide.load.n.c.e_2 {

    /**
     * Fixed id bytes fed into the cache key; two instances with the same height share cached
     * results.
     */
    private static final byte[] cacheKey = "com.bumptech.glide.transformations.BitmapHeightTransformation".getBytes(f_2.a);

    private final int height;

    public BitmapHeightTransformation(int height) {
        this.height = height;
    }


    /**
     * Must mix in height as well as the id, otherwise results for different heights would collide
     * in the cache.
     */
    @Override
    public void b(@NonNull MessageDigest messageDigest) {
        messageDigest.update(cacheKey);
        messageDigest.update(ByteBuffer.allocate(4).putInt(height).array());
    }

    @Override
    protected Bitmap c(@NonNull com.bumptech.glide.load.engine.z.e_2 pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

        int dh = toTransform.getHeight();
        if (dh > 0 && height > 0) {
            // Example: height 200 on a 800x400 bitmap gives ratio 0.5 and a 400x200 result.
            float ratio = (float) height / dh;
            if (ratio < 1) {
                int dw = Math.round(toTransform.getWidth() * ratio);
                if (dw > 0) {
                    return Bitmap.createScaledBitmap(toTransform, dw, height, true);
                }
            }
        }
        return toTransform;

    }

    /**
     * Must agree with b() and hashCode(): equal exactly when the heights match.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapHeightTransformation
                && ((BitmapHeightTransformation) o).height == height;

    }

    @Override
    public int hashCode() {
        return k.m(2007337601, k.l(height));
    }


}
