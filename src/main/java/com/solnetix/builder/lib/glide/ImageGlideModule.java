package com.solnetix.builder.lib.glide;

/**
 * Glide app module whose c() returns false, so manifest-declared modules are not parsed.
 */
public class ImageGlideModule extends com.bumptech.glide.o.a_2 {

    @Override
    public boolean c() {
        return false;
    }
}
