/*
 * Edits one checkbox-group form field: its label, help, options, required flag and icon. When
 * editing, onCreateView loads the stored JSON into the inputs; otherwise the inputs start empty
 * and the options field shows a default hint. saveItem requires only the options, builds the JSON
 * with FormCheckboxJson and wraps it in a PageEntry. That entry keeps the edited item's identity
 * or describes a new hidden FORM_CHECKBOX page. The async save or insert is then started and the
 * entry is returned to the caller at once.
 */
package com.solnetix.builder.item.form.checkbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

public class FormCheckboxFragment extends BaseItemFragment {

  /**
   * Set in onCreateView, so saveItem, setAvatarMode and loadIcon need the view to exist first.
   */
  private FormCheckboxViews views;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The keyboard opens only for a new item on first creation, not again after a rotation over
    // user input.
    if (!isEdit && savedInstanceState == null) StringUtils.showKeyboard(getActivity());
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    var view = inflater.inflate(R.layout.fragment_form_checkbox, container, false);
    hasChanges = Boolean.FALSE;

    setupToolbar(view, R.string.checkbox);
    views = new FormCheckboxViews(view);

    // Missing keys load as empty strings, except iconData, which falls back to null so it stays
    // absent.
    if (isEdit) {
      StringUtils.setText(views.labelInput, pageItem.getDataJson().optString("label", ""));
      StringUtils.setText(views.helpInput, pageItem.getDataJson().optString("help", ""));
      StringUtils.setText(views.itemsInput, pageItem.getDataJson().optString("items", ""));
      var iconFolder = pageItem.getDataJson().optString("iconFolder", "");
      var icon = pageItem.getDataJson().optString("icon", "");
      var iconData = pageItem.getDataJson().optString("iconData", null);
      // Replaces the checked default from FormCheckboxViews, so a stored item without isRequired
      // loads unchecked.
      views.requiredCheck.setChecked(pageItem.getDataJson().optBoolean("isRequired", false));
      setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar", false));
      loadIcon(iconFolder, icon, iconData);
    } else {
      // A new item gets only a hint, so the options field is empty and fails the blank check until
      // options are typed.
      StringUtils.setHintRes(views.itemsInput, R.string.options_default);
    }
    return view;
  }

  @Override
  public void saveItem(Context context) {
    // Set first and cleared by the failed check below, so the save can be tried again.
    setSaving(true);

    // The label is read without a check, so a blank label is saved as is.
    var label = StringUtils.getText(views.labelInput);

    var items = StringUtils.getText(views.itemsInput);
    if (StringUtils.isBlank(items)) {
      views.itemsInput.setError(getResources().getString(R.string.required));
      setSaving(false);
      views.itemsInput.requestFocus();
      return;
    }

    var help = StringUtils.getText(views.helpInput);
    var required = views.requiredCheck.isChecked();

    var json = FormCheckboxJson.buildItemJson(
        label, help, items, required, iconFolder, iconName, iconData, iconAvatar);
    // A blank result from the builder stops the save before anything is written or returned.
    if (StringUtils.isBlank(json)) return;

    PageEntry item;
    // Editing keeps the stored id, dates, type, parent, order, visibility, ref and state, and
    // replaces only the JSON.
    if (isEdit) {
      item = new PageEntry(
          pageItem.pageId,
          pageItem.createDate,
          pageItem.timestamp,
          pageItem.type,
          pageItem.parent,
          pageItem.order,
          pageItem.visibility,
          json,
          pageItem.ref,
          pageItem.state);
    } else {
      // A new item copies pageItem's visibility flags with the hidden flag added.
      var flags = new PageFlags(pageItem.visibility);
      flags.setHidden(true);
      item = PageHelper.newPage(
          "FORM_CHECKBOX",
          pageItem.parent,
          pageItem.order,
          flags.getFlags(),
          json,
          pageItem.ref,
          pageItem.state);
    }

    // The write runs asynchronously and is tracked through addDisposable; the result is returned
    // without waiting for it.
    if (isEdit) addDisposable(FontTaskFactory.savePageAsync(context, item));
    else addDisposable(FontTaskFactory.insertItemAsync(context, item));

    var result = new Intent();
    result.putExtra("EXTRA_PAGE_ITEM", item);
    finishWithResult(result);
  }

  /**
   * Avatar mode clips the icon to the avatar drawable's outline; turning it off removes both the
   * background and the clipping.
   */
  @Override
  protected void setAvatarMode(boolean value) {
    super.setAvatarMode(value);
    if (value) {
      views.iconView.setBackgroundResource(R.drawable.avatar);
      views.iconView.setClipToOutline(true);
    } else {
      views.iconView.setBackground(null);
      views.iconView.setClipToOutline(false);
    }
  }

  /**
   * Stores the icon in the base fragment first, then loads it when a name is given, or shows the
   * grey placeholder when the name is null or empty.
   */
  @Override
  protected void loadIcon(String iconFolder, String icon, String iconData) {
    super.loadIcon(iconFolder, icon, iconData);
    if (icon != null && !icon.isEmpty())
      addDisposable(ImageLoader.loadImage(getContext(), iconFolder, icon, iconData, views.iconView));
    else views.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);
  }

  /**
   * The required box starts checked, so new fields default to required, and tapping the icon opens
   * the base fragment's picker.
   */
  private class FormCheckboxViews {
    final TextInputLayout labelInput;
    final TextInputLayout helpInput;
    final TextInputLayout itemsInput;
    final CheckBox requiredCheck;
    final ImageView iconView;

    FormCheckboxViews(View view) {
      labelInput = view.findViewById(R.id.edtLabel);
      helpInput = view.findViewById(R.id.edtHelp);
      itemsInput = view.findViewById(R.id.edtItems);
      requiredCheck = view.findViewById(R.id.chkRequired);
      requiredCheck.setChecked(true);

      iconView = view.findViewById(R.id.imgIcon);
      iconView.setOnClickListener(v -> pickIcon(getContext(), v));
    }
  }
}
