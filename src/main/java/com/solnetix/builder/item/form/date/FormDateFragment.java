/*
 * Edits the settings of a date/time form field. When an existing item is edited, the view is
 * filled from its stored data: label, help, hint, icon, required flag and type. saveItem reads the
 * widgets back, requires a label and serializes the values with FormDateJson. It then either
 * rewrites the existing page entry or creates a new hidden one. The store call is started
 * asynchronously and tracked as a disposable, and the entry is handed back to the caller as a
 * result extra. The icon values used when saving belong to the base class; the loadIcon and
 * setAvatarMode overrides call super before updating the preview.
 */
package com.solnetix.builder.item.form.date;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

public class FormDateFragment extends BaseItemFragment {

	// UI references.
	private FormDateViews views;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard opens only for a brand-new item on first creation, not when editing or when
		// the fragment is rebuilt from saved state.
		if (!isEdit && savedInstanceState == null) {
			StringUtils.showKeyboard(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_form_date, container, false);

		hasChanges = false;
		setupToolbar(view, R.string.text_field_datetime);
		views = new FormDateViews(view);
		// Date is the default choice; in edit mode the switch below may replace it with the stored
		// type.
		views.typeGroup.check(R.id.type_date);

		if (isEdit) {
			StringUtils.setText(views.labelLayout, pageItem.getDataJson().optString("label", ""));
			StringUtils.setText(views.helpLayout, pageItem.getDataJson().optString("help", ""));
			StringUtils.setText(views.hintLayout, pageItem.getDataJson().optString("hint", ""));

			String iconFolder = pageItem.getDataJson().optString("iconFolder", "");
			String icon = pageItem.getDataJson().optString("icon", "");
			String iconData = pageItem.getDataJson().optString("iconData", null);

			// Replaces the checked-by-default state set in FormDateViews, so a stored item without
			// the key shows as not required.
			views.requiredCheck.setChecked(pageItem.getDataJson().optBoolean("isRequired", false));
			setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar", false));

			loadIcon(iconFolder, icon, iconData);

			// optString without a default returns an empty string for a missing key, which reaches
			// the default branch; an item saved as a plain date (no type key) therefore reopens as
			// Date.
			String type = pageItem.getDataJson().optString("type");
			switch (type) {
				case "DATETIME": views.typeGroup.check(R.id.type_datetime); break;
				case "DATE": views.typeGroup.check(R.id.type_date); break;
				case "TIME": views.typeGroup.check(R.id.type_time); break;
				default: views.typeGroup.check(R.id.type_date);
			}
		}

		return view;
	}

	@Override
	public void saveItem(Context context) {
		// The saving flag is cleared again on the empty-label path so the user can retry after
		// fixing the label.
		setSaving(true);

		String label = StringUtils.getText(views.labelLayout);

		View focusView = null;

		// The label is required.
		if (StringUtils.isEmpty(label)) {
			views.labelLayout.setError(getResources().getString(R.string.required));
			focusView = views.labelLayout;
			setSaving(false);
			focusView.requestFocus();
			return;
		}

		String help = StringUtils.getText(views.helpLayout);
		String hint = StringUtils.getText(views.hintLayout);
		boolean required = views.requiredCheck.isChecked();
		int type = views.typeGroup.getCheckedRadioButtonId();
		String value = null;

		// A plain date is stored without a type.
		if (type == R.id.type_datetime) {
			value = "DATETIME";
		} else if (type == R.id.type_time) {
			value = "TIME";
		}

		// putOpt drops null arguments, so a Date selection or an unset icon produces no key at all
		// rather than a null value.
		String json = FormDateJson.buildItemJson(label, value, help, hint, required,
				iconFolder, iconName, iconData, iconAvatar);
		if (StringUtils.isEmpty(json)) {
			return;
		}

		PageEntry pageEntry;
		// Update keeps every column of the existing entry and replaces only the data JSON.
		if (isEdit) {
			// Update mode
			pageEntry = new PageEntry(
					pageItem.pageId,
					pageItem.createDate,
					pageItem.timestamp,
					pageItem.type,
					pageItem.parent,
					pageItem.order,
					pageItem.visibility,
					json,
					pageItem.ref,
					pageItem.state
			);
		} else {
			// Create mode
			PageFlags flags = new PageFlags(pageItem.visibility);
			// A new entry takes the placeholder item's visibility flags but with the hidden flag
			// set.
			flags.setHidden(true);
			pageEntry = PageHelper.newPage("FORM_DATETIME",
					pageItem.parent, pageItem.order, flags.getFlags(), json, pageItem.ref, pageItem.state);
		}

		// finishWithResult is reached without waiting on the returned task, so the caller gets the
		// entry object right away.
		if (isEdit) {
			addDisposable(FontTaskFactory.savePageAsync(context, pageEntry));
		} else {
			addDisposable(FontTaskFactory.insertItemAsync(context, pageEntry));
		}

		Intent i = new Intent();
		i.putExtra("EXTRA_PAGE_ITEM", pageEntry);
		finishWithResult(i);
	}

	@Override
	protected void setAvatarMode(boolean modeAvatar) {
		super.setAvatarMode(modeAvatar);
		// Avatar mode clips the preview to the outline of the avatar background; otherwise both
		// the background and the clipping are removed.
		if (modeAvatar) {
			views.iconView.setBackgroundResource(R.drawable.avatar);
			views.iconView.setClipToOutline(true);
		} else {
			views.iconView.setBackground(null);
			views.iconView.setClipToOutline(false);
		}
	}

	@Override
	protected void loadIcon(String folder, String icon, String iconData) {
		super.loadIcon(folder, icon, iconData);
		// A null or empty icon name shows the grey placeholder instead of starting a load.
		if (icon == null || icon.isEmpty()) {
			views.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);
		} else {
			addDisposable(ImageLoader.loadImage(getContext(), folder, icon, iconData, views.iconView));
		}
	}

	/**
	 * Built once per onCreateView; all widget access in the fragment goes through this holder.
	 */
	private class FormDateViews {

		final TextInputLayout labelLayout;
		final TextInputLayout helpLayout;
		final TextInputLayout hintLayout;
		final ImageView iconView;
		final CheckBox requiredCheck;
		final RadioGroup typeGroup;

		FormDateViews(View view) {
			labelLayout = (TextInputLayout) view.findViewById(R.id.edtLabel);
			helpLayout = (TextInputLayout) view.findViewById(R.id.edtHelp);
			hintLayout = (TextInputLayout) view.findViewById(R.id.edtHint);
			requiredCheck = (CheckBox) view.findViewById(R.id.chkRequired);
			// New fields start as required; edit mode overwrites this with the stored flag.
			requiredCheck.setChecked(true);
			iconView = (ImageView) view.findViewById(R.id.imgIcon);
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the preview opens the base-class icon picker for this view.
					pickIcon(getContext(), v);
				}
			});
			typeGroup = view.findViewById(R.id.rdType);
		}
	}
}
