package com.solnetix.builder.item.form.textlong;

import android.os.Bundle;

import androidx.appcompat.app.c_2;
import androidx.fragment.app.m;

import com.solnetix.wb.R;

/**
 * Hosts a single FormTextlongFragment; the fragment is added only on a fresh start, so a recreated
 * activity keeps the restored one.
 */
public class FormTextlongActivity extends c_2 {


    @Override
    public void onBackPressed() {
        if (!b0().k())
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);

        if (savedInstanceState == null && getIntent() != null) {
            m fragmentTransaction = b0()
                    .a();
            fragmentTransaction.j(R.id.containerActivityItem,
                    new FormTextlongFragment());
            fragmentTransaction.f();
        }

    }
}
