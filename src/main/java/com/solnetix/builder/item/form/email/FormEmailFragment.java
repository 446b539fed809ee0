/*
 * Edits an email form field: its label, help text, hint, required flag and icon. onCreateView
 * loads the stored JSON values in edit mode, or prefills the label from labelRes when creating.
 * saveItem requires a label, serializes the input through FormEmailJson.buildJson, and rebuilds or
 * creates the PageEntry. It then starts an asynchronous save or insert and returns the entry as
 * the activity result. The title, default label and stored type come from three overridable
 * methods, and the icon values inherited from BaseItemFragment are read at save time.
 */
package com.solnetix.builder.item.form.email;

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
 * Supports creation and edition of email form items
 */
public class FormEmailFragment extends BaseItemFragment {

	//region Views
	private FormEmailViews views;
	//endregion
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard opens only for a new item on first creation, not after state is restored.
		if (!isEdit && savedInstanceState == null){
			StringUtils.showKeyboard(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_form_email, container, false);
		hasChanges =false;

		setupToolbar(view, titleRes());

		views = new FormEmailViews(view);
		
		if (isEdit){
			StringUtils.setText(views.labelLayout, 
								pageItem.getDataJson().optString("label", ""));
			StringUtils.setText(views.helpLayout, 
										pageItem.getDataJson().optString("help", ""));
			StringUtils.setText(views.hintLayout, 
										pageItem.getDataJson().optString("hint", ""));
			// Icon
			String iconFolder = pageItem.getDataJson().optString("iconFolder", "");
			String iconName = pageItem.getDataJson().optString("icon", "");
			// iconData alone defaults to null instead of an empty string.
			String iconUrl = pageItem.getDataJson().optString("iconData", null);
			// An item saved without isRequired reads back unchecked, which replaces the checked
			// default set in FormEmailViews.
			views.requiredCheck.setChecked(pageItem.getDataJson().optBoolean("isRequired", false));
			setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar", false));
			loadIcon(iconFolder, iconName, iconUrl);
		}else{			
			// Default values
			StringUtils.setTextRes(views.labelLayout, labelRes());
		}

		return view;
	}
	
	/**
	 * What tells this field type apart: its editor title, default label and item type. The phone
	 * and number fields share this editor and override them.
	 */
	protected int titleRes() {
		return R.string.text_field_email;
	}

	protected int labelRes() {
		return R.string.email;
	}

	protected String itemType() {
		return "FORM_EMAIL";
	}

	@Override
	public void saveItem(Context context) {
		
		// Saving is flagged first; a missing label clears the flag again, marks the field with the
		// required error and focuses it.
		setSaving(true);
		
		// Label
		String label = StringUtils.getText(views.labelLayout);
		if (StringUtils.isEmpty(label)){
			views.labelLayout.setError(getResources().getString(R.string.required));
			setSaving(false);
			views.labelLayout.requestFocus();
			return;
		}
		
		// Page data
		String data = FormEmailJson.buildJson(label, 
													  StringUtils.getText(views.helpLayout), 
													  StringUtils.getText(views.hintLayout), 
													  views.requiredCheck.isChecked(), iconFolder, iconName, iconData, iconAvatar);
		// Help and hint are optional and are stored even when empty; a null from buildJson means
		// serialization failed, and the save stops here.
		if (StringUtils.isEmpty(data))
			return;
		
		// Create or update page item
		PageEntry item;
		if (isEdit){
			// Edit mode keeps the stored entry's id, dates, type, order and visibility and
			// replaces only its data.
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
			// A new entry inherits the template's visibility with the hidden flag added.
			PageFlags f = new PageFlags(pageItem.visibility);
			f.setHidden(true);
			// The stored type comes from itemType, so an override changes what new entries are
			// saved as, while edited entries keep pageItem.type.
			item = PageHelper.newPage(itemType(), 
										pageItem.parent, 
										pageItem.order, 
										f.getFlags(), 
										data, pageItem.ref, 
										pageItem.state);
		}

		// The write is asynchronous and tracked by addDisposable; the entry is returned to the
		// caller without waiting for it to finish.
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
		// Avatar mode sets the avatar background and clips the icon to its outline; the other mode
		// clears both.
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
			// A missing or empty icon name shows the grey placeholder and starts no load.
			views.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);
		}else{
			addDisposable(ImageLoader.loadImage(getContext(), folder, iconName, iconUrl, views.iconView));
		}		
	}

	//region Private inner classes
	/** 
	 * Class that holds views of the current fragment
	 */
	private class FormEmailViews {
		/** Label field */
		final TextInputLayout labelLayout;
		/** Help field */
		final TextInputLayout helpLayout;
		/** Hint field */
		final TextInputLayout hintLayout;
		/** Required field Checkbox */
		final CheckBox requiredCheck;
		/** Form icon */
		final ImageView iconView;

		FormEmailViews(View container){

			labelLayout = container.findViewById(R.id.edtLabel);
			helpLayout = container.findViewById(R.id.edtHelp);
			hintLayout = container.findViewById(R.id.edtHint);
			requiredCheck = container.findViewById(R.id.chkRequired);
			// New items start as required; edit mode replaces this with the stored flag.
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
