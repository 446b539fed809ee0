/*
 * Hosts SeoEditFragment as the search-settings screen that PageEditActivity starts with request
 * code 1, which reads page JSON under EXTRA_ITEM_DATA and an optional alias under
 * EXTRA_PAGE_ALIAS.
 */
package com.solnetix.builder.item.page.page;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PageEditSearchActivity extends AppCompatActivity {
    public final static String EXTRA_ITEM_DATA = "EXTRA_ITEM_DATA";
    public final static String EXTRA_PAGE_ALIAS = "EXTRA_PAGE_ALIAS";
    @Override
    public void onBackPressed() {
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);
        // The fragment is added only on a fresh start; on recreation the fragment manager restores
        // the existing one.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerActivityItem, new SeoEditFragment());
            transaction.commit();
        }
    }
}
