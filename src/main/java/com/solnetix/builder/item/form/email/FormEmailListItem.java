/*
 * Renders an email form field inside a PageList row and supplies its trimmed value and validation
 * to FormItem. onBind reads the label, help, hint and required flag from the item JSON and
 * resolves the label, text and error styles against the form JSON. It also clears the text and
 * binds the icon along with the click and drag listeners. validate checks the required flag and
 * the email format, showing a message under the field that the next text change hides.
 */
package com.solnetix.builder.item.form.email;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.solnetix.builder.font.widget.ColorFactory;
import com.solnetix.builder.font.widget.ErrorStyle;
import com.solnetix.builder.font.widget.LabelStyle;
import com.solnetix.builder.com.FormEditText;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.FormItem;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * List item that displays an Email field
 */
public class FormEmailListItem extends FormItem {

	private final EmailListViews views;

	public FormEmailListItem(Context context, PageList recyclerView, PageItemController.PageItemListener listener) {
		super(recyclerView, listener);

		// Inflate the layout
		View view = LayoutInflater.from(context)
									.inflate(R.layout.fragment_form_email_list, recyclerView, false);
		views = new EmailListViews(view);
	}
	
	private void bindListeners(boolean isEnabled){
		if (!isEnabled){
			views.container.setOnClickListener(null);
			// Disabled rows drop the click and long-click listeners from both the row and the text
			// field.
			views.textField.setOnClickListener(null);
			views.container.setOnLongClickListener(null);
			views.textField.setOnLongClickListener(null);
			views.container.setOnLongClickListener(null);
			return;
		}
		// Without a listener there is nothing to bind
		if (getListener() == null) return;
		
		// The row and the field share one click listener and one long-click listener, so tapping
		// either behaves the same.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getListener().isItemAllowed(pageList, item, null);
			}
		};
		views.container.setOnClickListener(clickListener);
		views.textField.setOnClickListener(clickListener);

		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// A long press starts a drag tagged with the item type and consumes the event.
				PageDragListener.startLinkedSectionDrag(views.container, item.type);
				return true;
			}
		};
		views.container.setOnLongClickListener(longClickListener);
		views.textField.setOnLongClickListener(longClickListener);
	}
	
	@Override
	public void onBind(Context context, boolean isEnabled) {

		JSONObject form = pageList.getCallback().getExtraJson();
		// Required
		required = item.getDataJson().optBoolean("isRequired", false);
		// Styles
		FontStyle labelStyle = LabelStyle.resolve(item, form);
		FontStyle textStyle = ColorFactory.resolve(item, form);
		FontStyle errorStyle = ErrorStyle.resolve(item, form);
		// The label colour later tints the icon, and the text colour tints the field's background.
		int colorPrimary = getInt(labelStyle.color);
		int colorAccent = getInt(textStyle.color);
		// Label
		label = item.getDataJson().optString("label", "");
		// Required fields get a trailing marker, so a label of Email shows as Email *.
		String labelText = label+(required ?" *" : "");
		// Help
		String help = item.getDataJson().optString("help");
		// Hint
		String hint = item.getDataJson().optString("hint");
		// Bind values
		views.labelView.setText(labelText);
		notifyTextBound(context, labelStyle, views.labelView);
		
		ColorStateList tintList = ColorStateList.valueOf(colorAccent);
		ViewCompat.setBackgroundTintList(views.textField, tintList);
		notifyTextBound(context, textStyle, views.textField);
		
		// Text typed earlier is dropped on every bind; this also fires the text watcher, which
		// hides a shown message.
		views.textField.setText(null);
		// Enabled rows make the field non-focusable, so a tap reaches the shared click listener
		// instead of starting text entry; other rows become focusable in touch mode.
		if (isEnabled){
			views.textField.setFocusable(false);
		}else{
			views.textField.setFocusableInTouchMode(true);
		}
		if (!StringUtils.isEmpty(hint))
			views.textField.setHint(hint);
		else
			views.textField.setHint(null);
		// Help
		if (!StringUtils.isEmpty(help)){
			views.helpView.setVisibility(View.VISIBLE);
			views.helpView.setText(help);
			notifyTextBound(context, errorStyle, views.helpView);
		}else{
			views.helpView.setVisibility(View.GONE);
		}

		// The returned disposable is handed to the PageList, and the icon is tinted with the label
		// colour.
		pageList.addDisposable(ImageLoader.bindIconObject(context, item.getDataJson(), views.iconView, colorPrimary));

		bindListeners(isEnabled);
	}

	@Override
	public View getItemView() {
		return views.itemView;
	}
	
	@Override
	protected void onRefresh() {
		views.textField.setText(null);
	}
	
	@Override
	protected String getValue() {
		// Leading and trailing spaces are trimmed, so "  x " is validated as "x" and a field of
		// spaces alone counts as empty.
		return views.textField.getText().toString().trim();
	}

	@Override
	protected boolean validate(String requiredMessage, String invalidEmailError) {
		String value = getValue();
		// Empty values fail only when the field is required; any non-empty value must pass
		// StringUtils.isValidEmail, whether or not the field is required.
		if (StringUtils.isEmpty(value)){
			if (required){
				views.msgView.setVisibility(View.VISIBLE);
				views.msgView.setText(requiredMessage);
				return false;
			}
		}else{
			if (!StringUtils.isValidEmail(value)){
				views.msgView.setVisibility(View.VISIBLE);
				views.msgView.setText(invalidEmailError);
				return false;
			}
		}
		return true;
	}
	
	//region Private inner classes
	/**
	 * Class that holds views of the current list item
	 */
	private class EmailListViews extends Holder{

		final FormEditText textField;

		EmailListViews(View container) {
			super(container);
			textField = container.findViewById(R.id.edtValue);
			textField.addTextChangedListener(new TextWatcher() {
				// Any change to the text, including the clearing in onBind and onRefresh, hides a
				// visible validation message.
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (views.msgView != null && views.msgView.getVisibility() == View.VISIBLE)
						views.msgView.setVisibility(View.GONE);
				}
				@Override public void afterTextChanged(Editable s) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			});
		}
	}
	//endregion
}
