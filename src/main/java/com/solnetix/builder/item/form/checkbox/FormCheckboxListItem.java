/*
 * Shows one checkbox-group form field inside a page list. onBind rebuilds one tinted checkbox per
 * line of the stored options and fills the label, help and icon from the resolved styles. In fill
 * mode the boxes toggle, and any change hides a shown required message. In edit mode the boxes
 * ignore taps, while the container forwards taps to the page listener and long presses start a
 * drag. getValue joins the checked labels, validate enforces the required flag and onRefresh
 * clears every box.
 */
package com.solnetix.builder.item.form.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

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

public class FormCheckboxListItem extends FormItem {

  private final FormCheckboxHolder holder;

  public FormCheckboxListItem(Context context, PageList pageList, PageItemController.PageItemListener onPageItemListener) {
    super(pageList, onPageItemListener);

    var view = LayoutInflater.from(context).inflate(R.layout.fragment_form_checkbox_list, pageList, false);
    holder = new FormCheckboxHolder(view);
  }

  private void setListeners(boolean isEdit) {
    if (isEdit) {
      if (getListener() == null) return;

      // Only the container gets handlers in edit mode, because onBind makes the boxes unclickable.
      var click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getListener().isItemAllowed(pageList, item, null);
        }
      };
      holder.container.setOnClickListener(click);

      var onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          PageDragListener.startLinkedSectionDrag(holder.container, item.type);
          return true;
        }
      };
      holder.container.setOnLongClickListener(onLongClick);
    } else {
      holder.container.setOnClickListener(null);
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
    // Each line becomes one box; a missing key yields "", which splits into a single box with
    // empty text.
    var items = item.getDataJson().optString("items").split("\n");

    var csl = ColorStateList.valueOf(safeColor);
    var listener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if (holder.msgView != null && holder.msgView.getVisibility() == View.VISIBLE) {
          holder.msgView.setVisibility(View.GONE);
        }
      }
    };

    // Boxes from an earlier bind are removed first, so a rebind does not repeat them.
    holder.itemsLayout.removeAllViews();
    for (int i = 0; i < items.length; i++) {
      var checkBox = new AppCompatCheckBox(context);
      // Each box's id is its option index, so the third line gets id 2.
      checkBox.setId(i);
      checkBox.setText(items[i]);
      notifyTextBound(context, colorStyle, checkBox);
      // Boxes toggle only in fill mode; in edit mode setClickable(false) makes them ignore taps.
      if (!isEdit) {
        checkBox.setClickable(true);
        checkBox.setOnCheckedChangeListener(listener);
      } else {
        checkBox.setClickable(false);
      }
      CompoundButtonCompat.setButtonTintList(checkBox, csl);
      holder.itemsLayout.addView(checkBox);
    }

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
    // Unchecking a checked box fires its change listener in fill mode, which also hides a shown
    // required message.
    for (int i = 0; i < holder.itemsLayout.getChildCount(); i++) {
      var child = holder.itemsLayout.getChildAt(i);
      if (child instanceof AppCompatCheckBox) {
        var checked = (AppCompatCheckBox) child;
        checked.setChecked(false);
      }
    }
  }

  // Checked options joined by newlines, or null when none is checked
  @Override
  protected String getValue() {
    // With Red, Green and Blue and the first and last checked, the loop gives "Red", then
    // "Red\nBlue"; a newline goes before every label after the first.
    var value = "";
    for (int i = 0; i < holder.itemsLayout.getChildCount(); i++) {
      View v = holder.itemsLayout.getChildAt(i);
      if (v instanceof AppCompatCheckBox) {
        var checked = (AppCompatCheckBox) v;
        if (checked.isChecked()) {
          if (!value.isEmpty()) value += "\n";
          value += checked.getText();
        }
      }
    }
    return value.isEmpty() ? null : value;
  }

  /**
   * A required group with no box checked shows the required message under it and fails; any other
   * case passes.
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

  private class FormCheckboxHolder extends Holder {
    final LinearLayout itemsLayout;

    FormCheckboxHolder(View v) {
      super(v);
      itemsLayout = v.findViewById(R.id.checkboxItems);
    }
  }
}
