/*
 * Renders a date/time form field inside a page list. onBind reads label, help, hint, type,
 * required flag and icon from the item's data JSON. It applies label, color and error styles
 * resolved against the page list's extra JSON and picks the keyboard input type. getValue,
 * validate and onRefresh serve form handling: validation shows the empty message only for a
 * required field with blank trimmed text, and any later text change hides it. In interactive mode,
 * taps ask the listener whether the item is allowed, and long presses start a drag of the
 * container.
 */
package com.solnetix.builder.item.form.date;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.solnetix.builder.com.FormEditText;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.ColorFactory;
import com.solnetix.builder.font.widget.ErrorStyle;
import com.solnetix.builder.font.widget.LabelStyle;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.page.FormItem;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

import org.json.JSONObject;

public class FormDateListItem extends FormItem {

	private final FormDateListHolder holder;

	public FormDateListItem(Context context, PageList pageList, PageItemController.PageItemListener listener) {
		super(pageList, listener);
		View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_form_date_list, pageList, false);
		holder = new FormDateListHolder(itemView);
	}

	private void setInteractive(boolean interactive) {
		// Clearing every handler means nothing from an earlier interactive bind of this view stays
		// attached.
		if (!interactive) {
			holder.editText.setOnClickListener(null);
			holder.container.setOnClickListener(null);
			holder.editText.setOnLongClickListener(null);
			holder.container.setOnLongClickListener(null);
			holder.container.setOnLongClickListener(null);
			return;
		}

		if (getListener() == null)
			return;

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap is only reported to the listener; the returned answer is not used here.
				getListener().isItemAllowed(pageList, item, null);
			}
		};
		holder.container.setOnClickListener(clickListener);
		holder.editText.setOnClickListener(clickListener);

		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so no click is delivered after the drag
				// starts.
				PageDragListener.startLinkedSectionDrag(holder.container, item.type);
				return true;
			}
		};
		holder.container.setOnLongClickListener(longClickListener);
		holder.editText.setOnLongClickListener(longClickListener);
	}

	@Override
	public void onBind(Context context, boolean interactive) {
		JSONObject prefs = pageList.getCallback().getExtraJson();

		// required and label are kept in fields because validate and the base form logic read them
		// after binding.
		required = item.getDataJson().optBoolean("isRequired", false);
		FontStyle labelStyle = LabelStyle.resolve(item, prefs);
		FontStyle colorStyle = ColorFactory.resolve(item, prefs);
		FontStyle errorStyle = ErrorStyle.resolve(item, prefs);
		int itemLabelColor = getInt(labelStyle.color);
		int itemColorColor = getInt(colorStyle.color);

		label = item.getDataJson().optString("label", "");
		// For example, label "Birthday" with isRequired true is shown as "Birthday *".
		String labelValue = label + (required ? " *" : "");
		String helpValue = item.getDataJson().optString("help");
		String hintValue = item.getDataJson().optString("hint");

		holder.labelView.setText(labelValue);
		notifyTextBound(context, labelStyle, holder.labelView);
		ColorStateList colorStateList = ColorStateList.valueOf(itemColorColor);
		// Tints the field's background with the resolved color style, and the same color is used
		// for its text style below.
		ViewCompat.setBackgroundTintList(holder.editText, colorStateList);
		notifyTextBound(context, colorStyle, holder.editText);

		String typeValue = item.getDataJson().optString("type");
		// DATETIME uses the datetime class with no variation; DATE, unknown values and a missing
		// key (read as an empty string) all get the date variation, matching the editor, which
		// stores no type for plain dates.
		switch (typeValue) {
			case "DATETIME":
				holder.editText.setInputType(InputType.TYPE_CLASS_DATETIME);
				break;
			case "DATE":
				holder.editText.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE
						| InputType.TYPE_CLASS_DATETIME);
				break;
			case "TIME":
				holder.editText.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME
						| InputType.TYPE_CLASS_DATETIME);
				break;
			default:
				holder.editText.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE
						| InputType.TYPE_CLASS_DATETIME);
		}

		// Each bind starts empty so a value typed into a recycled view does not carry over to
		// another item.
		holder.editText.setText(null);

		// Non-interactive binding makes the field focusable on touch so a value can be typed.
		// Interactive binding makes it unfocusable, so a tap goes to the click listener instead of
		// opening the keyboard.
		if (!interactive) {
			holder.editText.setFocusableInTouchMode(true);
		} else {
			holder.editText.setFocusable(false);
		}

		if (!StringUtils.isEmpty(hintValue)) {
			holder.editText.setHint(hintValue);
		}  else {
			// A null hint clears any hint left by a previously bound item.
			holder.editText.setHint(null);
		}

		if (!StringUtils.isEmpty(helpValue)) {
			holder.helpView.setVisibility(View.VISIBLE);
			holder.helpView.setText(helpValue);
			notifyTextBound(context, errorStyle, holder.helpView);
		} else {
			holder.helpView.setVisibility(View.GONE);
		}

		// The icon load is tied to the page list's disposables and tinted with the label color.
		pageList.addDisposable(ImageLoader.bindIconObject(context, item.getDataJson(), holder.iconView, itemLabelColor));
		setInteractive(interactive);
	}

	@Override
	public View getItemView() {
		return holder.itemView;
	}

	@Override
	protected void onRefresh() {
		holder.editText.setText(null);
	}

	@Override
	protected String getValue() {
		// Trimming makes whitespace-only input count as empty in validate.
		return holder.editText.getText().toString().trim();
	}

	@Override
	protected boolean validate(String emptyMsg, String invalidMsg) {
		// Only emptiness is checked, and only for required fields; the message stays visible until
		// the next text change.
		if (required && StringUtils.isEmpty(getValue())) {
			holder.msgView.setVisibility(View.VISIBLE);
			holder.msgView.setText(emptyMsg);
			return false;
		}
		return true;
	}

	private class FormDateListHolder extends Holder {

		final FormEditText editText;

		FormDateListHolder(View itemView) {
			super(itemView);
			editText = itemView.findViewById(R.id.edtValue);
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Any edit hides a visible validation message, so it disappears as soon as the
					// user starts correcting the field.
					if (holder.msgView != null && holder.msgView.getVisibility() == View.VISIBLE) {
						holder.msgView.setVisibility(View.GONE);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
	}
}
