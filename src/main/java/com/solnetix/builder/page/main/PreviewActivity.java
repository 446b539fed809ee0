/*
 * Shows a PagePreviewFragment for the page id passed as "EXTRA_PAGE_ID", created only on first
 * start because the fragment manager restores it on recreation. Back pops the fragment back stack
 * first and finishes only when nothing was popped; once the state is saved it does nothing.
 */
package com.solnetix.builder.page.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PreviewActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        if (fm.isStateSaved() || fm.popBackStackImmediate()) {
            return;
        }
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            String pageId = getIntent().getStringExtra("EXTRA_PAGE_ID");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment f = PagePreviewFragment.newInstance(pageId);
            ft.replace(R.id.containerActivity, f);
            ft.commit();
        }
    }
}
