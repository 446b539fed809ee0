/*
 * Sets a website's logo from the settings screen with a camera photo, then replaces it from the
 * gallery. The placeholder's resource id is kept so the test can tell when the logo view has
 * switched to the saved photo. Both photos are stored in the APP row's icon fields and in the
 * library.
 */
package com.solnetix.builder.page.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.solnetix.builder.item.app.app.AppEditActivity;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;

/**
 * J18: the website's logo through the image menu, added from the camera and replaced from the
 * gallery (deleting it is in AppSettingsTest).
 */
public class LogoTest extends PictureTest {

    @Test
    public void logoFromCameraThenReplacedFromGallery() throws Exception {
        openHomePage();
        main.findViewById(R.id.actionSettings).performClick();
        AppEditActivity settings = openNext(main, AppEditActivity.class);
        ImageView logo = settings.findViewById(R.id.imgIcon);
        // The logo takes taps only once the screen has loaded, so the test waits for its click
        // listener.
        waitFor(logo::hasOnClickListeners);
        Object placeholder = shadowOf(logo.getDrawable()).getCreatedFromResId();

        // Without a logo a tap goes straight to the image menu.
        logo.performClick();
        ImageActivity image = openNext(settings, ImageActivity.class);
        takePhoto(image, 1200, 900);
        returnResult(settings, image);
        JSONObject app = rows("APP").get(0).getJSONObject("data");
        // The icon is stored as a folder, the app id, plus a file name, which is kept for
        // comparison after the replacement.
        assertEquals(appId, app.getString("iconFolder"));
        String first = app.getString("icon");
        // Saved and read back, the screen shows the photo instead of the placeholder.
        waitFor(() -> settings.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && logo.getDrawable() instanceof BitmapDrawable
                && !placeholder.equals(shadowOf(logo.getDrawable()).getCreatedFromResId()));

        // With a logo the tap offers replace or delete.
        logo.performClick();
        choosePopup(context.getString(R.string.menu_title_replace_logo));
        image = openNext(settings, ImageActivity.class);
        pickPhoto(image, "shop-sign.jpg", 500, 500);
        returnResult(settings, image);
        app = rows("APP").get(0).getJSONObject("data");
        // A different file name and a second LIB_IMG row show that replacing adds a new library
        // image rather than overwriting the first.
        assertNotEquals(first, app.getString("icon"));
        assertEquals(2, rows("LIB_IMG").size());
    }
}
