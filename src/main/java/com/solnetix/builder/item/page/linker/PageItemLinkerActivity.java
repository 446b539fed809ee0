package com.solnetix.builder.item.page.linker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.m;

import com.solnetix.wb.R;

public class PageItemLinkerActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        if (!b0().k())
            finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_page_item);

        // Adds the fragment only on first creation; after a restore the fragment manager recreates
        // it, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            final m fts = b0().a();

            fts.j(R.id.containerActivityItem, new PageItemLinkerFragment());
            fts.f();
        }
    }
}
