/*
 * Reuses the e-mail form editor unchanged and overrides only the three hooks it asks for: the
 * toolbar title, the default label and the stored item type.
 */
package com.solnetix.builder.item.form.number;

import com.solnetix.builder.item.form.email.FormEmailFragment;
import com.solnetix.wb.R;

/**
 * Supports creation and edition of number form items: the e-mail field's editor under the number
 * field's title, default label and type.
 */
public class FormNumberFragment extends FormEmailFragment {

	@Override
	protected int titleRes() {
		return R.string.text_field_number;
	}

	@Override
	protected int labelRes() {
		return R.string.form_number;
	}

	@Override
	protected String itemType() {
		return "FORM_NUMBER";
	}
}
