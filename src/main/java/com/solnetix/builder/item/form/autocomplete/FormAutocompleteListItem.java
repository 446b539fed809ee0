/*
 * Shows one autocomplete form field inside a page list, in edit or fill mode. onBind reads the
 * item's JSON and resolves the label, color and error styles. It then fills the label, help, hint,
 * icon and a dropdown adapter holding one entry per line of the options. In edit mode the input
 * cannot be focused, and taps or long presses go to the page listener or start a drag; in fill
 * mode the user can type or pick an option. getValue, validate and onRefresh serve the surrounding
 * form, and any typing hides a shown required message.
 */
package com.solnetix.builder.item.form.autocomplete;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.core.view.ViewCompat;

import com.solnetix.builder.com.FormAutoCompleteTextView;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.ColorFactory;
import com.solnetix.builder.font.widget.ErrorStyle;
import com.solnetix.builder.font.widget.LabelStyle;
import com.solnetix.builder.page.FormItem;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

public class FormAutocompleteListItem extends FormItem {

  private final FormAutocompleteHolder holder;

  public FormAutocompleteListItem(
      Context context, PageList pageList, PageItemController.PageItemListener onPageItemListener) {
    super(pageList, onPageItemListener);

    // Inflated with pageList only for layout params and not attached; getItemView hands the view
    // to the list.
    var view = LayoutInflater.from(context).inflate(R.layout.fragment_form_autocomplete_list, pageList, false);
    holder = new FormAutocompleteHolder(view);
  }

  private void setListeners(boolean isEdit) {
    if (isEdit) {
      // With no page listener, edit mode registers nothing and leaves any earlier handlers as they
      // are.
      if (getListener() == null) return;

      var click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getListener().isItemAllowed(pageList, item, null);
        }
      };
      // The container and the input share the same handlers, so a tap or long press anywhere on
      // the field reaches the listener.
      holder.container.setOnClickListener(click);
      holder.valueInput.setOnClickListener(click);

      var onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // Drags the field's container, passing the item type; returning true consumes the long
          // press.
          PageDragListener.startLinkedSectionDrag(holder.container, item.type);
          return true;
        }
      };
      holder.container.setOnLongClickListener(onLongClick);
      holder.valueInput.setOnLongClickListener(onLongClick);
    } else {
      // Fill mode removes every editor handler so the input behaves as a plain text field.
      holder.valueInput.setOnClickListener(null);
      holder.container.setOnClickListener(null);
      holder.valueInput.setOnLongClickListener(null);
      holder.container.setOnLongClickListener(null);
      holder.container.setOnLongClickListener(null);
    }
  }

  @Override
  public void onBind(Context context, boolean isEdit) {
    var config = pageList.getCallback().getExtraJson();
    // required is a FormItem field that validate reads later, so it is refreshed on each bind.
    required = item.getDataJson().optBoolean("isRequired", false);

    var labelStyle = LabelStyle.resolve(item, config);
    var colorStyle = ColorFactory.resolve(item, config);
    var errorStyle = ErrorStyle.resolve(item, config);

    int safeLabelColor = getInt(labelStyle.color);
    int safeColor = getInt(colorStyle.color);

    label = item.getDataJson().optString("label", "");
    // Required fields show an asterisk after the label
    var labelText = label + (required ? " *" : "");

    var help = item.getDataJson().optString("help");
    var hint = item.getDataJson().optString("hint");
    // Each line becomes one option, so "Red\nBlue" gives two entries; a missing key yields "",
    // which splits into one empty option.
    var items = item.getDataJson().optString("items").split("\n");

    var csl = ColorStateList.valueOf(safeColor);
    ViewCompat.setBackgroundTintList(holder.valueInput, csl);
    notifyTextBound(context, colorStyle, holder.valueInput);

    // Text typed before a rebind is cleared.
    holder.valueInput.setText(null);
    // In edit mode the input cannot take focus, so it cannot be typed into while the page is being
    // arranged.
    if (!isEdit) holder.valueInput.setFocusableInTouchMode(true);
    else holder.valueInput.setFocusable(false);

    if (!StringUtils.isBlank(hint)) holder.valueInput.setHint(hint);
    else holder.valueInput.setHint(null);

    var adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
    holder.valueInput.setAdapter(adapter);

    // labelText is empty only when the label is empty and the field is not required, because
    // otherwise " *" is appended.
    if (!labelText.isEmpty()) {
      holder.labelView.setVisibility(View.VISIBLE);
      holder.labelView.setText(labelText);
      notifyTextBound(context, labelStyle, holder.labelView);
    } else holder.labelView.setVisibility(View.GONE);

    if (!StringUtils.isBlank(help)) {
      holder.helpView.setVisibility(View.VISIBLE);
      holder.helpView.setText(help);
      notifyTextBound(context, errorStyle, holder.helpView);
    } else holder.helpView.setVisibility(View.GONE);

    // The icon load is tracked by the page list, not by this item.
    pageList.addDisposable(
        ImageLoader.bindIconObject(context, item.getDataJson(), holder.iconView, safeLabelColor));

    setListeners(isEdit);
  }

  @Override
  public View getItemView() {
    return holder.itemView;
  }

  @Override
  protected void onRefresh() {
    holder.valueInput.setText(null);
  }

  @Override
  protected String getValue() {
    return holder.valueInput.getText().toString().trim();
  }

  /**
   * Only a blank required field fails, and the required message is shown under it; a filled or
   * optional field passes.
   */
  @Override
  protected boolean validate(String required, String invalid) {
    if (this.required && StringUtils.isBlank(getValue())) {
      holder.msgView.setVisibility(View.VISIBLE);
      holder.msgView.setText(required);
      return false;
    }
    return true;
  }

  private class FormAutocompleteHolder extends Holder {
    final FormAutoCompleteTextView valueInput;

    FormAutocompleteHolder(View v) {
      super(v);
      valueInput = v.findViewById(R.id.edtValue);
      // Typing or picking an option changes the text, which hides a shown required message
      // straight away.
      valueInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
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
