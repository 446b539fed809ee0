/*
 * Reuses the e-mail form editor as it is and overrides only the hooks it asks for: the toolbar
 * title, the default label and the item type it stores.
 */
package com.solnetix.builder.item.form.phone;

import com.solnetix.builder.item.form.email.FormEmailFragment;
import com.solnetix.wb.R;

/**
 * Supports creation and edition of phone form items: the e-mail field's editor under the phone
 * field's title, default label and type.
 */
public class FormPhoneFragment extends FormEmailFragment {

	@Override
	protected int titleRes() {
		return R.string.text_field_phone;
	}

	@Override
	protected int labelRes() {
		return R.string.item_phone;
	}

	@Override
	protected String itemType() {
		return "FORM_PHONE";
	}
}
