/*
 * Edits the settings of a name form field. When editing, onCreateView loads the label, help, hint,
 * required box and icon preview from the stored item JSON; for a new field it fills in a default
 * label. saveItem reads the fields back, serializes them through FormNameJson, and updates or
 * inserts a page entry before returning it to the caller. The inherited isEdit and pageItem choose
 * the path, and the inherited icon fields go into the saved JSON.
 */
package com.solnetix.builder.item.form.name;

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

public class FormNameFragment extends BaseItemFragment {

    private Views views;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the keyboard only for a new field created fresh, not in edit mode and not after a
        // restore.
        if (!isEdit && savedInstanceState == null) {
            StringUtils.showKeyboard(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_name, container, false);

        // Must be set before setupToolbar, which presumably reads it when building the toolbar.
        showDelete = false;
        setupToolbar(view, R.string.name_field);
        views = new Views(view);

        // Absent keys become empty strings. isRequired becomes false, replacing the checked
        // default from Views, because FormNameJson stores that key only when it is true.
        if (isEdit) {

            StringUtils.setText(views.labelInput, pageItem.getDataJson().optString("label", ""));
            StringUtils.setText(views.helpInput, pageItem.getDataJson().optString("help", ""));
            StringUtils.setText(views.hintInput, pageItem.getDataJson().optString("hint", ""));
            String iconFolder = pageItem.getDataJson().optString("iconFolder", "");
            String icon = pageItem.getDataJson().optString("icon", "");
            String iconData = pageItem.getDataJson().optString("iconData", null);
            views.requiredCheck.setChecked(pageItem.getDataJson().optBoolean("isRequired", false));

            // Avatar mode only sets the preview's background and clipping; loadIcon then loads the
            // image or falls back to the placeholder.
            setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar", false));
            loadIcon(iconFolder, icon, iconData);
        } else {
            // A new name field starts with the string resource for a name as its label, so it can
            // be saved without typing one.
            StringUtils.setTextRes(views.labelInput, R.string.name);

        }

        return view;
    }

    @Override
    public void saveItem(Context context) {
        // Saving is flagged first and unflagged if the label is blank, so the user stays on the
        // screen with the error on the label field.
        setSaving(true);

        String label = StringUtils.getText(views.labelInput);
        if (StringUtils.isEmpty(label)) {
            views.labelInput.setError(getResources().getString(R.string.required));
            setSaving(false);
            views.labelInput.requestFocus();
            return;
        }

        String dataJson = FormNameJson.buildJson(label,
                StringUtils.getText(views.helpInput),
                StringUtils.getText(views.hintInput),
                views.requiredCheck.isChecked(), iconFolder, iconName, iconData, iconAvatar);

        // buildJson returns null only on a JSONException; an empty result stops the save here and
        // the screen stays open.
        if (StringUtils.isEmpty(dataJson)) return;

        PageEntry item;
        // An edit rebuilds the entry from all the existing fields and changes only the data JSON.
        if (isEdit) {
            item = new PageEntry(pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type,
                    pageItem.parent, pageItem.order, pageItem.visibility, dataJson, pageItem.ref, pageItem.state);
        } else {
            // A new entry takes pageItem's visibility flags with the hidden bit set and the type
            // FORM_NAME.
            PageFlags flags = new PageFlags(pageItem.visibility);
            flags.setHidden(true);
            item = PageHelper.newPage("FORM_NAME",
                    pageItem.parent, pageItem.order, flags.getFlags(), dataJson, pageItem.ref, pageItem.state);
        }

        // The database call runs asynchronously as a tracked disposable, and the screen returns
        // its result without waiting for it.
        if (isEdit) {
            addDisposable(FontTaskFactory.savePageAsync(context, item));
        } else {
            addDisposable(FontTaskFactory.insertItemAsync(context, item));
        }
        // The caller receives the built entry under EXTRA_PAGE_ITEM.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PAGE_ITEM", item);
        finishWithResult(intent);

    }

    @Override
    protected void setAvatarMode(boolean avatarShown) {
        super.setAvatarMode(avatarShown);
        // In avatar mode the preview gets the avatar background and is clipped to its outline;
        // otherwise both are removed.
        if (avatarShown) {
            views.iconView.setBackgroundResource(R.drawable.avatar);
            views.iconView.setClipToOutline(true);
        } else {
            views.iconView.setBackground(null);
            views.iconView.setClipToOutline(false);
        }
    }

    @Override
    protected void loadIcon(String iconFolder, String newIcon, String baseImage) {
        super.loadIcon(iconFolder, newIcon, baseImage);
        // With no icon name the grey placeholder is shown and no load starts.
        if (newIcon != null && !newIcon.isEmpty()) {
            addDisposable(ImageLoader.loadImage(getContext(), iconFolder, newIcon, baseImage, views.iconView));
        } else {
            views.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);
        }
    }

    /**
     * Holds the editor's views; built in onCreateView, so views stays null until then.
     */
    private class Views {

        final TextInputLayout labelInput;
        final TextInputLayout helpInput;
        final TextInputLayout hintInput;
        final CheckBox requiredCheck;
        final ImageView iconView;

        Views(View view) {

            labelInput = view.findViewById(R.id.edtLabel);
            helpInput = view.findViewById(R.id.edtHelp);
            hintInput = view.findViewById(R.id.edtHint);
            requiredCheck = view.findViewById(R.id.chkRequired);
            // Defaults to required for new fields; edit mode resets it from the stored JSON.
            requiredCheck.setChecked(true);
            iconView = view.findViewById(R.id.imgIcon);
            // Tapping the preview icon opens the inherited icon picker.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickIcon(getContext(), view);
                }
            });

        }

    }

}
