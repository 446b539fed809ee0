/*
 * Edits the settings of a multi-line text form field: label, help, hint, required flag, icon and
 * height. onCreateView builds the Views holder and, when editing, fills it from the stored item's
 * data JSON. saveItem reads the widgets back and serializes them with FormTextlongJson. It wraps
 * the result in a PageEntry, starts an async save or insert, and finishes with that entry as the
 * result. The icon values saved come from inherited fields; the overrides here only update the
 * preview image.
 */
package com.solnetix.builder.item.form.textlong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

public class FormTextlongFragment extends BaseItemFragment {

    /**
     * Created in onCreateView; saveItem, setAvatarMode and loadIcon dereference it, so they rely
     * on the view having been built first.
     */
    private Views views;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard opens only for a new item on first creation, not when editing or when the
        // state is restored.
        if (!isEdit && savedInstanceState == null) {
            StringUtils.showKeyboard(getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_form_textlong,
                container, false);

        // Set fragment title
        showDelete = false;
        setupToolbar(rootView, R.string.text_field_multi);

        views = new Views(rootView);
        // Normal is preselected; when editing, the stored height below overrides it.
        views.heightGroup.check(R.id.height_normal);

        if(isEdit){
            // Stored values fill the inputs; a missing key gives an empty string.
            StringUtils.setText(views.labelInput, pageItem.getDataJson().optString("label",""));
            StringUtils.setText(views.helpInput, pageItem.getDataJson().optString("help",""));
            StringUtils.setText(views.hintInput, pageItem.getDataJson().optString("hint",""));

            // iconData defaults to null rather than an empty string, so a missing key passes null
            // to loadIcon.
            String  iconFolder = pageItem.getDataJson().optString("iconFolder",""),
                    icon       = pageItem.getDataJson().optString("icon",""),
                    iconData   = pageItem.getDataJson().optString("iconData",null);

            // A missing isRequired reads as false here and overrides the true default set in
            // Views, since the JSON holds this key only when it is true.
            views.requiredCheck.setChecked(pageItem.getDataJson().optBoolean("isRequired", false));

            setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar", false));
            loadIcon(iconFolder, icon, iconData);

            // A missing height yields "", which falls to the default branch; saveItem stores no
            // key for normal height, so that is how normal reads back.
            String height = pageItem.getDataJson().optString("height");
            switch (height){
                case "SMALL":
                    views.heightGroup.check(R.id.height_small);
                    break;
                case "LARGE":
                    views.heightGroup.check(R.id.height_large);
                    break;
                case "NORMAL":
                default:
                    views.heightGroup.check(R.id.height_normal);
                    break;
            }


        }

        return rootView;
    }



    @Override
    public void saveItem(Context context) {

        setSaving(true);

        String label = StringUtils.getText(views.labelInput);

        // Label is required
        if (StringUtils.isEmpty(label)) {
            // The error shows on the label input and the saving state is reset before returning,
            // so nothing is written.
            views.labelInput.setError(getResources().getString(R.string.required));
            setSaving(false);
            views.labelInput.requestFocus();
            return;
        }

        String  help = StringUtils.getText(views.helpInput),
                hint = StringUtils.getText(views.hintInput),
                height = null;


        // Normal maps to null so that putOpt in FormTextlongJson drops the height key. For
        // example, choosing large stores "LARGE", while normal stores nothing and reads back
        // through the default branch.
        switch (views.heightGroup.getCheckedRadioButtonId()){
            case R.id.height_small:
                height = "SMALL";
                break;
            case R.id.height_normal:
                height = null;
                break;
            case R.id.height_large:
                height = "LARGE";
                break;
        }

        String jsonStr = FormTextlongJson.buildJson(label, help, hint, height,
                views.requiredCheck.isChecked(), iconFolder, iconName, iconData, iconAvatar);

        // buildJson returns null when serialization fails, and nothing is saved then.
        if(StringUtils.isEmpty(jsonStr))
            return;

        PageEntry pti;

        // Editing keeps every existing field of the entry and replaces only the data JSON.
        if (isEdit) {
            pti = new PageEntry(pageItem.pageId,
                            pageItem.createDate,
                            pageItem.timestamp,
                            pageItem.type,
                            pageItem.parent,
                            pageItem.order,
                            pageItem.visibility,
                            jsonStr,
                            pageItem.ref,
                            pageItem.state
                    );

        } else {
            // A new entry takes pageItem's visibility flags with the hidden flag set, and gets the
            // type FORM_TEXTLONG.
            PageFlags flags = new PageFlags(pageItem.visibility);
            flags.setHidden(true);

            pti = PageHelper.newPage("FORM_TEXTLONG", pageItem.parent, pageItem.order, flags.getFlags(), jsonStr, pageItem.ref, pageItem.state);

        }

        // The save runs asynchronously and its disposable is registered with addDisposable; the
        // result intent is returned without waiting for it to finish.
        if (isEdit)
            addDisposable(FontTaskFactory.savePageAsync(context, pti));
        else
            addDisposable(FontTaskFactory.insertItemAsync(context, pti));


        // The caller receives the new or updated entry under EXTRA_PAGE_ITEM.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PAGE_ITEM", pti);

        finishWithResult(intent);
    }



    @Override
    protected void setAvatarMode(boolean enabled) {
        super.setAvatarMode(enabled);

        // Avatar mode gives the preview an avatar background and clips the image to its outline;
        // turning it off removes both.
        if(enabled)
        {
            views.iconImage.setBackgroundResource(R.drawable.avatar);
            views.iconImage.setClipToOutline(true);
        }
        else
        {
            views.iconImage.setBackground(null);
            views.iconImage.setClipToOutline(false);
        }

    }


    @Override
    protected void loadIcon(String folder, String name, String data) {
        super.loadIcon(folder, name, data);


        // With no icon name a placeholder drawable is shown; otherwise ImageLoader fills the
        // preview from folder, name and data.
        if( (name== null || name.isEmpty()))
            views.iconImage.setImageResource(R.drawable.ic_image_grey600_48dp);
        else
           addDisposable(ImageLoader.loadImage(getContext(), folder, name, data, views.iconImage));

    }


    /**
     * Holds the widgets of fragment_form_textlong, looked up once per created view.
     */
    private class Views {

        final TextInputLayout labelInput, helpInput, hintInput;
        final CheckBox requiredCheck;
        final ImageView iconImage;
        final RadioGroup heightGroup;

        Views(View rootView){
            labelInput   = rootView.findViewById(R.id.edtLabel);
            helpInput    = rootView.findViewById(R.id.edtHelp);
            hintInput    = rootView.findViewById(R.id.edtHint);
            requiredCheck= rootView.findViewById(R.id.chkRequired);
            // New fields default to required; onCreateView overrides this when editing.
            requiredCheck.setChecked(true);
            iconImage    = rootView.findViewById(R.id.imgIcon);
            // Tapping the icon preview opens the inherited icon picker.
            iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickIcon(getContext(), v);
                }
            });
            heightGroup  = rootView.findViewById(R.id.rdHeight);
        }

    }

}
