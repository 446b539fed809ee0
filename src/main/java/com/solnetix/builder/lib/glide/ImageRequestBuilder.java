package com.solnetix.builder.lib.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.h;
import com.bumptech.glide.i;
import com.bumptech.glide.j;
import com.bumptech.glide.load.f_2;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.k;

import java.io.File;

/**
 * Narrows every chained option to ImageRequestBuilder; each cast holds because the super call
 * returns this builder or a clone of it.
 */
@SuppressWarnings("unchecked")
public class ImageRequestBuilder<TranscodeType> extends i<TranscodeType> implements Cloneable {


    ImageRequestBuilder(@NonNull com.bumptech.glide.d_2 glide, j requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> o0(@Nullable com.bumptech.glide.q.e_2<TranscodeType> val) {
        // Returns this instead of the super result so the chained type stays ImageRequestBuilder.
        super.o0(val);
        return this;
    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> b(@NonNull com.bumptech.glide.q.a_2<?> requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    /**
     * Named wrapper over super.d().
     */
    public ImageRequestBuilder<TranscodeType> noTransition() {

        return (ImageRequestBuilder<TranscodeType>) super.d();
    }

    /**
     * Named wrapper over super.e().
     */
    public ImageRequestBuilder<TranscodeType> noAnimation() {

        return (ImageRequestBuilder<TranscodeType>) super.e();

    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> g(@NonNull Class<?> val) {
        return (ImageRequestBuilder<TranscodeType>) super.g(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> j(@NonNull com.bumptech.glide.load.engine.j val) {
        return (ImageRequestBuilder<TranscodeType>) super.j(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> k(@NonNull com.bumptech.glide.load.n.c.j val) {
        return (ImageRequestBuilder<TranscodeType>) super.k(val);
    }


    /**
     * Named wrapper over super.l().
     */
    public ImageRequestBuilder<TranscodeType> skipCache() {

        return (ImageRequestBuilder<TranscodeType>) super.l();

    }


    /**
     * Named wrapper over B0, which takes a listener.
     */
    public ImageRequestBuilder<TranscodeType> withListener(com.bumptech.glide.q.e_2<TranscodeType> listener) {

        return (ImageRequestBuilder<TranscodeType>) super.B0(listener);
    }


    /**
     * The load overrides return this after delegating, keeping the subclass type.
     */
    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> C0(@Nullable File val) {
        super.C0(val);
        return this;
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> D0(@Nullable Object val) {
        super.D0(val);
        return this;
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> E0(@Nullable String val) {
        super.E0(val);
        return this;
    }



    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> U() {
        return (ImageRequestBuilder<TranscodeType>) super.U();
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> V() {
        return (ImageRequestBuilder<TranscodeType>) super.V();
    }


    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> W() {
        return (ImageRequestBuilder<TranscodeType>) super.W();
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> Z(int width, int height) {
        return (ImageRequestBuilder<TranscodeType>) super.Z(width, height);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> a0(@NonNull h val) {
        return (ImageRequestBuilder<TranscodeType>) super.a0(val);
    }

    @NonNull
    @Override
    public <Y> ImageRequestBuilder<TranscodeType> f0(@NonNull g<Y> key, @NonNull Y val) {
        return (ImageRequestBuilder<TranscodeType>) super.f0(key, val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> g0(@NonNull f_2 val) {
        return (ImageRequestBuilder<TranscodeType>) super.g0(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> h0(float val) {
        return (ImageRequestBuilder<TranscodeType>) super.h0(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> i0(boolean val) {
        return (ImageRequestBuilder<TranscodeType>) super.i0(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> j0(@NonNull k<Bitmap> val) {
        return (ImageRequestBuilder<TranscodeType>) super.j0(val);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> n0(boolean val) {
        return (ImageRequestBuilder<TranscodeType>) super.n0(val);
    }

}
