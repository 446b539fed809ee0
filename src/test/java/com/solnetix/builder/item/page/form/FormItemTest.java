/*
 * Covers the form item's own lifecycle in the page editor: dropping it from the item toolbar with
 * default settings, editing those settings, refusing invalid values, and deleting it.
 * settingsOfStoredForm prepares a stored form and opens its settings screen, and it records the
 * main screen in the shared field so a test can hand the settings result back with returnResult.
 * Stored state is checked by reading the form's data row, found as the home page's FORM child.
 */
package com.solnetix.builder.item.page.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.solnetix.builder.item.form.FormAppTest;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.pages.PagesActivity;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J40, the form itself: dropped from the page editor's item toolbar, its settings edited or refused, deleted. */
public class FormItemTest extends FormAppTest {

    /**
     * Set by each test or by settingsOfStoredForm before any result is returned to it.
     */
    private MainActivity main;

    /**
     * Returns null when the layout shows no error, so assertions can compare error text directly.
     */
    private static String error(FormItemFormActivity settings, int layoutId) {
        CharSequence error = ((TextInputLayout) settings.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /** The home page in edit mode with a form as the editor drops it, and its settings opened by its edit button. */
    private FormItemFormActivity settingsOfStoredForm() throws Exception {
        localSite();
        // The form is stored with a message confirmation, so the other confirmation kinds are
        // reached later only by changing the spinner.
        storeForm(new JSONObject(FormItemJson.buildJson("Contact", null, "message", "Thanks",
                null, null, null, "Send", "Required", "Invalid", "Error", null, null, null)));
        main = openMain();
        // The page shows only this form, so the first btnItemEdit found belongs to it.
        main.findViewById(R.id.btnItemEdit).performClick();
        return openNext(main, FormItemFormActivity.class);
    }

    @Test
    public void formDroppedFromTheItemToolbarThenItsSettingsSaved() throws Exception {
        localSite();
        main = openMain();
        main.findViewById(R.id.btnAdd).performClick();
        settle();
        PageList page = main.findViewById(R.id.page_list);
        // The tile tagged FORM is dropped five pixels above the list's bottom, placing the form
        // after any existing items.
        drag(tagged(main.getWindow().getDecorView(), "FORM"), page, page.getHeight() - 5);
        settle();
        String formId = childId(pageIdOf(appId, "home"), "FORM");
        JSONObject stored = data(formId);
        // A dropped form is stored at once with the default name, a message confirmation and the
        // default button label, before its settings are ever opened.
        assertEquals(main.getString(R.string.default_form_name), stored.getString("name"));
        assertEquals("message", stored.getString("confirmationType"));
        assertEquals(main.getString(R.string.form_btn_label_default), stored.getString("btnLabel"));
        assertTrue(visibleTexts(main).containsAll(Arrays.asList(main.getString(R.string.item_add_field),
                main.getString(R.string.form_btn_label_default))));

        main.findViewById(R.id.btnItemEdit).performClick();
        FormItemFormActivity settings = openNext(main, FormItemFormActivity.class);
        type(settings, R.id.edtName, "Contact");
        ((CheckBox) settings.findViewById(R.id.chkSendEmail)).setChecked(true);
        type(settings, R.id.edtEmailTo, "ana@example.org");
        type(settings, R.id.edtMessageValue, "Thanks, we got it");
        type(settings, R.id.edtBtnLabel, "Send it");
        tapAction(settings, R.string.confirm);
        // Saving happens only after the result reaches the main screen; settle lets that write
        // finish before the row is read.
        returnResult(main, settings);
        settle();
        stored = data(formId);
        assertEquals("Contact", stored.getString("name"));
        assertEquals("ana@example.org", stored.getString("emailTo"));
        assertEquals("Thanks, we got it", stored.getString("confirmationMessageValue"));
        assertTrue(visibleTexts(main).contains("Send it"));
    }

    @Test
    public void formSettingsRefuseAnEmptyNameABadAddressAndALinkWithoutProtocol() throws Exception {
        FormItemFormActivity settings = settingsOfStoredForm();
        type(settings, R.id.edtName, "");
        tapAction(settings, R.string.confirm);
        // Each refusal is checked on the field's own error, and confirming goes on failing until
        // that field is fixed.
        assertEquals(settings.getString(R.string.required), error(settings, R.id.edtName));

        type(settings, R.id.edtName, "Contact");
        ((CheckBox) settings.findViewById(R.id.chkSendEmail)).setChecked(true);
        type(settings, R.id.edtEmailTo, "ana@");
        tapAction(settings, R.string.confirm);
        assertEquals(settings.getString(R.string.email_invalid), error(settings, R.id.edtEmailTo));

        type(settings, R.id.edtEmailTo, "ana@example.org");
        ((Spinner) settings.findViewById(R.id.spnConfirmation)).setSelection(1);
        settle();
        type(settings, R.id.edtLinkValue, "www.example.org");
        tapAction(settings, R.string.confirm);
        assertEquals(settings.getString(R.string.invalid_url_protocol), error(settings, R.id.edtLinkValue));
        assertFalse(settings.isFinishing());

        type(settings, R.id.edtLinkValue, "https://example.org/thanks");
        tapAction(settings, R.string.confirm);
        returnResult(main, settings);
        JSONObject stored = data(childId(pageIdOf(appId, "home"), "FORM"));
        // The spinner choice is stored as confirmationType link, and the address as
        // confirmationLinkValue.
        assertEquals("link", stored.getString("confirmationType"));
        assertEquals("https://example.org/thanks", stored.getString("confirmationLinkValue"));
    }

    @Test
    public void pageConfirmationNeedsAPagePickedFromTheList() throws Exception {
        FormItemFormActivity settings = settingsOfStoredForm();
        ((Spinner) settings.findViewById(R.id.spnConfirmation)).setSelection(2);
        settle();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(PagesActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("EXTRA_TYPE", -1));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_CANCELED, null);
        tapAction(settings, R.string.confirm);
        assertEquals(settings.getString(R.string.page_not_informed), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.divLinkPagePage).performClick();
        picker = shadowOf(settings).getNextStartedActivity();
        // An answer carrying only the alias is enough; it is stored under
        // confirmationLinkPage.pageAlias with the type linkpage.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("EXTRA_PAGE_ALIAS", "thanks"));
        tapAction(settings, R.string.confirm);
        returnResult(main, settings);
        JSONObject stored = data(childId(pageIdOf(appId, "home"), "FORM"));
        assertEquals("linkpage", stored.getString("confirmationType"));
        assertEquals("thanks", stored.getJSONObject("confirmationLinkPage").getString("pageAlias"));
    }

    @Test
    public void formDeletedFromItsSettingsLeavesThePage() throws Exception {
        FormItemFormActivity settings = settingsOfStoredForm();
        tapAction(settings, R.string.delete);
        // Deleting needs the dialog's positive answer; the delete result is then returned to the
        // main screen like a save.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        returnResult(main, settings);
        settle();
        assertEquals(0, ((PageList) main.findViewById(R.id.page_list)).getChildCount());
        // The page list is empty, and no stored child row of home starts with FORM any more.
        assertFalse(children(pageIdOf(appId, "home")).stream().anyMatch(row -> row.startsWith("FORM")));
    }
}
