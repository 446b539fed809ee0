/*
 * Runs the publish screen's address flows against the test backend: choosing and changing the
 * site's free alias, adding, verifying and deleting own domains, reporting a server failure, and
 * opening addresses through view intents. Each test gets the screen from a PublishFlowTest helper,
 * either publishing for the first time or already published with an alias. The stored addresses
 * are read back through DomainList. Server answers arrive asynchronously, so every check that
 * depends on the backend waits for the text it expects.
 */
package com.solnetix.builder.page.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.solnetix.backend.BackendServer;
import com.solnetix.builder.common.DomainList;
import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J49-J54: the published site's addresses (free alias, own domains) and opening them. */
public class AddressesTest extends PublishFlowTest {

    /**
     * Lowercase, because the domain entered in mixed case in ownDomainIsAddedWithItsInstructions
     * is listed in this form.
     */
    private static final String DOMAIN = "www.annsbakery.invalid";

    /**
     * Set by each test and read by addDomain and texts.
     */
    private PublishActivity publish;

    /**
     * Opens the add-domain form, enters the domain and saves it. settle lets each view change
     * finish before the next step.
     */
    private void addDomain(String domain) throws Exception {
        publish.findViewById(R.id.btnAddDomain).performClick();
        settle();
        ((EditText) publish.findViewById(R.id.edtDomain)).setText(domain);
        publish.findViewById(R.id.btnSave).performClick();
        settle();
    }

    private List<String> texts() {
        return visibleTexts(publish);
    }

    @Test
    public void aliasIsCheckedSavedAndChanged() throws Exception {
        signedInWithSite();
        publish = publishFirstTime();
        EditText alias = publish.findViewById(R.id.edtAlias);
        publish.findViewById(R.id.btnSave).performClick();
        // An empty alias is rejected on the field itself.
        assertEquals(context.getString(R.string.required), alias.getError().toString());
        alias.setText("abc");
        publish.findViewById(R.id.btnSave).performClick();
        // Length is checked locally: three letters are too short and 121 are too long.
        assertTrue(texts().contains("Name too short"));
        alias.setText("a".repeat(121));
        publish.findViewById(R.id.btnSave).performClick();
        assertTrue(texts().contains("Name too long"));
        alias.setText("business");
        publish.findViewById(R.id.btnSave).performClick();
        // "business" passes the local checks but is refused by the server, so the message arrives
        // later.
        waitFor(() -> texts().contains("This name is not available"));

        alias.setText("Ann's Bakery!");
        // The field rewrites the input as it is set: letters are lowercased, the space becomes a
        // hyphen, and the apostrophe and exclamation mark are dropped.
        assertEquals("anns-bakery", alias.getText().toString());
        publish.findViewById(R.id.btnSave).performClick();
        waitFor(() -> texts().contains("pages.example/anns-bakery"));
        // The saved alias is kept as a single PUBLISH_ALIAS entry whose ref is the alias.
        List<DomainList.Domain> domains = DomainList.getDomains(context, appId);
        assertEquals(1, domains.size());
        assertEquals("PUBLISH_ALIAS", domains.get(0).type);
        assertEquals("anns-bakery", domains.get(0).ref);

        // btnEdit reopens the form with the saved alias and its full https address.
        publish.findViewById(R.id.btnEdit).performClick();
        settle();
        alias = publish.findViewById(R.id.edtAlias);
        assertEquals("anns-bakery", alias.getText().toString());
        assertEquals("https://pages.example/anns-bakery",
                ((android.widget.TextView) publish.findViewById(R.id.txtURL)).getText().toString());
        alias.setText("annsbakery");
        publish.findViewById(R.id.btnSave).performClick();
        waitFor(() -> texts().contains("pages.example/annsbakery"));
        assertFalse(texts().contains("pages.example/anns-bakery"));
        // The new alias replaces the old one in the list.
        domains = DomainList.getDomains(context, appId);
        assertEquals(1, domains.size());
        assertEquals("annsbakery", domains.get(0).ref);
    }

    @Test
    public void addressesOpenFromThePublishScreenAndReportAServerFailure() throws Exception {
        publish = publishedWithAlias("anns-bakery");
        // Going back from the form shows the published state, whose domains button loads the
        // address list from the server.
        publish.onBackPressed();
        settle();
        assertTrue(texts().contains("Website published"));
        publish.findViewById(R.id.btnDomains).performClick();
        waitFor(() -> texts().contains("pages.example/anns-bakery"));

        publish.onBackPressed();
        settle();
        // The backend is replaced by a newly started server, after which loading the list fails
        // and the screen offers a retry.
        server.stop();
        server = BackendServer.start(0);
        publish.findViewById(R.id.btnDomains).performClick();
        waitFor(() -> texts().contains(context.getString(R.string.error_contacting_server)));
        assertTrue(texts().contains(context.getString(R.string.retry)));
    }

