/*
 * Glide creates this class by reflection during initialization and calls its hooks in turn. Option
 * setup and component registration go to one ImageGlideModule, which the constructor creates and
 * every hook reuses. The factory returned by getRequestManagerFactory replaces Glide's own
 * RequestManager construction.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.solnetix.builder.lib.glide.ImageGlideModule;
import com.solnetix.builder.lib.glide.ImageRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide looks up by name at start-up (what Glide's annotation processor would generate):
 * it hands every call on to ImageGlideModule and makes Glide create ImageRequestManager instances,
 * which GlideUtil relies on.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * The single delegate that applyOptions, registerComponents and isManifestParsingEnabled all
     * forward to.
     */
    private final ImageGlideModule appGlideModule;

    /**
     * Glide calls this constructor by reflection with the application context.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        // The context argument is not used; the delegate needs none to be built.
        appGlideModule = new ImageGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The delegate decides whether Glide also reads modules declared in the manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no other module class is excluded.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // Each call builds a new ImageRequestManager from exactly the arguments Glide
                // passes to the factory.
                return new ImageRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
