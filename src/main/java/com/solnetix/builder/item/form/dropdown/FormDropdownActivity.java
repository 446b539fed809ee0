package com.solnetix.builder.item.form.dropdown;

import android.os.Bundle;

import androidx.fragment.app.m;

import com.solnetix.wb.R;

public class FormDropdownActivity extends androidx.appcompat.app.c {

	@Override
    public void onBackPressed() {
		if (!b0().k())
	    	finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_page_item);
		// Only on a fresh start is the fragment added; after recreation the fragment manager
		// restores it, so adding again would stack a second copy.
		if (savedInstanceState == null && getIntent() != null){
			m f = b0().a();
			f.j(R.id.containerActivityItem, new FormDropdownFragment());
			f.f();
		}
	}

}
