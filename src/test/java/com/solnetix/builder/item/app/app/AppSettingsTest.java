/*
 * Drives the website settings screen end to end under Robolectric. Each test makes a site with
 * AppStateManager, opens the main screen and then the settings activity, and steps into a
 * sub-screen. It then returns that screen's result to settings and reads the stored JSON and row
 * columns back through the base helpers data, syncState and column. Saves finish after the tap, so
 * checks on storage, or on views that refresh after a save, poll with waitFor instead of asserting
 * at once. Drawer checks always read the MainActivity that closeSettings returns, never the one
 * opened first.
 */
package com.solnetix.builder.item.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerView;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.ColorPalettes;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.image.ImageActivity;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs J17-J19 and J21: name and description, logo, palette, language and custom code. */
public class AppSettingsTest extends AppSettingsBase {

    @Test
    public void renameIsStoredAndShownOnTheMainScreen() throws Exception {
        // The site starts with this name, so the settings screen must already show it before
        // anything is typed.
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        AppEditActivity edit = openSettings(main);
        assertEquals("Bakery Site", ((TextView) edit.findViewById(R.id.txtName)).getText().toString());

        edit.findViewById(R.id.divName).performClick();
        AppEditNameActivity name = openNext(edit, AppEditNameActivity.class);
        type(name, R.id.edtName, "Corner Bakery");
        type(name, R.id.edtDescription, "Fresh bread");
        // Tapping the toolbar's navigation icon is what ends the name screen here. returnResult
        // then hands its result intent to the settings activity, which does the storing.
        tapNavigation(name, R.id.toolbar_page);
        returnResult(edit, name);
        // The label only changes once the stored write is read back, so the test polls instead of
        // asserting straight after returnResult.
        waitFor(() -> "Corner Bakery".equals(((TextView) edit.findViewById(R.id.txtName)).getText().toString()));

        assertEquals("Corner Bakery", data(appId).getString("name"));
        assertEquals("Fresh bread", data(appId).getString("description"));
        // A freshly made site edited once ends at sync state 1. The template test below sets state
        // 0 first and ends at 2 instead.
        assertEquals(1, syncState(appId));

        // closeSettings gives back a new MainActivity, and the drawer name is read from that one.
        MainActivity restarted = closeSettings(main, edit);
        waitFor(() -> "Corner Bakery".equals(((TextView) restarted.findViewById(R.id.txtDrawerAppName)).getText().toString()));
    }

    @Test
    public void nameScreenRefusesEmptyAndOverlongNames() throws Exception {
        // The activity is built directly with only the name extra, so its field starts prefilled
        // without any stored site behind it.
        Intent intent = new Intent(context, AppEditNameActivity.class).putExtra("name", "Bakery Site");
        AppEditNameActivity name = Robolectric.buildActivity(AppEditNameActivity.class, intent).setup().get();
        TextInputLayout nameLayout = name.findViewById(R.id.edtName);
        assertEquals("Bakery Site", nameLayout.getEditText().getText().toString());

        type(name, R.id.edtName, "");
        tapNavigation(name, R.id.toolbar_page);
        // A refused name keeps the screen open. The error is read from the TextInputLayout, not
        // from the EditText inside it.
        assertFalse(name.isFinishing());
        assertEquals(context.getString(R.string.required), String.valueOf(nameLayout.getError()));

        // A 51-character name is refused with text_too_long, not required, so the two refusals set
        // different messages on the same layout.
        type(name, R.id.edtName, "x".repeat(51));
        tapNavigation(name, R.id.toolbar_page);
        assertFalse(name.isFinishing());
        assertEquals(context.getString(R.string.text_too_long), String.valueOf(nameLayout.getError()));
    }

