package com.solnetix.builder.lib.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide app module whose isManifestParsingEnabled() returns false, so manifest-declared modules
 * are not parsed.
 */
@GlideModule
public class ImageGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
