/*
 * Callbacks through which the source menu asks its host to start camera capture or gallery
 * picking.
 */
package com.solnetix.builder.page.image;

public interface ImageSourceListener {
    void onCameraRequested();
    void onGalleryRequested();
}
