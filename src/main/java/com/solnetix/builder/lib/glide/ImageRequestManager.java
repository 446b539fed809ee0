package com.solnetix.builder.lib.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.j;
import com.bumptech.glide.n.h;
import com.bumptech.glide.n.m;
import com.bumptech.glide.q.f_2;

import java.io.File;

@SuppressWarnings("unchecked")
public class ImageRequestManager extends j {

    public ImageRequestManager(com.bumptech.glide.d_2 glide, h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> l(@NonNull Class<ResourceType> resourceClass) {
        return new ImageRequestBuilder<ResourceType>(a, this, resourceClass, b);
    }

    @NonNull
    @Override
    public ImageRequestBuilder<Bitmap> m() {
        return (ImageRequestBuilder<Bitmap>) super.m();
    }

    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> n() {
        return (ImageRequestBuilder<Drawable>) super.n();
    }

    @NonNull
    public ImageRequestBuilder<Drawable> loadFile(File bitmap) {

        return (ImageRequestBuilder<Drawable>) super.s(bitmap);
    }

    @NonNull
    public ImageRequestBuilder<Drawable> loadString(String str) {
        return (ImageRequestBuilder<Drawable>) super.t(str);
    }

    /**
     * Wraps plain options into ImageRequestOptions so later option calls keep the subclass type.
     */
    @Override
    protected void w(@NonNull f_2 options) {
        if (options instanceof ImageRequestOptions)
            super.w(options);
        else
            super.w(new ImageRequestOptions().b(options));
    }

}
