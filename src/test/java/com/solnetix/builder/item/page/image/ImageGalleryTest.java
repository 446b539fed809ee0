/*
 * Tests the image item through the full-screen viewer, the photo details editor and the list image
 * editor. It uses PictureTest's helpers: storeImageItem writes 800 by 600 JPEG files and stores a
 * single image item, and images() reads the images array of the first stored ITEM_IMAGE row. Each
 * test therefore stores exactly one image item. Viewer actions go through menu, which waits for
 * the shown photo to load before tapping.
 */
package com.solnetix.builder.item.page.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.solnetix.builder.page.image.ImageActivity;
import com.solnetix.builder.page.image.PictureTest;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** J38: manage an image gallery item in the full-screen viewer. */
public class ImageGalleryTest extends PictureTest {

    @Test
    public void viewerEditsReplacesAddsAndDeletesPhotos() throws Exception {
        createSite();
        storeImageItem("bread.jpg", "cake.jpg");
        openEditor();
        // Two stored photos should produce two visible image views inside the item's container.
        waitFor(() -> pageImages().size() == 2);

        // A tap on the second photo opens the viewer on it.
        pageImages().get(1).performClick();
        PageListImageActivity viewer = openNext(main, PageListImageActivity.class);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // The pager opens on index 1, which is the photo that was tapped.
        assertEquals(1, pager.getCurrentItem());

        // Caption, alt text and share flag of the shown photo.
        menu(viewer, R.id.action_edit);
        PageItemImageActivity details = openNext(viewer, PageItemImageActivity.class);
        ((TextInputLayout) details.findViewById(R.id.edtCaption)).getEditText().setText("Fresh cake");
        ((TextInputLayout) details.findViewById(R.id.edtWebAltText)).getEditText().setText("A cake");
        ((CheckBox) details.findViewById(R.id.chkImgShare)).setChecked(true);
        // The toolbar's navigation button saves the details, and returnResult delivers them to the
        // viewer.
        tapNavigation(details, R.id.toolbar_item);
        returnResult(viewer, details);
        assertTrue(visibleTexts(viewer).contains("Fresh cake"));
        JSONArray images = images();
        // The edits land on index 1 of the stored array, the photo the pager shows.
        assertEquals("Fresh cake", images.getJSONObject(1).getString("caption"));
        assertEquals("A cake", images.getJSONObject(1).getString("webAltText"));
        assertTrue(images.getJSONObject(1).getBoolean("useShare"));

        // Replace it with a camera photo: the caption stays with it.
        menu(viewer, R.id.action_replace_image);
        ImageActivity image = openNext(viewer, ImageActivity.class);
        // The camera returns a 640 by 480 photo, so the stored width changes from 800 to 640 and
        // the file name changes, while the caption stays.
        takePhoto(image, 640, 480);
        returnResult(viewer, image);
        images = images();
        assertNotEquals("cake.jpg", images.getJSONObject(1).getString("value"));
        assertEquals(640, images.getJSONObject(1).getInt("width"));
        assertEquals("Fresh cake", images.getJSONObject(1).getString("caption"));

        // Add a photo from the gallery; the viewer moves to it.
        menu(viewer, R.id.action_add_image);
        image = openNext(viewer, ImageActivity.class);
        // The gallery path first answers the storage permission request, then returns a 300 by 200
        // photo.
        pickPhoto(image, "pie.jpg", 300, 200);
        returnResult(viewer, image);
        assertEquals(3, images().length());
        // The added photo is appended as index 2, and the viewer moves to it.
        assertEquals(2, pager.getCurrentItem());

        // Delete the first photo after confirming.
        pager.setCurrentItem(0);
        menu(viewer, R.id.action_delete_image);
        // The deletion only happens after the positive button of the confirmation dialog is
        // pressed.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        images = images();
        assertEquals(2, images.length());
        // After removing index 0, the former second photo moves to the front.
        assertNotEquals("bread.jpg", images.getJSONObject(0).getString("value"));

        // Back on the page, the item shows the two photos left.
        tapNavigation(viewer, R.id.toolbar_page);
        returnResult(main, viewer);
        // The wait covers both the two remaining views and the second one's picture having loaded.
        waitFor(() -> pageImages().size() == 2 && pageImages().get(1).getDrawable() != null);
    }

    @Test
    public void photosAfterAnEntryWithoutFileStillShow() throws Exception {
        createSite();
        // storeImageItem writes no file for the empty name but still stores that entry first. The
        // page is expected to show views only for the two photos that have files.
        storeImageItem("", "bread.jpg", "cake.jpg");
        openEditor();
        waitFor(() -> pageImages().size() == 2);
    }

    @Test
    public void editorSetsTheLinkAndMarginOfAPhoto() throws Exception {
        createSite();
        storeImageItem("bread.jpg");
        openEditor();
        waitFor(() -> pageImages().size() == 1);

        // The item's edit button on the page list opens the list image editor.
        pageList.findViewById(R.id.btnItemEdit).performClick();
        PageItemListImageActivity editor = openNext(main, PageItemListImageActivity.class);
        ((CheckBox) editor.findViewById(R.id.chkNoMargin)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.chkClick)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.spnClick)).setSelection(1);
        // With click enabled and spinner position 1, the link row becomes visible, prefilled with
        // the https scheme prefix.
        settle();
        TextInputLayout link = editor.findViewById(R.id.edtLinkValue);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.divClickLink).getVisibility());
        assertEquals("https://", link.getEditText().getText().toString());

        // The link needs a value and a protocol.
        link.getEditText().setText("");
        tapAction(editor, R.string.confirm);
        // An empty link fails with the required error.
        assertEquals(context.getString(R.string.required), String.valueOf(link.getError()));
        link.getEditText().setText("bakery.example");
        tapAction(editor, R.string.confirm);
        // A host without a scheme fails with the protocol error, and the editor stays open.
        assertEquals(context.getString(R.string.invalid_url_protocol), String.valueOf(link.getError()));
        assertFalse(editor.isFinishing());

        link.getEditText().setText("https://bakery.example");
        tapAction(editor, R.string.confirm);
        returnResult(main, editor);
        // The first ITEM_IMAGE row is the only one this test stores.
        JSONObject data = rows("ITEM_IMAGE").get(0).getJSONObject("data");
        assertEquals("LINK", data.getString("clickType"));
        assertEquals("https://bakery.example", data.getJSONObject("clickData").getString("value"));
        // Choosing no margin removes the has-margin key rather than storing false.
        assertFalse(data.getJSONObject("style").has("has-margin"));

        // On the page a tap on the photo opens the link in the browser.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bakery.example"));
        // A registered handler lets the view intent resolve when the photo is tapped.
        installApp(browse, "browser");
        waitFor(() -> pageImages().size() == 1);
        pageImages().get(0).performClick();
        // Only the data Uri is compared, so it does not matter which app handles the intent.
        assertEquals(browse.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    /** Taps a toolbar action of the viewer once its photo has loaded (it ignores taps before). */
    private static void menu(PageListImageActivity viewer, int id) throws Exception {
        waitFor(() -> viewer.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ((Toolbar) viewer.findViewById(R.id.toolbar_page)).getMenu().performIdentifierAction(id, 0);
        // settle lets the action's dialog or started activity appear before the caller checks for
        // it.
        settle();
    }

    private JSONArray images() throws Exception {
        // get(0) assumes one image item is stored, as each test here does.
        return rows("ITEM_IMAGE").get(0).getJSONObject("data").getJSONArray("images");
    }
}
