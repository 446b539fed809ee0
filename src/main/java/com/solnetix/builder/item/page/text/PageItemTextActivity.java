/*
 * Opens the text item editor: one TextFragment is placed into a container layout, and back presses
 * unwind stacked fragments before finishing.
 */
package com.solnetix.builder.item.page.text;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PageItemTextActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // The initial replace is not on the back stack, so with only the form shown this returns
        // false and the activity closes.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_page_item);

        if (savedInstanceState == null) {

            FragmentTransaction st = getSupportFragmentManager().beginTransaction();
            st.replace(R.id.containerActivityItem, new TextFragment());
            st.commit();
        }
    }
}
