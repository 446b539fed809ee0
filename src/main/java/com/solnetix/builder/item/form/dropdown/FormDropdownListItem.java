/*
 * Renders a dropdown form field inside a PageList row and supplies its value and validation to
 * FormItem. onBind reads the label, help, options and required flag from the item's JSON and
 * resolves the label, text and error styles against the form's extra JSON. It then fills a spinner
 * adapter with one entry per line and wires the click and drag listeners. getValue reports the
 * selected entry, onRefresh goes back to the first one, and validate shows the required message,
 * which the next selection hides.
 */
package com.solnetix.builder.item.form.dropdown;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.ViewCompat;

import com.solnetix.builder.font.widget.ColorFactory;
import com.solnetix.builder.font.widget.ErrorStyle;
import com.solnetix.builder.font.widget.LabelStyle;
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
 * List item that displays a Dropdown field
 */
public class FormDropdownListItem extends FormItem {

	private final DropdownListViews views;

    public FormDropdownListItem(Context context, PageList recyclerView, PageItemController.PageItemListener listener) {
		super(recyclerView, listener);

		// Inflate the layout
		View view = LayoutInflater.from(context)
								.inflate(R.layout.fragment_form_dropdown_list, recyclerView, false);
		views = new DropdownListViews(view);
	}
	
	private void bindClickListeners(boolean isEnabled){
		// Disabled rows lose their click and long-click listeners; enabled rows with no
		// PageItemListener keep whatever listeners they already had.
		if (!isEnabled){
			views.container.setOnClickListener(null);
			views.container.setOnLongClickListener(null);
			views.container.setOnLongClickListener(null);
			return;
		} 
		// Without a listener there is nothing to bind
		if (getListener() == null) return;

		views.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getListener().isItemAllowed(pageList, item, null);
			}
		});
		
		views.container.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View view) {
				// A long press starts a drag tagged with the item type and consumes the event by
				// returning true.
				PageDragListener.startLinkedSectionDrag(views.container, item.type);
				return true;
			}
		});
	}

	@Override
	public void onBind(Context context, boolean isEnabled) {

		// The form-wide JSON from the list callback is passed to each style resolver together with
		// the item.
		JSONObject form = pageList.getCallback().getExtraJson();
		// Required
		required = item.getDataJson().optBoolean("isRequired", false);
		// Styles
		FontStyle labelStyle = LabelStyle.resolve(item, form);
		FontStyle textStyle = ColorFactory.resolve(item, form);
		FontStyle errorStyle = ErrorStyle.resolve(item, form);
		// The label colour later tints the icon, and the text colour tints the spinner background.
		int colorPrimary = getInt(labelStyle.color);
		int colorAccent = getInt(textStyle.color);
		// Label
		label = item.getDataJson().optString("label", "");
		// Required fields get a trailing marker: a label of Color with isRequired true shows as
		// Color *.
		String labelText = label + (required ? " *" : "");
		// Help
		String help = item.getDataJson().optString("help");
		// List
		String[] items = item.getDataJson().optString("items").split("\n");
		// Adapter
		ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
	        	// Only the collapsed view is restyled with the text style; the dropdown rows keep
	        	// the default layout's look.
	        	TextView text = (TextView) super.getView(position, convertView, parent);
	            notifyTextBound(getContext(), textStyle, text);
	            return text;
	        }
		};
		ColorStateList tintList = ColorStateList.valueOf(colorAccent);
		views.itemsSpinner.setAdapter(adapter);
		ViewCompat.setBackgroundTintList(views.itemsSpinner, tintList);
		views.itemsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Any selection hides a required message that validate left visible.
				if (views.msgView != null && views.msgView.getVisibility() == View.VISIBLE)
					views.msgView.setVisibility(View.GONE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		// Label
		if (!labelText.isEmpty()){
			// An empty label is hidden only when the field is not required, because the marker
			// alone keeps labelText non-empty.
			views.labelView.setVisibility(View.VISIBLE);
			views.labelView.setText(labelText);
			notifyTextBound(context, labelStyle, views.labelView);
		}else{
			views.labelView.setVisibility(View.GONE);
		}
		
		// Help
		if (!StringUtils.isEmpty(help)){
			views.helpView.setVisibility(View.VISIBLE);
			views.helpView.setText(help);
			notifyTextBound(context, errorStyle, views.helpView);
		}else{
			views.helpView.setVisibility(View.GONE);
		}

		// The icon is bound from the item JSON and tinted with the label colour; the returned
		// disposable is handed to the PageList.
		pageList.addDisposable(ImageLoader.bindIconObject(context, item.getDataJson(), views.iconView, colorPrimary));

		bindClickListeners(isEnabled);
	}

	@Override
	public View getItemView() {
		return views.itemView;
	}
	
	@Override
	protected void onRefresh() {
		// Resets the choice to the first entry rather than clearing the selection.
		views.itemsSpinner.setSelection(0);
	}
	
	@Override
	protected String getValue() {
		Object selectedItem = views.itemsSpinner.getSelectedItem();
		if (selectedItem != null) return selectedItem.toString();
		else return null;
	}	
	
	@Override
	protected boolean validate(String requiredMessage, String invalidEmailError) {
		// Only required fields can fail, and only when the selected entry is empty, such as the
		// blank middle entry of Red\n\nBlue.
		if (required&& StringUtils.isEmpty(getValue())){
			views.msgView.setVisibility(View.VISIBLE);
			views.msgView.setText(requiredMessage);
			return false;
		}
		return true;
	}
	
	//region Private inner classes
	/** 
	 * Class that holds views of the current list item
	 */
	private class DropdownListViews extends Holder{
		final AppCompatSpinner itemsSpinner;
		DropdownListViews(View container) {
			super(container);
			itemsSpinner = container.findViewById(R.id.spItems);			
		}
	}
	//endregion
}
