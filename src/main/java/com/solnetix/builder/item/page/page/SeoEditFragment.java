/*
 * Edits a page's search settings, held in its data JSON: web title, description, canonical page,
 * and the no-follow and no-index flags. onCreateView copies the stored values into the form.
 * saveItem reads the form back, merges it into the data JSON with PageItemJson.updateWebSettings,
 * and returns the result as the EXTRA_ITEM_DATA extra.
 */
package com.solnetix.builder.item.page.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

public class SeoEditFragment extends BaseItemFragment {

	private SeoViews views;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard is hidden only for a new item on its first creation, not when editing or
		// restoring.
		if ( !this.isEdit ) {
			if ( savedInstanceState == null ) {
				StringUtils.hideKeyboard(this.getActivity());
			}
		}
	}

	/**
	 * The checkboxes start unchecked here and are then set from the data JSON in onCreateView; a
	 * missing key leaves them false.
	 */
	private class SeoViews {
		final TextInputLayout titleLayout;
		final TextInputLayout descriptionLayout;
		final TextInputLayout canonicalLayout;
		final CheckBox noFollowBox;
		final CheckBox noIndexBox;

		SeoViews(View v) {
			this.noFollowBox = v.findViewById(R.id.chkWebNoFollow);
			this.noFollowBox.setChecked(false);

			this.noIndexBox = v.findViewById(R.id.chkWebNoIndex);
			this.noIndexBox.setChecked(false);

			this.titleLayout = v.findViewById(R.id.edtWebTitle);
			this.descriptionLayout = v.findViewById(R.id.edtWebDescription);
			this.canonicalLayout = v.findViewById(R.id.edtWebCanonicalPage);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_edit_search, container, false);

		// Search settings offer neither the delete nor the details action.
		this.showDelete = this.showDetails = false;

		this.setupToolbar(view, R.string.search_seo);

		this.views = new SeoViews(view);

		StringUtils.setText(this.views.titleLayout, this.pageItem.getDataJson().optString("webTitle", ""));
		StringUtils.setText(this.views.descriptionLayout, this.pageItem.getDataJson().optString("webDescription", ""));
		StringUtils.setText(this.views.canonicalLayout, this.pageItem.getDataJson().optString("webCanonicalPage", ""));

		this.views.noFollowBox.setChecked(this.pageItem.getDataJson().optBoolean("isWebNoFollow", false));
		this.views.noIndexBox.setChecked(this.pageItem.getDataJson().optBoolean("isWebNoIndex", false));


		return view;
	}

	@Override
	public void saveItem(Context context) {
		this.setSaving(true);

		String title = StringUtils.getText(this.views.titleLayout);
		String description = StringUtils.getText(this.views.descriptionLayout);
		String canonicalPage = StringUtils.getText(this.views.canonicalLayout);
		boolean isNoFollow = this.views.noFollowBox.isChecked();
		boolean isNoIndex = this.views.noIndexBox.isChecked();

		String json = PageItemJson.updateWebSettings(this.pageItem.getDataJson(), title, description, canonicalPage, isNoFollow, isNoIndex);

		Intent data = new Intent();
		data.putExtra("EXTRA_ITEM_DATA", json);

		this.finishWithResult(data);
	}
}
