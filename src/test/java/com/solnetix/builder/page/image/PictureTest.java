package com.solnetix.builder.page.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnetix.builder.AppTest;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.ImageItems;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.main.PageFragment;
import com.solnetix.builder.storage.AppDatabase;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the image and icon tests: a stored website opened on its home page in the editor, and
 * the phone's camera and gallery apps answering the app's requests.
 */
public abstract class PictureTest extends AppTest {

    protected String appId;
    protected MainActivity main;
    protected PageFragment page;
    protected PageList pageList;

    /** Stores a website and opens its home page in the editor, as the launcher does. */
    protected void openHomePage() throws Exception {
        createSite();
        openEditor();
    }

    /** Stores a website; the phone has a camera and a gallery app. */
    protected void createSite() throws Exception {
        SystemPictures.install(context);
        appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
    }

    /**
     * Stores an image item on the home page holding photos (800 x 600) already in the app's
     * pictures folder, as an earlier import leaves them.
     */
    protected void storeImageItem(String... names) throws Exception {
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String homeId = pageIdOf(appId, "home");
        PageEntry item = null;
        for (String name : names) {
            if (!name.isEmpty()) SystemPictures.writeJpeg(new FileOutputStream(new File(pictures, name)), 800, 600);
            item = item == null ? ImageItems.newImageItem(homeId, 1f, appId, name, 800, 600)
                    : ImageItems.addImage(item, appId, name, 800, 600);
        }
        PageHelper.insertPage(context, item);
    }

    /** Opens the stored website's home page in the editor, as the launcher does. */
    protected void openEditor() throws Exception {
        showEditor(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Waits for the main screen to show its page in the editor and keeps the screen, page and list. */
    protected void showEditor(MainActivity activity) throws Exception {
        main = activity;
        waitFor(() -> (page = (PageFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PageFragment).findFirst().orElse(null)) != null);
        settle();
        pageList = page.getView().findViewById(R.id.page_list);
    }

    /** Drops a new item of the type at the top of the page, as the item toolbar's drag delivers it. */
    protected void dropItem(String type) {
        page.onItemAddedAt(pageList, type, pageList.getPageId(), 1f, 0);
    }

    /** Waits for the request the activity sends to another app (camera, gallery). */
    protected Intent awaitRequest(Activity activity, String action) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && action.equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getAction()));
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    /** Camera in ImageActivity's menu: the camera app takes a photo of the given size. */
    protected void takePhoto(ImageActivity image, int width, int height) throws Exception {
        image.findViewById(R.id.capture).performClick();
        Intent camera = awaitRequest(image, MediaStore.ACTION_IMAGE_CAPTURE);
        SystemPictures.answer(image, Activity.RESULT_OK, SystemPictures.takePhoto(context, camera, width, height));
        waitFor(image::isFinishing);
    }

    /** Gallery in ImageActivity's menu: storage permission granted, the gallery returns a photo. */
    protected void pickPhoto(ImageActivity image, String name, int width, int height) throws Exception {
        image.findViewById(R.id.phone_gallery).performClick();
        answerStorage(image, true);
        awaitRequest(image, Intent.ACTION_PICK);
        SystemPictures.answer(image, Activity.RESULT_OK, SystemPictures.pickPhoto(context.getCacheDir(), name, width, height));
        waitFor(image::isFinishing);
    }

    /** The system's dialog asking for the storage permission, answered "allow" or "deny". */
    protected void answerStorage(Activity activity, boolean allow) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, permissions[0]);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(permissions);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** The image views of the image items on the page, with the pictures they show. */
    protected List<ImageView> pageImages() {
        List<ImageView> images = new ArrayList<>();
        collectImages(pageList, images, false);
        return images;
    }

    private static void collectImages(View view, List<ImageView> images, boolean inItem) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (inItem && view instanceof ImageView) images.add((ImageView) view);
        if (view instanceof ViewGroup) {
            boolean inside = inItem || view.getId() == R.id.container_image;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectImages(((ViewGroup) view).getChildAt(i), images, inside);
            }
        }
    }

    /** The stored rows of the type, as JSON objects of their columns. */
    protected List<JSONObject> rows(String type) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        try (Cursor cursor = AppDatabase.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT page_id, parent, data, ref FROM Page WHERE type = ?", new String[]{type})) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("page_id", cursor.getString(0));
                row.put("parent", cursor.getString(1));
                row.put("data", cursor.getString(2) == null || cursor.getString(2).isEmpty()
                        ? new JSONObject() : new JSONObject(cursor.getString(2)));
                row.put("ref", cursor.getString(3));
                rows.add(row);
            }
        }
        return rows;
    }
}
