/*
 * Hosts PageItemCodeFragment in a single container, and on back press pops the fragment back stack
 * before finishing.
 */
package com.solnetix.builder.item.page.code;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PageItemCodeActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Finishes only when the fragment manager's popBackStackImmediate() returns false.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);

        // Only on first creation: after recreation the fragment manager restores the fragment it
        // already had, so adding one again would put a second editor in the container.
        if (savedInstanceState == null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            PageItemCodeFragment fragment = new PageItemCodeFragment();
            fm.replace(R.id.containerActivityItem, fragment);
            fm.commit();
        }
    }
}
