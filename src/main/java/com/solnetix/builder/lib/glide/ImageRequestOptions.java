package com.solnetix.builder.lib.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.h;
import com.bumptech.glide.load.engine.j;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.k;
import com.bumptech.glide.q.f_2;

/**
 * @noinspection unused
 */
final public class ImageRequestOptions extends f_2 implements Cloneable {


    @Override
    public ImageRequestOptions W() {
        return (ImageRequestOptions) super.W();
    }

    @Override
    public ImageRequestOptions Z(int width, int height) {
        return (ImageRequestOptions) super.Z(width, height);
    }

    @Override
    public ImageRequestOptions a0(h val) {
        return (ImageRequestOptions) super.a0(val);
    }

    @Override
    public <Y> ImageRequestOptions f0(g<Y> key, Y val) {
        return (ImageRequestOptions) super.f0(key, val);
    }

    @Override
    public ImageRequestOptions g0(com.bumptech.glide.load.f_2 val) {
        return (ImageRequestOptions) super.g0(val);
    }

    @Override
    public ImageRequestOptions h0(float val) {
        return (ImageRequestOptions) super.h0(val);
    }

    @Override
    public ImageRequestOptions i0(boolean val) {
        return (ImageRequestOptions) super.i0(val);
    }

    @Override
    public ImageRequestOptions j0(k<Bitmap> val) {
        return (ImageRequestOptions) super.j0(val);
    }

    @Override
    public ImageRequestOptions n0(boolean val) {
        return (ImageRequestOptions) super.n0(val);
    }

    @Override
    public ImageRequestOptions b(com.bumptech.glide.q.a_2<?> val) {
        return (ImageRequestOptions) super.b(val);
    }

    @Override
    public ImageRequestOptions c() {
        return (ImageRequestOptions) super.c();
    }

    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions g(Class<?> val) {
        return (ImageRequestOptions) super.g(val);
    }

    @Override
    public ImageRequestOptions j(j val) {
        return (ImageRequestOptions) super.j(val);
    }

    @Override
    public ImageRequestOptions k(com.bumptech.glide.load.n.c.j val) {
        return (ImageRequestOptions) super.k(val);
    }



    /**
     * Returns this rather than casting the super result, since super.T() acts on this instance.
     */
    @Override
    public ImageRequestOptions T() {

        super.T();
        return this;

    }

    @Override
    public ImageRequestOptions U() {

        return (ImageRequestOptions) super.U();

    }

    @Override
    public ImageRequestOptions V() {

        return (ImageRequestOptions) super.V();
    }



}