    @Test
    public void settingsOfAMissingWebsiteCloseWithAMessage() throws Exception {
        // No site has this id, so the activity must close itself and leave a toast rather than
        // show empty fields.
        AppEditActivity edit = Robolectric.buildActivity(AppEditActivity.class,
                new Intent(context, AppEditActivity.class).putExtra("EXTRA_APP_ID", "no-such-app")).setup().get();
        // The lookup fails after setup returns, so finishing is polled rather than checked at
        // once.
        waitFor(edit::isFinishing);
        assertEquals(context.getString(R.string.website_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void templateDescriptionArchivesAndSyncedSiteIsMarkedModified() throws Exception {
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        // The site is put at sync state 0 with a timestamp, which is what makes the delete row
        // read unpublish and changes the state an edit leaves.
        PageTable.updateTimestampAndSyncState(context, appId, 0, 1000L);
        AppEditActivity edit = Robolectric.buildActivity(AppEditActivity.class,
                new Intent(context, AppEditActivity.class).putExtra("EXTRA_APP_ID", appId)).setup().get();
        // A non-empty name shows loading has finished before the delete row's label is compared.
        waitFor(() -> ((TextView) edit.findViewById(R.id.txtName)).getText().length() > 0);
        assertEquals(context.getString(R.string.unpublish_website), ((TextView) edit.findViewById(R.id.txtDelWeb)).getText().toString());

        edit.findViewById(R.id.divName).performClick();
        AppEditNameActivity name = openNext(edit, AppEditNameActivity.class);
        // The #template tag inside the description is what sets the visibility bits checked at the
        // end, and it sets nothing else in the name.
        type(name, R.id.edtDescription, "Sample shop #template");
        tapNavigation(name, R.id.toolbar_page);
        returnResult(edit, name);
        waitFor(() -> data(appId).optString("description").contains("#template"));

        // Starting from state 0, the edit leaves state 2 where a fresh site shows 1.
        assertEquals(2, syncState(appId));
        // shared (bit 2) and archived (bit 5)
        assertEquals((1 << 2) | (1 << 5), Integer.parseInt(column(appId, "visibility")));
    }

    @Test
    public void pickedColourIsStoredAndColoursTheDrawerHeader() throws Exception {
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        AppEditActivity edit = openSettings(main);

        edit.findViewById(R.id.imgPrimary1).performClick();
        settle();
        // settle lets the picker fragment commit, and it is then found by the library's fragment
        // tag.
        ColorPickerDialog picker = (ColorPickerDialog) edit.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // setColor with true notifies the dialog's listeners as a drag on the picker would, so the
        // positive button saves 0xFF336699.
        findView(dialog.getWindow().getDecorView(), ColorPickerView.class).setColor(0xFF336699, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The colour is stored as an eight-digit hex string with alpha first, so 0xFF336699
        // becomes #FF336699.
        waitFor(() -> "#FF336699".equals(data(appId).optString("paletteP1")));
        // Only the first primary changes, so paletteP2 still holds the second colour of palette
        // 10, the one the site was created with.
        assertTrue(ColorPalettes.paletteColors(10)[1].equalsIgnoreCase(data(appId).getString("paletteP2")));

        MainActivity restarted = closeSettings(main, edit);
        // The header takes StringUtils.darken of the first primary colour, not the colour itself.
        waitFor(() -> ((ColorDrawable) restarted.findViewById(R.id.divDrawerHeader).getBackground()).getColor()
                == StringUtils.darken(0xFF336699));
    }

    @Test
    public void chosenPaletteReplacesAllTenColours() throws Exception {
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        AppEditActivity edit = openSettings(main);

        edit.findViewById(R.id.btnChangePalette).performClick();
        // The palette button first shows a popup, and only its change-scheme entry opens
        // PaletteActivity.
        choosePopup(context.getString(R.string.menu_title_change_scheme));
        PaletteActivity palettes = openNext(edit, PaletteActivity.class);
        ViewGroup rows = palettes.findViewById(R.id.divPalette);
        // There is one row per palette, so tapping child 3 picks ColorPalettes.paletteColors(3).
        assertEquals(ColorPalettes.paletteCount(), rows.getChildCount());
        rows.getChildAt(3).performClick();
        returnResult(edit, palettes);

        String[] chosen = ColorPalettes.paletteColors(3);
        // The wait is on paletteS5, the tenth key; the loop below then checks all ten against the
        // palette in order.
        waitFor(() -> chosen[9].equalsIgnoreCase(data(appId).optString("paletteS5")));
        JSONObject data = data(appId);
        String[] keys = {"paletteP1", "paletteP2", "paletteP3", "paletteP4", "paletteP5",
                "paletteS1", "paletteS2", "paletteS3", "paletteS4", "paletteS5"};
        for (int i = 0; i < keys.length; i++) {
            // Both sides are upper-cased because hex letters may differ in case between the
            // palette table and the stored value.
            assertEquals(keys[i], chosen[i].toUpperCase(), data.getString(keys[i]).toUpperCase());
        }

        MainActivity restarted = closeSettings(main, edit);
        // After a full swap the header again shows the darkened first colour, chosen[0].
        waitFor(() -> ((ColorDrawable) restarted.findViewById(R.id.divDrawerHeader).getBackground()).getColor()
                == StringUtils.darken(Color.parseColor(chosen[0])));
    }

    @Test
    public void logoIsPickedThenDeleted() throws Exception {
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        AppEditActivity edit = openSettings(main);

        // the picture ImageActivity leaves in the app's pictures folder
        File picture = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "logo.png");
        // An 8 by 8 PNG is written first so the file named in the result exists when the settings
        // screen loads it.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView icon = edit.findViewById(R.id.imgIcon);
        // With no logo set, the icon shows the grey placeholder drawable.
        assertEquals(R.drawable.ic_image_grey600_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        // With no logo, the tap starts ImageActivity at once, with the IMAGE_MENU action and no
        // popup.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("IMAGE_MENU", pick.getAction());
        // what ImageActivity returns for a picked picture
        shadowOf(edit).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_IMAGE_FOLDER", appId).putExtra("EXTRA_IMAGE_FILENAME", "logo.png"));
        // The folder and the file name arrive as separate extras and are stored as iconFolder and
        // icon.
        waitFor(() -> "logo.png".equals(data(appId).optString("icon")));
        assertEquals(appId, data(appId).getString("iconFolder"));
        // Once the picture is loaded, the drawable no longer comes from the placeholder resource.
        waitFor(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_image_grey600_48dp);

        // With a logo present, the same tap shows a popup instead, and its delete entry removes
        // the icon key.
        edit.findViewById(R.id.imgIcon).performClick();
        choosePopup(context.getString(R.string.menu_title_delete_logo));
        waitFor(() -> !data(appId).has("icon"));
        assertEquals(R.drawable.ic_image_grey600_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // deleting opens no picker
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void languageAndCustomCodeAreStored() throws Exception {
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        AppEditActivity edit = openSettings(main);

        edit.findViewById(R.id.divAdv).performClick();
        AppEditAdvActivity adv = openNext(edit, AppEditAdvActivity.class);
        // The advanced screen opens with the stored lang value already in its field.
        assertEquals(data(appId).getString("lang"),
                ((TextInputLayout) adv.findViewById(R.id.edtLang)).getEditText().getText().toString());
        type(adv, R.id.edtLang, "pt");
        type(adv, R.id.edtCodeFooter, "<script>hello()</script>");
        tapNavigation(adv, R.id.toolbar_page);
        returnResult(edit, adv);
        waitFor(() -> "pt".equals(data(appId).optString("lang")));
        // The footer text is stored under the key code exactly as typed, markup included.
        assertEquals("<script>hello()</script>", data(appId).getString("code"));
        // Saving the advanced screen leaves other keys, such as name, untouched.
        assertEquals("Bakery Site", data(appId).getString("name"));
    }
}
