/*
 * Tests the inbox of a website's form posts. The site is published with one form for a signed-in
 * owner, visitors' posts are sent with PageSyncer.submitForm, and the inbox opens from the main
 * screen's drawer. Posts not yet seen are drawn in bold. Opening the inbox once leaves the posts
 * it showed unbolded on the next opening, so only later posts stay bold. Tapping a row opens a
 * detail fragment in the same activity, and its e-mail value can start a mail app.
 */
package com.solnetix.builder.item.formPost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.item.form.FormAppTest;
import com.solnetix.builder.item.page.form.FormItemJson;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.sync.PageSyncer;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J55: the inbox of a website's form posts, opened from the drawer. */
public class FormPostTest extends FormAppTest {

    private PageEntry form;

    /**
     * Sign-in, site, form and publish run in this order; publish asserts success, so a failed
     * publish stops the test here.
     */
    private void publishedForm() throws Exception {
        signIn(EMAIL, "Ana");
        newSite();
        form = storeForm(new JSONObject(FormItemJson.buildJson("Contact", null, "message", "Thanks",
                null, null, null, "Send", "Required", "Invalid", "Error", null, null, null)));
        publish();
    }

    /** A visitor's submission, as the form sends it. */
    private void post(String name, String email) throws Exception {
        // Each value carries the field's label, id, type and required flag. The ids f1 and f2
        // match no stored field row, since the form has none, and the post is still accepted.
        JSONArray values = new JSONArray()
                .put(new JSONObject().put("label", "Name").put("value", name).put("id", "f1").put("type", "FORM_NAME").put("is_required", true))
                .put(new JSONObject().put("label", "E-mail").put("value", email).put("id", "f2").put("type", "FORM_EMAIL").put("is_required", false));
        // "OK" is the reply for an accepted post.
        assertEquals("OK", PageSyncer.submitForm(context, form.pageId, values.toString()));
    }

    /** Taps the drawer's inbox entry and waits until the list shows count posts. */
    private FormPostActivity openInbox(int count) throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.actionInbox).performClick();
        FormPostActivity inbox = openNext(main, FormPostActivity.class);
        RecyclerView list = inbox.findViewById(R.id.list_items);
        // The wait ends when the adapter holds count posts and the progress bar has gone, so
        // openInbox(0) passes only once loading stops.
        waitFor(() -> list.getAdapter().getItemCount() == count && inbox.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        settle();
        return inbox;
    }

    /** The titles of the rows, with "(new)" after those drawn in bold. */
    private static List<String> rows(FormPostActivity inbox) {
        RecyclerView list = inbox.findViewById(R.id.list_items);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txtTitle);
            // Bold is detected by identity with Typeface.DEFAULT_BOLD, so any other bold typeface
            // would not count as new.
            rows.add(title.getText() + (title.getTypeface() == Typeface.DEFAULT_BOLD ? " (new)" : ""));
        }
        // Rows are sorted, so the checks do not depend on the order the list shows posts.
        rows.sort(null);
        return rows;
    }

    private static View row(FormPostActivity inbox, String title) {
        RecyclerView list = inbox.findViewById(R.id.list_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.txtTitle)).getText())) return row;
        }
        // A missing row fails the test with its title rather than returning null.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void inboxShowsNewPostsInBoldAndOpensOne() throws Exception {
        publishedForm();
        post("Bo", "bo@example.org");
        post("Cy", "cy@example.org");
        FormPostActivity inbox = openInbox(2);
        assertEquals(Arrays.asList("Bo (new)", "Cy (new)"), rows(inbox));
        // A row shows the form's title and a summary with one "label: value" line per field.
        assertTrue(visibleTexts(row(inbox, "Bo")).containsAll(Arrays.asList("Contact", "Name: Bo\nE-mail: bo@example.org")));

        // A mail app handling mailto must be installed for the tap on the e-mail value to start an
        // activity.
        installApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "mail");
        row(inbox, "Bo").performClick();
        settle();
        Toolbar toolbar = inbox.findViewById(R.id.toolbar);
        assertEquals("Contact", toolbar.getTitle().toString());
        // Fragment 1 is the detail fragment shown over the list.
        RecyclerView fields = inbox.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.list_items);
        assertEquals(Arrays.asList("Name", "Bo", "E-mail", "bo@example.org"), visibleTexts(fields));
        // Child 1 is the e-mail value row, and tapping its value sends a SENDTO intent addressed
        // to that value.
        fields.getChildAt(1).findViewById(R.id.txtValue).performClick();
        Intent sent = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertArrayEquals(new String[]{"bo@example.org"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Back leaves the detail and restores the inbox title on the same toolbar.
        inbox.onBackPressed();
        settle();
        assertEquals(inbox.getString(R.string.inbox), toolbar.getTitle().toString());
    }

    @Test
    public void reopenedInboxShowsOnlyLaterPostsInBold() throws Exception {
        publishedForm();
        post("Bo", "bo@example.org");
        post("Cy", "cy@example.org");
        // Finishing after this first view leaves Bo and Cy unbolded when the inbox is opened
        // again.
        openInbox(2).finish();

        post("Di", "di@example.org");
        FormPostActivity inbox = openInbox(3);
        assertEquals(Arrays.asList("Bo", "Cy", "Di (new)"), rows(inbox));
    }

    @Test
    public void signedOutInboxShowsNoPostsAndStopsLoading() throws Exception {
        newSite();
        // With no one signed in, loading must still end with an empty list, which openInbox(0)
        // waits for.
        FormPostActivity inbox = openInbox(0);
        assertTrue(rows(inbox).isEmpty());
    }
}
