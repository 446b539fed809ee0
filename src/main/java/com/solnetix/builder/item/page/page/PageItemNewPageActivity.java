/*
 * Hosts NewPageFragment to create a page. The fragment is added only on a fresh start, so a
 * restored instance does not get a second copy. Back pops the back stack before it closes the
 * activity.
 */
package com.solnetix.builder.item.page.page;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PageItemNewPageActivity extends AppCompatActivity {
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
            transaction.replace(R.id.containerActivityItem, new NewPageFragment());
            transaction.commit();
        }

    }
}
