package com.solnetix.builder.item.menu.linker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PageMenuLinkerActivity extends AppCompatActivity {

	@Override
	public void onBackPressed() {
		// finish() is called only when nothing was popped; otherwise the back press is fully
		// handled by the fragment manager.
		if (!getSupportFragmentManager().popBackStackImmediate()) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_page_item);
		// The fragment is placed only on first creation, because after recreation the fragment
		// manager restores its own fragments and a second one would stack on top.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.containerActivityItem, new LinkerFragment());
			transaction.commit();
		}
	}



}
