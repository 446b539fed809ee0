/*
 * Plays a visitor submitting a published form in preview. Data flows from the form's field views
 * to a post, which a later PageSyncer.syncPages call fetches into FormPostTable. publishedForm
 * stores the form and its two fields and then publishes; openMain shows the home page, send taps
 * the button and waits for the progress bar to hide. Validation messages, the confirmation kinds
 * (message, link, page) and the post's stored values are checked. The number of posts that
 * syncPages returns shows whether a submission really went out.
 */
package com.solnetix.builder.item.page.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.item.form.FormAppTest;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.storage.FormPostTable;
import com.solnetix.builder.sync.PageSyncer;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J46: a visitor fills in and sends a form of the website, in preview. */
public class FormSubmitTest extends FormAppTest {

    /**
     * Holds the stored form so storeField can attach fields to it.
     */
    private PageEntry form;

    /** A published website for a signed-in owner whose home page holds the form with a required name and an e-mail. */
    private void publishedForm(String confirmationType, String confirmationValue, String pageAlias) throws Exception {
        signIn(EMAIL, "Ana");
        newSite();
        // The confirmation value is passed only in the argument matching its type, so a link form
        // carries no message and a message form carries no link.
        form = storeForm(new JSONObject(FormItemJson.buildJson("Contact", null, confirmationType,
                "message".equals(confirmationType) ? confirmationValue : null,
                "link".equals(confirmationType) ? confirmationValue : null, pageAlias, null,
                "Send", "Please fill this in", "That is not valid", "Could not send", null, null, null)));
        // The orders 0 and 100 place the name field before the e-mail field in the form list.
        storeField(form, "FORM_NAME", 0, new JSONObject().put("label", "Name").put("isRequired", true));
        storeField(form, "FORM_EMAIL", 100, new JSONObject().put("label", "E-mail"));
        publish();
    }

    private static EditText field(MainActivity main, int index) {
        // The index is the field's position in formList; it works only for fields whose row has an
        // edtValue text box.
        return ((ViewGroup) main.findViewById(R.id.formList)).getChildAt(index).findViewById(R.id.edtValue);
    }

    /** Taps the form's button and waits for the answer (the form's progress bar hides again). */
    private void send(MainActivity main) throws Exception {
        // The form is the page list's first child, and it is read once so the wait watches this
        // form's own progress bar.
        View form = ((ViewGroup) main.findViewById(R.id.page_list)).getChildAt(0);
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> form.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        settle();
    }

    @Test
    public void visitorSendsTheFormInPreview() throws Exception {
        publishedForm("message", "Thanks, we got it", null);
        MainActivity main = openMain();
        // The required name field's label is shown with an asterisk appended.
        assertTrue(visibleTexts(main).containsAll(Arrays.asList("Preview", "Name *", "E-mail", "Send")));

        send(main);
        List<String> texts = visibleTexts(main);
        assertTrue(texts.contains("Please fill this in"));

        field(main, 0).setText("Bo");
        field(main, 1).setText("bo@");
        send(main);
        texts = visibleTexts(main);
        assertFalse(texts.contains("Please fill this in"));
        assertTrue(texts.contains("That is not valid"));
        // A failed validation sends nothing, so the sync fetches 0 posts.
        assertEquals(0, PageSyncer.syncPages(context, appId, 0));

        field(main, 1).setText("bo@example.org");
        send(main);
        texts = visibleTexts(main);
        assertTrue(texts.contains("Thanks, we got it"));
        // After a successful send, the confirmation message replaces the form, so its button text
        // is gone.
        assertFalse(texts.contains("Send"));
        assertEquals(1, PageSyncer.syncPages(context, appId, 0));
        // The inbox asks only for posts after the last one it fetched.
        long last = AppSession.getInstance(context).getCachedLong("lastTimestamp-" + appId, 0);
        assertTrue(last > 0);
        // Asking only for posts newer than that timestamp returns 0, since the one post is not
        // refetched.
        assertEquals(0, PageSyncer.syncPages(context, appId, last));
        try (Cursor posts = FormPostTable.queryByAppId(context, appId)) {
            assertEquals(1, posts.getCount());
            posts.moveToFirst();
            // The post's data column holds JSON with the form's name and each field's answer keyed
            // by field.
            JSONObject post = new JSONObject(posts.getString(posts.getColumnIndex("data")));
            assertEquals("Contact", post.getString("form_name"));
            assertEquals("Bo", post.getString("name"));
        }
    }

