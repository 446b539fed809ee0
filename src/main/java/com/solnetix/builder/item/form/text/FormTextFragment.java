/*
 * Edits one single-line text form field: the label, help, hint, a required box and an icon. When
 * editing, the fields are filled from the stored JSON. saveItem requires only a label. It passes
 * the values and the base class's icon state to FormTextJson, then either rewrites the existing
 * PageEntry or builds a hidden FORM_TEXT entry. It saves or inserts that entry asynchronously and
 * returns it to the caller in the result intent.
 */
package com.solnetix.builder.item.form.text;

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

public class FormTextFragment extends BaseItemFragment {

    @SuppressWarnings("FieldCanBeLocal")
    private FormTextViews views;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // hide the keyboard when a new item is being created
        if (!isEdit && savedInstanceState == null){
            StringUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_text, container,false);
        hasChanges = Boolean.FALSE;
        setupToolbar(view, R.string.text_field);
        views = new FormTextViews(view);
        // Only edit mode loads stored values; a new field keeps the layout's empty boxes and the
        // checked required box set by FormTextViews.
        if (isEdit){
            StringUtils.setText(views.labelLayout, pageItem.getDataJson().optString("label", ""));
            StringUtils.setText(views.helpLayout, pageItem.getDataJson().optString("help", ""));
            StringUtils.setText(views.hintLayout, pageItem.getDataJson().optString("hint", ""));
            // get icon information
            String icon_folder = pageItem.getDataJson().optString("iconFolder","");
            String icon_name = pageItem.getDataJson().optString("icon","");
            // The icon data defaults to null, while the folder and name default to empty strings.
            String icon_id = pageItem.getDataJson().optString("iconData",null);
            // set value into layout
            views.requiredCheck.setChecked(pageItem.getDataJson().optBoolean("isRequired", false));
            // The avatar mode is applied before loadIcon, so the background and clipping are set
            // before the image arrives.
            setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar",false));
            loadIcon(icon_folder, icon_name, icon_id);
        }
        return view;
    }

    @Override
    public void saveItem(Context context) {
        setSaving(true);
        String label = StringUtils.getText(views.labelLayout);
        // The label is the only field that must be non-empty; on failure it shows the error,
        // clears the saving state and takes focus.
        if (StringUtils.isEmpty(label)){
            views.labelLayout.setError(getContext().getString(R.string.required));
            setSaving(false);
            views.labelLayout.requestFocus();
            return;
        }

        String help = StringUtils.getText(views.helpLayout);
        // Help and hint may be empty; FormTextJson stores them as given.
        String hint = StringUtils.getText(views.hintLayout);

        boolean required = views.requiredCheck.isChecked();

        // iconFolder, iconName, iconData and iconAvatar are base-class fields, not the locals read
        // in onCreateView.
        String data = FormTextJson.build(label, help, hint, required, iconFolder, iconName, iconData, iconAvatar);
        // A null result means JSONObject threw, and nothing is saved or returned.
        if (StringUtils.isEmpty(data)) return;

        PageEntry page;
        if (isEdit){
            // Editing keeps the stored entry's id, dates, type, parent, order and visibility, and
            // replaces only the data.
            page = new PageEntry(pageItem.pageId, pageItem.createDate,
                    pageItem.timestamp, pageItem.type, pageItem.parent, pageItem.order,
                    pageItem.visibility, data, pageItem.ref, pageItem.state);
        } else {
            // A new entry takes the template's visibility bits plus the hidden flag, and
            // PageHelper creates it as FORM_TEXT.
            PageFlags flag = new PageFlags(pageItem.visibility);
            flag.setHidden(true);
            page = PageHelper.newPage("FORM_TEXT", pageItem.parent, pageItem.order,
                    flag.getFlags(), data, pageItem.ref, pageItem.state);
        }

        if (isEdit){
            // Editing saves over the existing row while a new field is inserted; the disposable is
            // tracked by the base class.
            addDisposable(FontTaskFactory.savePageAsync(context, page));
        } else {
            addDisposable(FontTaskFactory.insertItemAsync(context, page));
        }
        // The entry goes back under EXTRA_PAGE_ITEM right after the task starts, without waiting
        // for it to complete.
        Intent i = new Intent();
        i.putExtra("EXTRA_PAGE_ITEM", page);
        finishWithResult(i);
    }

    @Override
    protected void setAvatarMode(boolean isAvatar) {
        super.setAvatarMode(isAvatar);
        // Avatar mode adds the avatar background and outline clipping; otherwise both are removed.
        if (isAvatar){
            views.iconView.setBackgroundResource(R.drawable.avatar);
            views.iconView.setClipToOutline(true);
        } else {
            views.iconView.setBackground(null);
            views.iconView.setClipToOutline(false);
        }
    }

    @Override
    protected void loadIcon(String folder, String iconName, String id) {
        super.loadIcon(folder, iconName, id);

        // fetch icon
        if (iconName!=null && !iconName.isEmpty()){
            // With no icon name, the grey placeholder is set and no load task starts.
            addDisposable(ImageLoader.loadImage(getContext(), folder, iconName, id, views.iconView));
        } else {
            views.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);
        }
    }

    private class FormTextViews {

        final TextInputLayout labelLayout;
        final TextInputLayout helpLayout;
        final TextInputLayout hintLayout;
        final CheckBox requiredCheck;
        final ImageView iconView;

        FormTextViews(View view){
            labelLayout = (TextInputLayout) view.findViewById(R.id.edtLabel);
            helpLayout = (TextInputLayout) view.findViewById(R.id.edtHelp);
            hintLayout = (TextInputLayout) view.findViewById(R.id.edtHint);
            requiredCheck = (CheckBox) view.findViewById(R.id.chkRequired);
            // Required starts checked; edit mode then replaces it with the stored flag, and an
            // absent flag means unchecked.
            requiredCheck.setChecked(true);

            iconView = (ImageView) view.findViewById(R.id.imgIcon);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the icon hands the view to the base class's pickIcon.
                    pickIcon(getContext(), v);
                }
            });
        }
    }
}
