/*
 * Tests the global style screen opened from website settings. Every change there is written at
 * once into the styleMerge object of the site's data. Colours are stored as palette key names such
 * as paletteP4, not as colour values. Both the reopened style screen and the main page read those
 * keys back. Colour and font pickers are dialog fragments looked up by tag, and each style section
 * is filled the first time its button is tapped.
 */
package com.solnetix.builder.item.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.main.PageFragment;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;

/** Job J20: the website's global styles. */
public class AppStyleTest extends AppSettingsBase {

    /**
     * settle lets the dialog fragment commit before its tag is looked up. If the tag were absent,
     * the cast would yield null and getDialog would throw.
     */
    private static Dialog dialogOf(AppEditStyleActivity style, String tag) throws Exception {
        settle();
        return ((DialogFragment) style.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Until a style is changed there is no styleMerge object, so an empty one lets callers use
     * optString and isNull without null checks.
     */
    private JSONObject styleMerge(String appId) throws Exception {
        JSONObject merge = data(appId).optJSONObject("styleMerge");
        return merge != null ? merge : new JSONObject();
    }

    @Test
    public void pageStylesAreStoredAndShownOnTheMainScreen() throws Exception {
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        AppEditActivity edit = openSettings(main);
        edit.findViewById(R.id.divStyle).performClick();
        AppEditStyleActivity style = openNext(edit, AppEditStyleActivity.class);
        ViewGroup page = style.findViewById(R.id.divPage);

        // background colour: a palette swatch
        page.getChildAt(0).performClick();
        // The swatch stores the key paletteP4, not its colour value.
        dialogOf(style, "COLOR_PICKER").findViewById(R.id.imgPrimary4).performClick();
        waitFor(() -> "paletteP4".equals(styleMerge(appId).optString("page-background-color")));

        // page font: typeface and size from the font picker
        page.getChildAt(1).performClick();
        Dialog fonts = dialogOf(style, "FONT_PICKER");
        Spinner typefaces = fonts.findViewById(R.id.spnTypeface);
        // Typefaces fill the spinner later, so its three entries must be present before position 1
        // is selected.
        waitFor(() -> typefaces.getCount() == 3);
        typefaces.setSelection(1);
        ((EditText) fonts.findViewById(R.id.edtSize)).setText("18");
        fonts.findViewById(R.id.btnOk).performClick();
        // Typeface and size are both stored when OK is tapped; the size is kept as the typed
        // string "18".
        waitFor(() -> "DejaVu Serif".equals(styleMerge(appId).optString("page-font-typeface")));
        assertEquals("18", styleMerge(appId).getString("page-font-size"));
        assertEquals("DejaVu Serif", ((TextView) page.findViewById(R.id.widgetFontTxtTypeface)).getText().toString());

        // maximum width
        Spinner width = page.findViewById(R.id.spnWidthMax);
        // Position 3 of the width spinner is stored as 1200px.
        width.setSelection(3);
        waitFor(() -> "1200px".equals(styleMerge(appId).optString("page-max-width")));
        // Each change is saved while the style screen is still open, and the site is already at
        // sync state 1 before leaving it.
        assertEquals(1, syncState(appId));

        tapNavigation(style, R.id.toolbar_page);
        returnResult(edit, style);
        // opened again, the screen shows what is stored
        edit.findViewById(R.id.divStyle).performClick();
        AppEditStyleActivity again = openNext(edit, AppEditStyleActivity.class);
        ViewGroup stored = again.findViewById(R.id.divPage);
        // The colour row shows the palette slot's name, not a hex value.
        assertEquals(context.getString(R.string.palette_primary_color_4),
                ((TextView) stored.findViewById(R.id.txtWidgetColorLabel)).getText().toString());
        assertEquals("DejaVu Serif", ((TextView) stored.findViewById(R.id.widgetFontTxtTypeface)).getText().toString());
        assertEquals(3, ((Spinner) stored.findViewById(R.id.spnWidthMax)).getSelectedItemPosition());
        tapNavigation(again, R.id.toolbar_page);

        MainActivity restarted = waitForHome(closeSettings(main, edit));
        // The home page is the PageFragment among the restarted activity's fragments.
        Fragment home = restarted.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PageFragment).findFirst().get();
        // The colour for paletteP4 is resolved through AppSession, showing the page background
        // follows the stored key.
        assertEquals(AppSession.getInstance(context).getColor("paletteP4"),
                ((ColorDrawable) home.getView().getBackground()).getColor());
    }

    @Test
    public void everyStyleSectionOpensAndSaves() throws Exception {
        String appId = AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity main = openMain();
        AppEditActivity edit = openSettings(main);
        edit.findViewById(R.id.divStyle).performClick();
        AppEditStyleActivity style = openNext(edit, AppEditStyleActivity.class);

        // Each pair holds a section's header button and the container it fills.
        int[][] sections = {{R.id.btnText, R.id.divText}, {R.id.btnLink, R.id.divLink},
                {R.id.btnButton, R.id.divButton}, {R.id.btnForm, R.id.divForm}, {R.id.btnNav, R.id.divNav}};
        for (int[] section : sections) {
            style.findViewById(section[0]).performClick();
            ViewGroup content = style.findViewById(section[1]);
            assertEquals(View.VISIBLE, content.getVisibility());
            // A section counts as built only when its container holds widgets after the tap.
            assertTrue(content.getChildCount() > 0);
        }
        // a second tap closes a section without building it again
        ViewGroup text = style.findViewById(R.id.divText);
        int widgets = text.getChildCount();
        style.findViewById(R.id.btnText).performClick();
        style.findViewById(R.id.btnText).performClick();
        // Two taps close and reopen the section, so an equal count shows the widgets were kept
        // rather than added twice.
        assertEquals(widgets, text.getChildCount());

        // heading 1 colour through its font widget, the button border through its radio group
        ViewGroup heading1 = (ViewGroup) text.getChildAt(1);
        heading1.findViewById(R.id.btnColor).performClick();
        dialogOf(style, "COLOR_PICKER").findViewById(R.id.imgSecondary1).performClick();
        waitFor(() -> "paletteS1".equals(styleMerge(appId).optString("text-h1-font-color")));
        ((RadioButton) style.findViewById(R.id.divButton).findViewById(R.id.border_large)).performClick();
        waitFor(() -> "BORDER_LARGE".equals(styleMerge(appId).optString("button-border")));
        // Changing the heading colour leaves the paragraph colour unset.
        assertTrue(styleMerge(appId).isNull("text-p-font-color"));
    }
}