    @Test
    public void theAnswerOfEveryFieldTypeIsSent() throws Exception {
        signIn(EMAIL, "Ana");
        newSite();
        form = storeForm(new JSONObject(FormItemJson.buildJson("Order", null, "message", "Thanks",
                null, null, null, "Send", "Required", "Invalid", "Error", null, null, null)));
        String[] types = {"FORM_TEXT", "FORM_NAME", "FORM_TEXTLONG", "FORM_EMAIL", "FORM_PHONE", "FORM_NUMBER",
                "FORM_LINK", "FORM_DATETIME", "FORM_AUTOCOMPLETE", "FORM_DROPDOWN", "FORM_CHECKBOX", "FORM_RADIO"};
        for (int i = 0; i < types.length; i++)
            storeField(form, types[i], i * 100, new JSONObject().put("label", "L" + i).put("items", "Small\nLarge"));
        publish();
        MainActivity main = openMain();

        String[] typed = {"Rye bread", "Bo", "Two loaves\nsliced", "bo@example.org", "+1 555 0100", "12",
                "example.org", "2026-12-24", "Small"};
        // Only the first nine types have a text box, so typed[i] lines up with types[i]; the date
        // is typed as plain text.
        for (int i = 0; i < typed.length; i++) field(main, i).setText(typed[i]);
        ViewGroup list = main.findViewById(R.id.formList);
        ((Spinner) list.getChildAt(9).findViewById(R.id.spItems)).setSelection(1);
        ViewGroup boxes = list.getChildAt(10).findViewById(R.id.checkboxItems);
        boxes.getChildAt(0).performClick();
        // Ticking both boxes sends their labels joined by a newline, giving Small\nLarge.
        boxes.getChildAt(1).performClick();
        ((ViewGroup) list.getChildAt(11).findViewById(R.id.rdItems)).getChildAt(1).performClick();
        send(main);
        assertTrue(visibleTexts(main).contains("Thanks"));

        assertEquals(1, PageSyncer.syncPages(context, appId, 0));
        try (Cursor posts = FormPostTable.queryByAppId(context, appId)) {
            posts.moveToFirst();
            JSONArray values = new JSONArray(new JSONObject(posts.getString(posts.getColumnIndex("data"))).getString("values"));
            List<String> sent = new ArrayList<>();
            for (int i = 0; i < values.length(); i++)
                sent.add(values.getJSONObject(i).getString("type") + " " + values.getJSONObject(i).getString("value"));
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < typed.length; i++) expected.add(types[i] + " " + typed[i]);
            expected.addAll(Arrays.asList("FORM_DROPDOWN Large", "FORM_CHECKBOX Small\nLarge", "FORM_RADIO Large"));
            // The post's values array must list every field in form order, each as its type, a
            // space and the answer.
            assertEquals(expected, sent);
        }
    }

    @Test
    public void aFormNotYetPublishedShowsTheFormsErrorMessage() throws Exception {
        signIn(EMAIL, "Ana");
        newSite();
        form = storeForm(new JSONObject(FormItemJson.buildJson("Contact", null, "message", "Thanks",
                null, null, null, "Send", "Required", "Invalid", "Not sent, try again", null, null, null)));
        storeField(form, "FORM_NAME", 0, new JSONObject().put("label", "Name"));
        MainActivity main = openMain();

        field(main, 0).setText("Bo");
        // An unpublished form can't be posted, so the form's own error message shows while the
        // typed value and the button stay.
        send(main);
        List<String> texts = visibleTexts(main);
        assertTrue(texts.containsAll(Arrays.asList("Not sent, try again", "Bo", "Send")));
    }

    @Test
    public void aLinkConfirmationOpensTheBrowser() throws Exception {
        publishedForm("link", "https://example.org/thanks", null);
        // An activity is registered for this view intent so that opening the confirmation link can
        // resolve.
        installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/thanks")), "browser");
        MainActivity main = openMain();

        field(main, 0).setText("Bo");
        send(main);
        // The browser intent is read from the application's shadow.
        Intent opened = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/thanks", opened.getDataString());
        // The post is stored before the browser opens, so the sync finds one.
        assertEquals(1, PageSyncer.syncPages(context, appId, 0));
    }

    @Test
    public void aPageConfirmationOpensThatPage() throws Exception {
        publishedForm("linkpage", null, "thanks");
        PageFlags flags = new PageFlags(0);
        flags.setShared(true);
        // A shared PAGE keyed by the thanks alias gives the linkpage confirmation a page to open.
        PageEntry thanks = PageHelper.newPage("PAGE", appId, 2, flags.getFlags(), "{\"title\":\"Thank you\"}",
                PageHelper.pageKey(appId, "thanks"), "");
        PageHelper.insertPage(context, thanks);
        MainActivity main = openMain();

        field(main, 0).setText("Bo");
        send(main);
        // The new page loads asynchronously, so the wait checks that the current page and its view
        // exist before reading texts.
        waitFor(() -> main.getCurrentPage() != null && main.getCurrentPage().getView() != null
                && visibleTexts(main.getCurrentPage().getView()).contains("Thank you"));
        // The shown page is the thank-you page, not the form page, since the required name label
        // is absent.
        assertFalse(visibleTexts(main.getCurrentPage().getView()).contains("Name *"));
    }
}
