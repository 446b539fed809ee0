package com.solnetix.builder.item.form.link;

import android.os.Bundle;

import androidx.fragment.app.m;

import com.solnetix.wb.R;

/**
 * Hosts a single FormLinkFragment in the shared item container; back closes the activity once the
 * fragment back stack has nothing left to pop.
 */
public class FormLinkActivity extends androidx.appcompat.app.c_2 {

    @Override
    public void onBackPressed() {
        if (!b0().k()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);
        // A restored state already holds the fragment, so adding it again would stack a second
        // copy.
        if (savedInstanceState == null && getIntent() != null) {
            m transaction = b0().a();
            transaction.j(R.id.containerActivityItem, new FormLinkFragment());
            transaction.f();
        }
    }

}
