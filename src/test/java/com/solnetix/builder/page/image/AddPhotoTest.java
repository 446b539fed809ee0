/*
 * Checks that an image item receives photos first from the camera and then from the gallery, and
 * where each photo ends up: in the item's images array, as a scaled file in the app's pictures
 * folder, as a row in the website's library, and on the page. decodeSize reads only a file's
 * bounds, so the stored width and height can be compared with the real file without decoding its
 * pixels.
 */
package com.solnetix.builder.page.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.ViewGroup;

import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.List;

/** J38: add photos to a page from the camera and the gallery. */
public class AddPhotoTest extends PictureTest {

    @Test
    public void cameraPhotoThenGalleryPhotoMakeAnImageItem() throws Exception {
        openHomePage();
        // An image item dropped on the page opens the image menu; the camera takes a large photo.
        dropItem("ITEM_IMAGE");
        // ImageActivity opens from the dropped item, and takePhoto answers it with a 4000 by 3000
        // photo.
        ImageActivity image = openNext(main, ImageActivity.class);
        takePhoto(image, 4000, 3000);
        returnResult(main, image);

        List<JSONObject> items = rows("ITEM_IMAGE");
        assertEquals(1, items.size());
        // The new item sits under the page shown in pageList.
        assertEquals(pageList.getPageId(), items.get(0).getString("parent"));
        JSONObject photo = items.get(0).getJSONObject("data").getJSONArray("images").getJSONObject(0);
        assertEquals(appId, photo.getString("folder"));
        // The photo was shrunk into the app's pictures folder; the item holds its real size.
        BitmapFactory.Options size = decodeSize(photo.getString("value"));
        // A width under 4000 shows the file was scaled down, and the item's width and height must
        // match the file, not the camera's size.
        assertTrue(size.outWidth < 4000);
        assertEquals(photo.getInt("width"), size.outWidth);
        assertEquals(photo.getInt("height"), size.outHeight);
        // The library of the website holds the image.
        String libraryId = rows("LIB").get(0).getString("page_id");
        assertEquals("LIB:" + appId, rows("LIB").get(0).getString("ref"));
        assertEquals(libraryId, rows("LIB_IMG").get(0).getString("parent"));
        assertEquals(photo.getString("value"), rows("LIB_IMG").get(0).getJSONObject("data").getString("filename"));
        waitFor(() -> pageImages().size() == 1 && pageImages().get(0).getDrawable() != null);
        // A lone photo keeps its landscape shape on the page.
        ViewGroup.LayoutParams shape = pageImages().get(0).getLayoutParams();
        // Width over height must come to 4/3, about 1.33, within 0.02.
        assertEquals(4f / 3f, (float) shape.width / shape.height, 0.02f);

        // The item's add-photo button offers add or replace; add takes a photo from the gallery.
        pageList.findViewById(R.id.btnNewPhoto).performClick();
        // The popup's add option appends to the item rather than replacing its photo.
        choosePopup(context.getString(R.string.menu_title_add_image));
        image = openNext(main, ImageActivity.class);
        pickPhoto(image, "garden.jpg", 800, 600);
        returnResult(main, image);

        JSONArray images = rows("ITEM_IMAGE").get(0).getJSONObject("data").getJSONArray("images");
        // The new 800-wide photo is second in the array, and the library now holds two images.
        assertEquals(2, images.length());
        assertEquals(800, images.getJSONObject(1).getInt("width"));
        assertEquals(2, rows("LIB_IMG").size());
        waitFor(() -> pageImages().size() == 2 && pageImages().get(1).getDrawable() != null);
    }

    private BitmapFactory.Options decodeSize(String fileName) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        assertTrue(file.exists());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and builds no
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }
}
