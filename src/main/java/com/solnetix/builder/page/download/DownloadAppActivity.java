/*
 * Hosts one DownloadAppFragment that is built from the name, color and template extras of the
 * launching intent. Back closes the activity once there is no fragment transaction left to pop.
 */
package com.solnetix.builder.page.download;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

/**
 * Activity create to show the {@link DownloadAppFragment}
 */
public class DownloadAppActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when the back stack is empty, so only then does back
        // finish the activity.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_download);

        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerActivity,
                    DownloadAppFragment.newInstance(intent.getStringExtra(DownloadAppFragment.EXTRA_APP_NAME),
                            intent.getIntExtra(DownloadAppFragment.EXTRA_APP_COLOR, Color.WHITE),
                            intent.getStringExtra(DownloadAppFragment.EXTRA_APP_TEMPLATE)));
            transaction.commit();
        }
    }
}
