/*
 * Edits a dropdown form field: its label, help text, newline-separated option list, required flag
 * and icon. onCreateView fills the form from the stored JSON in edit mode, or from defaults when
 * creating. saveItem validates the input, serializes it through FormDropdownJson.buildJson, and
 * either rewrites the existing PageEntry or creates a hidden new one. It then starts an
 * asynchronous save or insert and returns the entry as the activity result. The icon is chosen
 * through pickIcon, loadIcon and setAvatarMode, and the icon fields inherited from
 * BaseItemFragment are read at save time.
 */
package com.solnetix.builder.item.form.dropdown;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Supports creation and edition of Dropdown items
 */
public class FormDropdownFragment extends BaseItemFragment {

	//region Views
	private FormDropdownViews views;
	//endregion
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens the keyboard only for a new item on first creation, not when state is restored, so
		// a rotation does not reopen it.
		if (!isEdit && savedInstanceState == null){
			StringUtils.showKeyboard(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_form_dropdown, container, false);
		hasChanges = false;

		setupToolbar(view, R.string.dropdown);

		views = new FormDropdownViews(view);
		
		if (isEdit){
			StringUtils.setText(views.labelLayout, pageItem.getDataJson().optString("label", ""));
			StringUtils.setText(views.helpLayout, pageItem.getDataJson().optString("help", ""));
			StringUtils.setText(views.itemsLayout, pageItem.getDataJson().optString("items", ""));
			// Icon
			String iconFolder = pageItem.getDataJson().optString("iconFolder", "");
			String iconName = pageItem.getDataJson().optString("icon", "");
			// iconData alone defaults to null rather than to an empty string.
			String iconUrl = pageItem.getDataJson().optString("iconData", null);
			// An item saved without isRequired reads back unchecked, which replaces the checked
			// default set in FormDropdownViews.
			views.requiredCheck.setChecked(pageItem.getDataJson().optBoolean("isRequired", false));
			setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar", false));
			loadIcon(iconFolder, iconName, iconUrl);
		}else{
			// Default values
			StringUtils.setTextRes(views.itemsLayout, R.string.options_default);
		}

		return view;
	}
	
	@Override
	public void saveItem(Context context) {
		
		// Saving is flagged before validation; each failing check clears the flag again and leaves
		// focus on the failing field.
		setSaving(true);
		
		// Label
		String label = StringUtils.getText(views.labelLayout);
		if (StringUtils.isEmpty(label)){
			views.labelLayout.setError(getResources().getString(R.string.required));
			setSaving(false);
			views.labelLayout.requestFocus();
			return;
		}
		// List
		String items = StringUtils.getText(views.itemsLayout);
		// The option list is required; it is stored as typed, one option per line, and split only
		// when the list item is bound.
		if (StringUtils.isEmpty(items)){
			views.itemsLayout.setError(getResources().getString(R.string.required));
			setSaving(false);
			views.itemsLayout.requestFocus();
			return;
		}
		
		// Page data
		String data = FormDropdownJson.buildJson(label, 
												StringUtils.getText(views.helpLayout), 
												items, 
												views.requiredCheck.isChecked(), iconFolder, iconName, iconData, iconAvatar);
		// buildJson returns null when serialization fails, and the save stops here.
		if (StringUtils.isEmpty(data))
			return;
		
		PageEntry item;
		if (isEdit){
			// Edit mode keeps every field of the stored entry, including id, dates, type, order
			// and visibility, and swaps in only the new data.
			item = new PageEntry(pageItem.pageId, 
								pageItem.createDate, 
								pageItem.timestamp, 
								pageItem.type, 
								pageItem.parent, 
								pageItem.order, 
								pageItem.visibility, 
								data, 
								pageItem.ref, 
								pageItem.state);
		}else{
			// A new entry starts from the template's visibility with the hidden flag added; in
			// this mode pageItem still supplies parent, order, ref and state.
			PageFlags f = new PageFlags(pageItem.visibility);
			f.setHidden(true);
			item = PageHelper.newPage("FORM_DROPDOWN", 
										pageItem.parent, 
										pageItem.order, 
										f.getFlags(), 
										data, 
										pageItem.ref, 
										pageItem.state);
		}

		// The write runs asynchronously and is tracked through addDisposable; the result below is
		// delivered without waiting for it to finish.
		if (isEdit)
			addDisposable(FontTaskFactory.savePageAsync(context, item));
		else
			addDisposable(FontTaskFactory.insertItemAsync(context, item));
		
		Intent intent = new Intent();
		intent.putExtra("EXTRA_PAGE_ITEM", item);
		finishWithResult(intent);
	}

	@Override
	protected void setAvatarMode(boolean isAvatarIcon) {
		super.setAvatarMode(isAvatarIcon);
		// Avatar mode draws the avatar background and clips the image to that drawable's outline;
		// the other mode removes both.
		if (isAvatarIcon){			
			views.iconView.setBackgroundResource(R.drawable.avatar);
			views.iconView.setClipToOutline(true);
		}else{
			views.iconView.setBackground(null);
			views.iconView.setClipToOutline(false);
		}
	}
	
	@Override
	protected void loadIcon(String folder, String iconName, String iconUrl){
		super.loadIcon(folder, iconName, iconUrl);
		// Icon
		if (iconName == null || iconName.isEmpty()){
			// An empty or missing icon name shows the grey placeholder and starts no load.
			views.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);
		}else{
			addDisposable(ImageLoader.loadImage(getContext(), folder, iconName, iconUrl, views.iconView));
		}
	}
	
	//region Private inner classes
	/** 
	 * Class that holds views of the current fragment
	 */
	private class FormDropdownViews {
		/** Label field */
		final TextInputLayout labelLayout;
		/** Help field */
		final TextInputLayout helpLayout;
		/** Items field */
		final TextInputLayout itemsLayout;
		/** Required field Checkbox */
		final CheckBox requiredCheck;
		/** Form icon */
		final ImageView iconView;
		
		FormDropdownViews(View container){

			labelLayout = container.findViewById(R.id.edtLabel);
			helpLayout = container.findViewById(R.id.edtHelp);
			itemsLayout = container.findViewById(R.id.edtItems);			
			requiredCheck = container.findViewById(R.id.chkRequired);
			// New items default to required; in edit mode onCreateView replaces this with the
			// stored flag.
			requiredCheck.setChecked(true);
			iconView = container.findViewById(R.id.imgIcon);
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickIcon(getContext(), v);
				}
			});
		}
	}
	//endregion
}
