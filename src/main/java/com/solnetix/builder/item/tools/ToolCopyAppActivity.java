/*
 * Lets the user copy a site under a new name and then switch to the copy. Tapping Copy checks the
 * name, hides the button, shows a spinner and runs FontTaskFactory.createChildPageAsync on an IO
 * thread. On success the returned PageEntry is kept in website, and the form gives way to a Go
 * button that stores the page id in AppSession and closes with RESULT_OK. The subscription is kept
 * in disposable so onDestroy can cancel a copy still running.
 */
package com.solnetix.builder.item.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ToolCopyAppActivity extends AppCompatActivity {
	private Disposable disposable;
	/**
	 * Null until onSuccess runs; btnGo is made visible only after that, so its click handler can
	 * read pageId.
	 */
	private PageEntry website = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_copy_app);

		final TextView txtTitle = findViewById(R.id.txtTitle);
		final TextView txtSubtitle = findViewById(R.id.txtSubtitle);
		final TextInputLayout edtName = findViewById(R.id.edtName);
		final Button btnCopy = findViewById(R.id.btnCopy);
		final Button btnGo = findViewById(R.id.btnGo);

		btnGo.setVisibility(View.GONE);
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSession.getInstance(v.getContext()).setAppId(website.pageId);
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		final ProgressBar progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		btnCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = StringUtils.getText(edtName);
				// A null from StringUtils.getText puts an error on the field and returns before
				// any view changes or work starts.
				if (name == null) {
					edtName.setError(getResources().getString(R.string.name_not_informed));
					return;
				}

				// Hiding the Copy button while the task runs blocks a second copy; onError shows
				// it again.
				v.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);

				final Context context = v.getContext();
				// Work is subscribed on the IO scheduler and observed on the main thread, so every
				// callback below may touch views.
				FontTaskFactory.createChildPageAsync(context, name)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SingleObserver<PageEntry>() {
						@Override
						public void onError(Throwable e) {
							Crashlytics.logException(e);
							btnCopy.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							Toast.makeText(ToolCopyAppActivity.this, R.string.error_creating_website, Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onSubscribe(Disposable d) {
							// Kept so onDestroy can dispose it and stop these callbacks from
							// touching a destroyed activity.
							disposable = d;
						}
						@Override
						public void onSuccess(PageEntry page) {
							AnalyticsEvents.copyWebsite(context);
							website = page;
							btnGo.setVisibility(View.VISIBLE);
							edtName.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							txtTitle.setText(R.string.website_copied);
							txtSubtitle.setVisibility(View.GONE);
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
