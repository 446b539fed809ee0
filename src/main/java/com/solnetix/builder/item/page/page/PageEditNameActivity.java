/*
 * Hosts PageEditFragment as the name screen that PageEditActivity starts with request code 23;
 * that activity reads edited JSON and visibility under these two keys.
 */
package com.solnetix.builder.item.page.page;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PageEditNameActivity extends AppCompatActivity {
    public final static String EXTRA_ITEM_DATA = "EXTRA_ITEM_DATA";
    public final static String EXTRA_ITEM_VISIBILITY = "EXTRA_ITEM_VISIBILITY";
    /**
     * Back first pops the fragment back stack; the activity finishes only when nothing was popped.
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
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerActivityItem, new PageEditFragment());
            transaction.commit();
        }
    }
}
