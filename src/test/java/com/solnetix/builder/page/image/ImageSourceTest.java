/*
 * Covers ways an image request ends without a photo: no camera app, a cancelled capture, refused
 * storage access, and a picked photo that no longer exists. Each path must either finish
 * ImageActivity or keep it open, as the case requires, and must leave no ITEM_IMAGE or LIB_IMG
 * rows and no image on the page.
 */
package com.solnetix.builder.page.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J38 error paths: no camera app, a cancelled photo, a refused permission, a photo that is gone. */
public class ImageSourceTest extends PictureTest {

    @Test
    public void photoWithoutCameraOrCancelledAddsNothing() throws Exception {
        openHomePage();
        // With the camera removed, the screen shows no_camera_app and finishes at once with result
        // code 1.
        SystemPictures.removeCamera(context);
        dropItem("ITEM_IMAGE_PHOTO");
        ImageActivity image = openNext(main, ImageActivity.class);
        assertEquals(context.getString(R.string.no_camera_app), ShadowToast.getTextOfLatestToast());
        assertTrue(image.isFinishing());
        assertEquals(1, shadowOf(image).getResultCode());
        returnResult(main, image);

        // The camera is added back, so the second drop reaches an ACTION_IMAGE_CAPTURE request,
        // which is then cancelled.
        SystemPictures.addCamera(context);
        dropItem("ITEM_IMAGE_PHOTO");
        image = openNext(main, ImageActivity.class);
        awaitRequest(image, MediaStore.ACTION_IMAGE_CAPTURE);
        SystemPictures.answer(image, Activity.RESULT_CANCELED, null);
        assertTrue(image.isFinishing());
        returnResult(main, image);

        assertEquals(0, rows("ITEM_IMAGE").size());
        assertEquals(0, rows("LIB_IMG").size());
        assertTrue(pageImages().isEmpty());
    }

    @Test
    public void galleryNeedsThePermissionAndAStoredPhoto() throws Exception {
        openHomePage();
        dropItem("ITEM_IMAGE");
        ImageActivity image = openNext(main, ImageActivity.class);
        image.findViewById(R.id.phone_gallery).performClick();
        // Refusing storage access shows permission_denied and keeps the screen open for another
        // try.
        answerStorage(image, false);
        assertEquals(context.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // No gallery was started: the last request is still the page's own for this screen.
        assertEquals("IMAGE_MENU", shadowOf(image).peekNextStartedActivityForResult().intent.getAction());
        assertFalse(image.isFinishing());

        image.findViewById(R.id.phone_gallery).performClick();
        answerStorage(image, true);
        awaitRequest(image, Intent.ACTION_PICK);
        // With permission granted, the pick returns a photo that is gone; the screen finishes with
        // result code 3 and nothing is stored.
        SystemPictures.answer(image, Activity.RESULT_OK, SystemPictures.pickRemoved());
        waitFor(image::isFinishing);
        assertEquals(3, shadowOf(image).getResultCode());
        returnResult(main, image);
        assertEquals(0, rows("ITEM_IMAGE").size());
        assertEquals(0, rows("LIB_IMG").size());
    }
}
