/*
 * Exercises form fields in the page editor. The site has one empty form on its home page, and Add
 * field shows the form toolbar. Dragging a tile onto the form's list creates a field of that type
 * and starts the editor for that type. Confirming returns a result that stores the row under the
 * form. Tests then check both the stored rows from children and the texts on screen. Drop points
 * are worked out in page-list coordinates from window positions.
 */
package com.solnetix.builder.item.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputLayout;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.item.form.autocomplete.FormAutocompleteActivity;
import com.solnetix.builder.item.form.checkbox.FormCheckboxActivity;
import com.solnetix.builder.item.form.date.FormDateActivity;
import com.solnetix.builder.item.form.dropdown.FormDropdownActivity;
import com.solnetix.builder.item.form.email.FormEmailActivity;
import com.solnetix.builder.item.form.link.FormLinkActivity;
import com.solnetix.builder.item.form.name.FormNameActivity;
import com.solnetix.builder.item.form.number.FormNumberActivity;
import com.solnetix.builder.item.form.phone.FormPhoneActivity;
import com.solnetix.builder.item.form.radio.FormRadioActivity;
import com.solnetix.builder.item.form.text.FormTextActivity;
import com.solnetix.builder.item.form.textlong.FormTextlongActivity;
import com.solnetix.builder.item.page.form.FormItemJson;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.main.FormToolbarFragment;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J40, the fields of a form: the form toolbar, a field dropped into the form, its editor, edit and delete. */
public class FormFieldsTest extends FormAppTest {

    /**
     * Set by editorWithForm; its pageId is the parent of every field row.
     */
    private PageEntry form;

    /** The home page in edit mode with an empty form on it. */
    private MainActivity editorWithForm() throws Exception {
        localSite();
        // The form starts with no fields, so children returns an empty list until a field is
        // saved.
        form = storeForm(new JSONObject(FormItemJson.buildJson("Contact", null, "message", "Thanks",
                null, null, null, "Send", "Required", "Invalid", "Error", null, null, null)));
        return openMain();
    }

    /** Taps the form's "Add field", then drags the tile of that type to the end of the form. */
    private void dropField(MainActivity main, String fieldType) throws Exception {
        main.findViewById(R.id.btnAddField).performClick();
        settle();
        PageList page = main.findViewById(R.id.page_list);
        View formList = main.findViewById(R.id.formList);
        // getLocationInWindow fills x at index 0 and y at index 1; only y is used.
        int[] list = new int[2];
        int[] page0 = new int[2];
        formList.getLocationInWindow(list);
        page.getLocationInWindow(page0);
        View tile = tagged(main.getWindow().getDecorView(), fieldType);
        // The drop y is the form list's top relative to the page list, plus its height less 2, so
        // the drop lands just inside the list's bottom edge. Math.max keeps the offset at least 1
        // for a very short list. For example, a list at y 300, a page at 100 and a height 40 give
        // 200 + 38 = 238.
        drag(tile, page, list[1] - page0[1] + Math.max(formList.getHeight() - 2, 1));
        settle();
    }

    /** The field row at index in the form as the page shows it. */
    private View fieldRow(MainActivity main, int index) {
        // The index is the child position in formList, which follows drop order here.
        return ((ViewGroup) main.findViewById(R.id.formList)).getChildAt(index);
    }

    @Test
    public void fieldsDroppedFromTheFormToolbarAreEditedAndDeleted() throws Exception {
        MainActivity main = editorWithForm();

        main.findViewById(R.id.btnAddField).performClick();
        settle();
        // The tap swaps in the form toolbar fragment, whose tiles dropField finds by tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TAG_TOOLBAR") instanceof FormToolbarFragment);
        dropField(main, "FORM_NAME");
        FormNameActivity nameEditor = openNext(main, FormNameActivity.class);
        type(nameEditor, R.id.edtLabel, "Your name");
        tapAction(nameEditor, R.string.confirm);
        returnResult(main, nameEditor);

        dropField(main, "FORM_EMAIL");
        FormEmailActivity emailEditor = openNext(main, FormEmailActivity.class);
        type(emailEditor, R.id.edtLabel, "E-mail");
        tapAction(emailEditor, R.string.confirm);
        returnResult(main, emailEditor);
        settle();
        // A new field starts required and shows its label followed by " *".
        assertTrue(visibleTexts(main).containsAll(Arrays.asList("Your name *", "E-mail *")));
        // Each field is dropped at the end, so stored rows come back in drop order.
        assertEquals(Arrays.asList("FORM_NAME Your name", "FORM_EMAIL E-mail"), children(form.pageId));

        // a tap on the field opens its editor: the label changes and the field is no longer required
        fieldRow(main, 0).findViewById(R.id.container).performClick();
        FormNameActivity edit = openNext(main, FormNameActivity.class);
        type(edit, R.id.edtLabel, "Full name");
        ((CheckBox) edit.findViewById(R.id.chkRequired)).setChecked(false);
        tapAction(edit, R.string.confirm);
        returnResult(main, edit);
        settle();
        assertTrue(visibleTexts(main).contains("Full name"));
        String nameId = childId(form.pageId, "FORM_NAME");
        assertFalse(data(nameId).has("isRequired"));

        fieldRow(main, 1).findViewById(R.id.container).performClick();
        FormEmailActivity delete = openNext(main, FormEmailActivity.class);
        tapAction(delete, R.string.delete);
        // Deleting asks for confirmation, and the positive button accepts it.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        returnResult(main, delete);
        settle();
        assertFalse(visibleTexts(main).contains("E-mail *"));
        // children no longer lists the e-mail row, so only the renamed name field remains.
        assertEquals(Arrays.asList("FORM_NAME Full name"), children(form.pageId));
    }

