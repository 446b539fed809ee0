/*
 * Hosts one DownloadUpdateFragment for the app id held by the current AppSession. Back closes the
 * activity once the fragment back stack is empty.
 */
package com.solnetix.builder.page.download;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.builder.AppSession;
import com.solnetix.wb.R;

/**
 * Activity create to show the {@link DownloadUpdateFragment}
 */
public class DownloadUpdateActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_download);

        if (savedInstanceState == null) {
            // The app id comes from the session, not the intent, so this activity needs no extras.
            String appId = AppSession.getInstance(this).getAppId();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Added only on first creation, because on recreation the fragment manager restores
            // the existing fragment.
            transaction.replace(R.id.containerActivity, DownloadUpdateFragment.newInstance(appId));
            transaction.commit();
        }
    }
}
