package com.solnetix.builder.item.form.email;

import android.os.Bundle;

import androidx.fragment.app.m;

import com.solnetix.wb.R;

public class FormEmailActivity extends androidx.appcompat.app.c {

	@Override
    public void onBackPressed() {
		// Back first pops the fragment back stack; the activity finishes only when nothing was
		// popped.
		if (!b0().k())
	    	finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_page_item);
		// Skipped on recreation because the restored fragment is already in the container.
		if (savedInstanceState == null && getIntent() != null){
			m f = b0().a();
			f.j(R.id.containerActivityItem, new FormEmailFragment());
			f.f();
		}
	}
}
