/*
 * RequestOptions subclass whose overrides only narrow return types to ImageRequestOptions, so
 * chained option calls keep this type. The casts assume the superclass returns this object or a
 * copy of the same class, while lock() returns this directly. ImageRequestManager converts its
 * default options into this type before storing them.
 */
package com.solnetix.builder.lib.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * @noinspection unused
 */
final public class ImageRequestOptions extends RequestOptions implements Cloneable {


    @Override
    public ImageRequestOptions optionalFitCenter() {
        // Fits the image inside the target only when a transformation exists for the decoded type.
        return (ImageRequestOptions) super.optionalFitCenter();
    }

    @Override
    public ImageRequestOptions override(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }

    @Override
    public ImageRequestOptions priority(Priority val) {
        return (ImageRequestOptions) super.priority(val);
    }

    @Override
    public <Y> ImageRequestOptions set(Option<Y> key, Y val) {
        // Stores a typed option value for whichever decoder or loader reads this key.
        return (ImageRequestOptions) super.set(key, val);
    }

    @Override
    public ImageRequestOptions signature(Key val) {
        return (ImageRequestOptions) super.signature(val);
    }

    @Override
    public ImageRequestOptions sizeMultiplier(float val) {
        return (ImageRequestOptions) super.sizeMultiplier(val);
    }

    @Override
    public ImageRequestOptions skipMemoryCache(boolean val) {
        return (ImageRequestOptions) super.skipMemoryCache(val);
    }

    @Override
    public ImageRequestOptions transform(Transformation<Bitmap> val) {
        return (ImageRequestOptions) super.transform(val);
    }

    @Override
    public ImageRequestOptions useAnimationPool(boolean val) {
        return (ImageRequestOptions) super.useAnimationPool(val);
    }

    @Override
    public ImageRequestOptions apply(BaseRequestOptions<?> val) {
        // Copies the values set in val onto these options, overriding matching earlier settings.
        return (ImageRequestOptions) super.apply(val);
    }

    @Override
    public ImageRequestOptions autoClone() {
        // After this call, each further change applies to a clone instead of changing these
        // options.
        return (ImageRequestOptions) super.autoClone();
    }

    @Override
    public ImageRequestOptions clone() {
        // Returns an independent copy that can be changed without touching these options.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions decode(Class<?> val) {
        return (ImageRequestOptions) super.decode(val);
    }

    @Override
    public ImageRequestOptions diskCacheStrategy(DiskCacheStrategy val) {
        // Sets which data, source or transformed result, is written to and read from the disk
        // cache.
        return (ImageRequestOptions) super.diskCacheStrategy(val);
    }

    @Override
    public ImageRequestOptions downsample(DownsampleStrategy val) {
        // Sets how the decoder reduces the source toward the requested size before transformations
        // run.
        return (ImageRequestOptions) super.downsample(val);
    }



    /**
     * Returns this rather than casting the super result, since super.lock() acts on this instance.
     */
    @Override
    public ImageRequestOptions lock() {

        super.lock();
        return this;

    }

    @Override
    public ImageRequestOptions optionalCenterCrop() {

        return (ImageRequestOptions) super.optionalCenterCrop();

    }

    @Override
    public ImageRequestOptions optionalCenterInside() {

        return (ImageRequestOptions) super.optionalCenterInside();
    }



}
