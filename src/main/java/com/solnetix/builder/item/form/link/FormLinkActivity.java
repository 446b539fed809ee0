/*
 * Hosts the link-field editor: onCreate sets a container layout and places a single
 * FormLinkFragment in it, and the back key pops that fragment back stack before it closes the
 * screen.
 */
package com.solnetix.builder.item.form.link;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class FormLinkActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when there is nothing to pop, so back then finishes
        // the activity instead.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);
        // After recreation the fragment manager restores the fragment itself, so the fragment is
        // added only when savedInstanceState is null.
        if (savedInstanceState == null && getIntent() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerActivityItem, new FormLinkFragment());
            transaction.commit();
        }
    }

}
