package com.solnetix.builder.page.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.solnetix.builder.item.app.app.AppEditActivity;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;

/** J18: the website's logo, added from the camera, replaced from the gallery, then deleted. */
public class LogoTest extends PictureTest {

    @Test
    public void logoAddedReplacedAndDeleted() throws Exception {
        openHomePage();
        main.findViewById(R.id.actionSettings).performClick();
        AppEditActivity settings = launchNext(main, AppEditActivity.class);
        ImageView logo = settings.findViewById(R.id.imgIcon);
        waitFor(() -> settings.findViewById(R.id.txtName) != null && logo.hasOnClickListeners());
        Object placeholder = shadowOf(logo.getDrawable()).getCreatedFromResId();

        // Without a logo a tap goes straight to the image menu.
        logo.performClick();
        ImageActivity image = launchNext(settings, ImageActivity.class);
        takePhoto(image, 1200, 900);
        returnResult(settings, image);
        JSONObject app = rows("APP").get(0).getJSONObject("data");
        assertEquals(appId, app.getString("iconFolder"));
        String first = app.getString("icon");
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() > 0
                && !placeholder.equals(shadowOf(logo.getDrawable()).getCreatedFromResId()));

        // With a logo the tap offers replace or delete.
        waitFor(() -> logo.hasOnClickListeners());
        logo.performClick();
        clickPopupItem(R.string.menu_title_replace_logo);
        image = launchNext(settings, ImageActivity.class);
        pickPhoto(image, "shop-sign.jpg", 500, 500);
        returnResult(settings, image);
        app = rows("APP").get(0).getJSONObject("data");
        assertNotEquals(first, app.getString("icon"));
        assertEquals(2, rows("LIB_IMG").size());

        logo.performClick();
        clickPopupItem(R.string.menu_title_delete_logo);
        app = rows("APP").get(0).getJSONObject("data");
        assertFalse(app.has("icon"));
        assertFalse(app.has("iconFolder"));
        assertEquals(placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
