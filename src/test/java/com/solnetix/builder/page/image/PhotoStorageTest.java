/*
 * Checks that photos put on a page survive publishing and a move to a new device. A camera photo
 * and a gallery photo go into one image item, and their file names are read from the stored
 * LIB_IMG rows and their bytes from the pictures folder. Publishing must upload each file under
 * the app id with a fixed Cache-Control header. After the wipe the site is downloaded again and
 * every file must come back byte for byte.
 */
package com.solnetix.builder.page.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bumptech.glide.Glide;
import com.solnetix.backend.AwsStandIn;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.publish.PublishActivity;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J38 with J47 and J15: photos go to image storage on publish and come back on another device. */
public class PhotoStorageTest extends PictureTest {

    private static final String EMAIL = "ann@example.com";

    /**
     * Photos live in the app's external pictures folder, the same folder SystemPictures.takePhoto
     * writes into.
     */
    private File picture(String name) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
    }

    @Test
    public void photosUploadOnPublishAndDownloadOnAnotherDevice() throws Exception {
        createSite();
        signIn(EMAIL, "Ann");
        server.setPlan(EMAIL, "v4.starter.m", 30 * 86400);
        openEditor();
        dropItem("ITEM_IMAGE");
        ImageActivity image = openNext(main, ImageActivity.class);
        takePhoto(image, 1200, 900);
        returnResult(main, image);
        // The second photo joins through the page's new-photo button and the add-image popup, not
        // through another dropped item.
        pageList.findViewById(R.id.btnNewPhoto).performClick();
        choosePopup(context.getString(R.string.menu_title_add_image));
        image = openNext(main, ImageActivity.class);
        pickPhoto(image, "garden.jpg", 800, 600);
        returnResult(main, image);

        List<String> names = new ArrayList<>();
        List<byte[]> photos = new ArrayList<>();
        for (JSONObject row : rows("LIB_IMG")) {
            names.add(row.getJSONObject("data").getString("filename"));
            // The name just added is the last in the list; its file's bytes are kept to compare
            // with both the upload and the download.
            photos.add(Files.readAllBytes(picture(names.get(names.size() - 1)).toPath()));
        }
        assertEquals(2, names.size());

        // Publishing sends the rows, uploads both photos and goes on to the site's address.
        main.findViewById(R.id.actionPublishWeb).performClick();
        PublishActivity publish = openNext(main, PublishActivity.class);
        publish.findViewById(R.id.btnAction).performClick();
        // Publishing counts as done once the alias field shows; the upload checks below only run
        // after that.
        waitFor(() -> publish.findViewById(R.id.edtAlias) != null);
        assertFalse(visibleTexts(publish).contains(context.getString(R.string.upload_pending)));
        String bucket = context.getString(R.string.AWS_S3_BUCKET);
        for (int i = 0; i < 2; i++) {
            // Each photo is looked up at appId/filename in the app's bucket, and its bytes must
            // equal the local file's exactly.
            AwsStandIn.StoredObject stored = server.s3Object(bucket, appId + "/" + names.get(i));
            assertNotNull(names.get(i), stored);
            assertArrayEquals(photos.get(i), stored.bytes);
            assertEquals("public, max-age=31536000", stored.headers.get("Cache-Control"));
        }
        publish.finish();

        // A fresh device: no data, no picture files; the same user downloads the website.
        freshDevice();
        for (String name : names) {
            // delete must return true, which shows each file existed before the wipe and is gone
            // before the download starts.
            assertTrue(picture(name).delete());
        }
        // Glide is torn down so no image it held from the first editor can fill the new views.
        Glide.tearDown();
        signIn(EMAIL, "Ann");
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> start.findViewById(R.id.btnDownload) != null);
        start.findViewById(R.id.btnDownload).performClick();
        showEditor(openNext(start, MainActivity.class));
        // Both image views must get a drawable, and the files checked next must exist again
        // although they were deleted above.
        waitFor(() -> pageImages().size() == 2 && pageImages().get(0).getDrawable() != null
                && pageImages().get(1).getDrawable() != null);
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(photos.get(i), Files.readAllBytes(picture(names.get(i)).toPath()));
        }
    }
}
