/*
 * Imports pasted text into a page. The page id and item order come from the launching intent, and
 * the text goes to FontTaskFactory.importMarkdownAsync on an IO thread. Success closes the
 * activity with RESULT_OK. Failures are logged to Crashlytics and the activity stays open.
 */
package com.solnetix.builder.item.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class ToolImportTextActivity extends AppCompatActivity {
	private Button importButton;
	private ProgressBar progressBar;
	private String pageId;
	private float itemOrder;
	private Disposable disposable;

	private void finishWithResult() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Pops a fragment if the back stack holds one. Otherwise it finishes without calling
		// setResult, so the caller gets the default RESULT_CANCELED.
		if (!getSupportFragmentManager().popBackStackImmediate()) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_import_text);
		pageId = getIntent().getStringExtra("EXTRA_PAGE_ID");
		// A missing EXTRA_ITEM_ORDER becomes 0. A missing EXTRA_PAGE_ID leaves pageId null, and it
		// is passed on unchanged.
		itemOrder = getIntent().getFloatExtra("EXTRA_ITEM_ORDER", 0);

		final TextInputLayout edtData = findViewById(R.id.edtData);
		importButton = findViewById(R.id.btnImport);
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String data = StringUtils.getText(edtData);
				// A null from StringUtils.getText sets an error on the field and starts no import.
				if (data == null) {
					edtData.setError(getResources().getString(R.string.text_not_informed));
					return;
				}

				// The button stays hidden while the import runs. After a failure the spinner is
				// hidden and the button shown again so the import can be retried.
				v.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);

				// The background task gets the application context, so the running import holds no
				// reference to this activity; the Disposable is kept for onDestroy.
				disposable = FontTaskFactory.importMarkdownAsync(ToolImportTextActivity.this.getApplicationContext(), pageId, data, itemOrder)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<String>() {
						public void accept(String newItemTag) {
							importButton.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							// This is the only path that sets RESULT_OK.
							finishWithResult();
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) {
							Crashlytics.logException(throwable);
							importButton.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}
					});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (disposable != null) {
			disposable.dispose();
		}
	}
}
