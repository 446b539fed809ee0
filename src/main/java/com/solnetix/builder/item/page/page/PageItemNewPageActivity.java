package com.solnetix.builder.item.page.page;

import android.os.Bundle;

import androidx.fragment.app.m;

import com.solnetix.wb.R;

/**
 * Hosts the new-page fragment inside the shared page container layout.
 */
public class PageItemNewPageActivity extends androidx.appcompat.app.c_2 {
    @Override
    public void onBackPressed() {
        // Back leaves only once the fragment back stack is empty.
        if (!b0().k()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_page_item);

        // Skipped on recreation, because the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            m transaction = b0().a();
            transaction.j(R.id.containerActivityItem, new NewPageFragment());
            transaction.f();
        }

    }
}
