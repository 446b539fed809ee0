/*
 * Glide RequestBuilder subclass that re-declares the fluent builder methods so each returns
 * ImageRequestBuilder, letting chained calls keep this type. Most overrides cast the superclass
 * result, which assumes the superclass returns this builder or an instance of the same class.
 * addListener and the load overloads instead call super and return this. Instances come from
 * ImageRequestManager.as, which passes the Glide instance, the owning manager, the target class
 * and the context through the constructor.
 */
package com.solnetix.builder.lib.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

@SuppressWarnings("unchecked")
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {


    /**
     * Package-private: code outside this package gets builders through ImageRequestManager.
     */
    ImageRequestBuilder(@NonNull Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> val) {
        // Adds to any listeners already set, unlike listener(), which replaces them.
        super.addListener(val);
        return this;
    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this builder's options, and values set in requestOptions
        // override earlier ones.
        return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> centerCrop() {

        return (ImageRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> centerInside() {

        return (ImageRequestBuilder<TranscodeType>) super.centerInside();

    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // Copies the builder so the copy can be changed without affecting this one.
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> decode(@NonNull Class<?> val) {
        return (ImageRequestBuilder<TranscodeType>) super.decode(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy val) {
        return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy val) {
        return (ImageRequestBuilder<TranscodeType>) super.downsample(val);
    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> fitCenter() {

        return (ImageRequestBuilder<TranscodeType>) super.fitCenter();

    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {

        // Replaces all listeners with this one, and null clears them.
        return (ImageRequestBuilder<TranscodeType>) super.listener(listener);
    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> load(@Nullable File val) {
        super.load(val);
        return this;
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> load(@Nullable Object val) {
        // Accepts any model Glide has a loader for; the File and String overloads cover the common
        // cases with typed parameters.
        super.load(val);
        return this;
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> load(@Nullable String val) {
        super.load(val);
        return this;
    }



    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional variants apply the transformation only for resource types that support it,
        // without failing for others.
        return (ImageRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> optionalCenterInside() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> optionalFitCenter() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> override(int width, int height) {
        // Fixes the load size in pixels instead of taking it from the target view.
        return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> priority(@NonNull Priority val) {
        return (ImageRequestBuilder<TranscodeType>) super.priority(val);
    }

    @NonNull
    @Override
    public <Y> ImageRequestBuilder<TranscodeType> set(@NonNull Option<Y> key, @NonNull Y val) {
        return (ImageRequestBuilder<TranscodeType>) super.set(key, val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> signature(@NonNull Key val) {
        // Adds a key to the cache key, so changing it forces a fresh load for the same model.
        return (ImageRequestBuilder<TranscodeType>) super.signature(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> sizeMultiplier(float val) {
        // Scales the target size: 0.5 with a 200x200 target loads at 100x100.
        return (ImageRequestBuilder<TranscodeType>) super.sizeMultiplier(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean val) {
        // Passing true bypasses the memory cache for this request.
        return (ImageRequestBuilder<TranscodeType>) super.skipMemoryCache(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> val) {
        return (ImageRequestBuilder<TranscodeType>) super.transform(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> useAnimationPool(boolean val) {
        return (ImageRequestBuilder<TranscodeType>) super.useAnimationPool(val);
    }

}
