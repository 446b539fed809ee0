/*
 * Hosts PageItemDividerFragment in a single container, and finishes once back finds no fragment
 * left to pop.
 */
package com.solnetix.builder.item.page.divider;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

/**
 * Add/edit Divider page item.
 */

public class PageItemDividerActivity extends AppCompatActivity {

    /**
     * Finishes only when the fragment manager's popBackStackImmediate() returns false.
     */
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

        // Added only when there is no saved state; on recreation the fragment manager restores the
        // existing fragment, and replacing it would discard that restored instance.
        if (savedInstanceState == null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            PageItemDividerFragment fragment = new PageItemDividerFragment();
            fm.replace(R.id.containerActivityItem, fragment);
            fm.commit();
        }
    }
}