    @Test
    public void ownDomainIsAddedWithItsInstructions() throws Exception {
        publish = publishedWithAlias("anns-bakery");
        // An empty domain is rejected on the field before any request is sent.
        addDomain("");
        assertEquals(context.getString(R.string.required),
                ((EditText) publish.findViewById(R.id.edtDomain)).getError().toString());

        ((EditText) publish.findViewById(R.id.edtDomain)).setText("WWW.AnnsBakery.invalid");
        publish.findViewById(R.id.btnSave).performClick();
        // A new domain first shows its setup instructions. Confirming them lists the domain in the
        // verify state.
        waitFor(() -> texts().contains("Instructions"));
        publish.findViewById(R.id.btnInstructionsOk).performClick();
        waitFor(() -> texts().contains(DOMAIN));
        assertTrue(texts().contains(context.getString(R.string.domain_state_verify)));

        // The pending domain's Instructions button shows them alone, without the entry field.
        publish.findViewById(R.id.btnInstructions).performClick();
        settle();
        assertTrue(texts().contains("Instructions"));
        assertFalse(texts().contains(context.getString(R.string.pg_ok)));
        publish.onBackPressed();
        settle();

        addDomain(DOMAIN);
        // Adding the same domain a second time is refused with an in-use message.
        waitFor(() -> texts().contains("This domain is already in use"));
    }

    @Test
    public void unreachableDomainFailsVerification() throws Exception {
        publish = publishedWithAlias("anns-bakery");
        addDomain(DOMAIN);
        publish.findViewById(R.id.btnInstructionsOk).performClick();
        // The verify button appears once the pending domain's row is listed.
        waitFor(() -> publish.findViewById(R.id.btnVerify) != null);

        Button verify = publish.findViewById(R.id.btnVerify);
        verify.performClick();
        // A failed check is reported by a toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Verification failed", ShadowToast.getTextOfLatestToast());
        // After the failure the button is enabled again with its usual label, and the domain stays
        // in the verify state.
        assertTrue(verify.isEnabled());
        assertEquals("Verify", verify.getText().toString());
        assertTrue(texts().contains(context.getString(R.string.domain_state_verify)));
    }

    @Test
    public void ownDomainIsDeletedAfterConfirming() throws Exception {
        publish = publishedWithAlias("anns-bakery");
        addDomain(DOMAIN);
        publish.findViewById(R.id.btnInstructionsOk).performClick();
        waitFor(() -> texts().contains(DOMAIN));

        publish.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The domain is deleted only after the confirmation's positive answer; the alias entry
        // remains.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts().contains(DOMAIN));
        assertTrue(texts().contains("pages.example/anns-bakery"));
    }

    @Test
    public void addressesOpenInTheBrowser() throws Exception {
        browserInstalled();
        publish = publishedWithAlias("anns-bakery");
        publish.findViewById(R.id.txtAlias).performClick();
        // Tapping the alias starts an ACTION_VIEW intent with its https address.
        Intent alias = nextStarted(publish);
        assertEquals(Intent.ACTION_VIEW, alias.getAction());
        assertEquals("https://pages.example/anns-bakery", alias.getDataString());

        addDomain(DOMAIN);
        publish.findViewById(R.id.btnInstructionsOk).performClick();
        waitFor(() -> texts().contains(DOMAIN));
        // Each serverVerifiesDomain call moves the domain on a step, and the list is reloaded by
        // going back and reopening it. After the first step the domain shows the SSL state and
        // opens over http.
        serverVerifiesDomain(DOMAIN);
        publish.onBackPressed();
        settle();
        publish.findViewById(R.id.btnDomains).performClick();
        waitFor(() -> texts().contains(context.getString(R.string.domain_state_ssl)));
        publish.findViewById(R.id.txtDomain).performClick();
        assertEquals("http://" + DOMAIN, nextStarted(publish).getDataString());

        // After a second step the domain shows as published and opens over https.
        serverVerifiesDomain(DOMAIN);
        publish.onBackPressed();
        settle();
        publish.findViewById(R.id.btnDomains).performClick();
        waitFor(() -> texts().contains("Published") && !texts().contains(context.getString(R.string.domain_state_ssl)));
        publish.findViewById(R.id.txtDomain).performClick();
        assertEquals("https://" + DOMAIN, nextStarted(publish).getDataString());
    }
}