    @Test
    public void everyFieldTypeOfTheToolbarHasItsEditorAndRow() throws Exception {
        MainActivity main = editorWithForm();
        Object[][] fields = {
                {"FORM_TEXT", FormTextActivity.class}, {"FORM_NAME", FormNameActivity.class},
                {"FORM_TEXTLONG", FormTextlongActivity.class}, {"FORM_EMAIL", FormEmailActivity.class},
                {"FORM_PHONE", FormPhoneActivity.class}, {"FORM_NUMBER", FormNumberActivity.class},
                {"FORM_LINK", FormLinkActivity.class}, {"FORM_DATETIME", FormDateActivity.class},
                {"FORM_DROPDOWN", FormDropdownActivity.class}, {"FORM_CHECKBOX", FormCheckboxActivity.class},
                {"FORM_RADIO", FormRadioActivity.class}, {"FORM_AUTOCOMPLETE", FormAutocompleteActivity.class}};
        List<String> expected = new ArrayList<>();
        for (Object[] field : fields) {
            String fieldType = (String) field[0];
            dropField(main, fieldType);
            @SuppressWarnings("unchecked")
            Activity editor = openNext(main, (Class<Activity>) field[1]);
            // substring(5) drops the "FORM_" prefix, so FORM_DATETIME gives the label datetime.
            String label = fieldType.substring(5).toLowerCase();
            type(editor, R.id.edtLabel, label);
            // Only editors with an items field get options: two, one per line.
            if (editor.findViewById(R.id.edtItems) != null) type(editor, R.id.edtItems, "Small\nLarge");
            tapAction(editor, R.string.confirm);
            returnResult(main, editor);
            expected.add(fieldType + " " + label);
        }
        settle();
        assertEquals(expected, children(form.pageId));
        List<String> texts = visibleTexts(main);
        for (Object[] field : fields) assertTrue(texts.contains(((String) field[0]).substring(5).toLowerCase() + " *"));
        // Both options appear on the page for the option fields.
        assertTrue(texts.containsAll(Arrays.asList("Small", "Large")));
    }

    @Test
    public void fieldEditorsRefuseAnEmptyLabelOrNoOptions() throws Exception {
        MainActivity main = editorWithForm();
        dropField(main, "FORM_TEXT");
        FormTextActivity text = openNext(main, FormTextActivity.class);
        tapAction(text, R.string.confirm);
        // An empty label is refused with required and the editor stays open, so nothing is stored.
        assertEquals(text.getString(R.string.required), ((TextInputLayout) text.findViewById(R.id.edtLabel)).getError());
        assertFalse(text.isFinishing());

        dropField(main, "FORM_DROPDOWN");
        FormDropdownActivity dropdown = openNext(main, FormDropdownActivity.class);
        type(dropdown, R.id.edtLabel, "Size");
        // Clearing the items leaves the dropdown with no options, which is refused on the items
        // layout.
        type(dropdown, R.id.edtItems, "");
        tapAction(dropdown, R.string.confirm);
        assertEquals(dropdown.getString(R.string.required), ((TextInputLayout) dropdown.findViewById(R.id.edtItems)).getError());
        assertFalse(dropdown.isFinishing());

        // A new radio field only suggests its default options: left as they are, there are none.
        dropField(main, "FORM_RADIO");
        FormRadioActivity radio = openNext(main, FormRadioActivity.class);
        type(radio, R.id.edtLabel, "Colour");
        tapAction(radio, R.string.confirm);
        assertEquals(radio.getString(R.string.required), ((TextInputLayout) radio.findViewById(R.id.edtItems)).getError());
        assertFalse(radio.isFinishing());
        // None of the three refused editors stored a row.
        assertTrue(children(form.pageId).isEmpty());
    }

    @Test
    public void aFieldTileDroppedOnThePageOutsideTheFormIsIgnored() throws Exception {
        MainActivity main = editorWithForm();
        main.findViewById(R.id.btnAddField).performClick();
        settle();
        PageList page = main.findViewById(R.id.page_list);
        View formItem = page.getChildAt(0);
        // The drop point is 10 pixels below the form item: on the page but outside the form.
        drag(tagged(main.getWindow().getDecorView(), "FORM_TEXT"), page, formItem.getBottom() + 10);
        settle();
        // No editor is started, no field is stored, and the page still holds only the form.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(children(form.pageId).isEmpty());
        assertEquals(1, page.getChildCount());
    }
}
