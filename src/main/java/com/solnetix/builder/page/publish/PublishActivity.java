/*
 * Hosts the publish flow: it swaps fragments in R.id.container and implements PublishCallbacks so
 * those fragments can navigate and end the flow. A first launch shows the publish dashboard when
 * the session has a user id, and upgrade step 0 otherwise; after recreation the fragment manager
 * restores the previous screen. Every navigation method returns without changes once state is
 * saved, since committing then would throw. The flow ends with result code 1 on cancel and 3 on
 * finish.
 */
package com.solnetix.builder.page.publish;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.page.account.BillingActivity;
import com.solnetix.wb.R;

public class PublishActivity extends AppCompatActivity implements PublishCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);

        if (savedInstanceState == null) {
            AppSession settings = AppSession.getInstance(this);
            if (settings.getUserId() != null) {
                showPublishDashboard();
            } else {
                showStep(0);
            }
        }
    }

    @Override
    public void cancelPublish() {
        // Result code 1 marks a cancelled flow, unlike 3 in finishPublish.
        setResult(1);
        finish();
    }

    public void showPublishDashboard() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = new PublishFragment();
        // The dashboard and upgrade steps replace the container without a back stack entry, while
        // the domain, alias and add-domain screens are added to the back stack.
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    public void showDomains() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        // With flags 0, popping to the named entry removes everything above DomainsFragment and
        // keeps it. Returning from the alias editor therefore shows the existing list, which
        // reloads as its view is recreated, and a new one is added only when no such entry exists.
        if (fm.popBackStackImmediate(DomainsFragment.TAG, 0)) {
            return;
        }
        AnalyticsEvents.showDomains(this);

        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = new DomainsFragment();
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(DomainsFragment.TAG);
        ft.commit();
    }

    public void showAddDomain(String appId) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, DomainFragment.newInstance(appId));
        ft.addToBackStack(null);
        ft.commit();
    }

    public void showAliasEditor(String appId, String alias) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved())
            return;

        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = AliasFragment.newInstance(appId, alias);
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void showStep(int step) {
        // The published state is reset before the saved-state check, so the reset happens even
        // when the step is not shown.
        AppSession.getInstance(this).resetPublishedState();

        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = UpgradeFragment.newInstance(step);
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    @Override
    public void openBilling() {
        Intent intent = new Intent(this, BillingActivity.class);
        // Request code 34 is matched in onActivityResult.
        startActivityForResult(intent, 34);
    }

    @Override
    public void finishPublish() {
        AppSession.getInstance(this).resetPublishedState();
        // Finish activity
        setResult(3);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 34 && resultCode == RESULT_OK) {
            AppSession appSession = AppSession.getInstance(this);
            // After a successful billing result, publish state is refreshed only when the session
            // has a user id.
            if (appSession.getUserId() != null) {
                appSession.refreshPublishState(this);
            }
        }
    }

}
