/*
 * Edits an existing page section or creates a new one. onCreateView builds a SectionViews holder
 * over the inflated layout and, when editing, fills its controls from the item's data, style and
 * merged-style JSON. Font colour changes and styles returned from SectionStyleActivity are written
 * into the item's data JSON as they happen. saveItem writes the remaining control values into that
 * JSON, builds a PageEntry, stores it asynchronously and finishes with the entry as the result.
 * onDelete asks for confirmation before removing the entry.
 */
package com.solnetix.builder.item.page.section;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.CustomColumnControl;
import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.com.SpinnerControl;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.common.BorderCornerOptions;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the WidgetHost for both ColorWidget instances, so those widgets resolve colour names and
 * reach the activity through this fragment.
 */
public class SectionEditFragment extends BaseItemFragment implements WidgetBase.WidgetHost {
    /**
     * Assigned in onCreateView. setAvatarMode, loadIcon, saveItem and onActivityResult all
     * dereference it, so they must only run after the view has been created.
     */
    private SectionViews views;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        // The soft keyboard is shown only when a new section is being created for the first time,
        // not on re-creation from saved state.
        if (!isEdit && savedInstanceState == null) {
            StringUtils.showKeyboard(getActivity());
        }
    }

    @Override
    public AppCompatActivity getHostActivity(){
        return (AppCompatActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_item_section, container, false);

        this.showDelete = true;
        setupToolbar( rootView, R.string.section );

        views = new SectionViews(rootView);

        views.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View imageView) {
                pickIcon(getContext(), views.iconView);
            }
        });

        // Reflects the default bit of the page flags in both create and edit modes. saveItem
        // writes the checkbox back through setDefault.
        views.privateCheck.setChecked(pageItem.getPageFlags().isDefault());
        // Resets the icon view to non-avatar mode. In edit mode the next branch may switch it on
        // from the stored isIconAvatar value.
        setAvatarMode(false);

        if (isEdit) {
            StringUtils.setText( views.titleInput, pageItem.getDataJson().optString("title", "") );

            String iconFolder = pageItem.getDataJson().optString("iconFolder", "" );
            String icon = pageItem.getDataJson().optString("icon", "");
            // Falls back to null rather than "" for iconData, unlike the folder and name.
            String iconData = pageItem.getDataJson().optString("iconData", null);

            // Avatar mode is applied before loadIcon so the icon view's background and clipping
            // are already set when the image arrives.
            setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar", false));
            loadIcon(iconFolder, icon, iconData);

            // A missing key reads as false here, which overrides the checked state that
            // SectionViews sets for new sections. New sections start with margin and padding on,
            // while stored sections without the keys show them off.
            views.marginCheck.setChecked( pageItem.getStyleJson().optBoolean("has-margin", false) );
            views.paddingCheck.setChecked( pageItem.getStyleJson().optBoolean("has-padding", false) );

            views.borderPicker.setValue( pageItem.getStyleJson().optString("border") );
            views.cornerPicker.setValue( pageItem.getStyleJson().optString("corner") );
            views.iconPicker.setValue( pageItem.getStyleJson().optString("show") );

            views.verticalAlignPicker.setValue(pageItem.getStyleJson().optString("alignment-vertical"));
            views.columnPicker.setValue( pageItem.getStyleJson().optInt("column"));
            // Both colour pickers read the merged style JSON, not the plain style JSON used for
            // the other controls.
            views.backgroundColorPicker.setColor( pageItem.getStyleMergeJson().optString("section-background-color") );
            views.fontColorPicker.setColor( pageItem.getStyleMergeJson().optString("page-font-color", null) );
        }

        // Each colour change is written into the data JSON immediately. saveItem writes the final
        // picker value again before serialising.
        views.fontColorPicker.setListener(new ColorWidget.ColorChangeListener() {
            @Override
            public void onColorChanged(String value) {
                SectionJsonWriter.writeFontColor( pageItem.getDataJson(), value );
            }
        });

        views.styleMergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the style screen the raw item data and the current theme as a string. The
                // merged result comes back through onActivityResult.
                Intent picker = new Intent(getActivity(), SectionStyleActivity.class );
                picker.putExtra("EXTRA_ITEM_DATA", pageItem.data);
                picker.putExtra("EXTRA_MERGED_STYLE", theme.toString());
                // 24: request code for the merged style screen
                startActivityForResult(picker, 24);
            }
        });

        return rootView;
    }

    /**
     * Holds every control of the section form and sets the creation-time defaults: margin and
     * padding checked, and the font colour picker seeded from the theme's default font colour.
     */
    private class SectionViews {
        final TextInputLayout titleInput;
        final ImageView iconView;
        final CheckBox marginCheck;
        final CheckBox paddingCheck;
        final SpinnerControl iconPicker;
        final CustomColumnControl columnPicker;
        final SpinnerControl verticalAlignPicker;
        final CheckBox privateCheck;
        final RadioGroupControl borderPicker;
        final RadioGroupControl cornerPicker;
        final Button styleMergeButton;
        final ColorWidget backgroundColorPicker;
        final ColorWidget fontColorPicker;

        SectionViews(View rootView) {
            this.titleInput = rootView.findViewById(R.id.edtTitle);
            this.iconView = rootView.findViewById(R.id.imgIcon);
            this.marginCheck = rootView.findViewById(R.id.chkMargin);
            this.marginCheck.setChecked(true);
            this.paddingCheck = rootView.findViewById(R.id.chkPadding);
            this.paddingCheck.setChecked(true);
            this.iconPicker = ControlFactory.createShowSpinner(getContext(), rootView);

            this.columnPicker = new CustomColumnControl( rootView );
            this.verticalAlignPicker = ControlFactory.createAlignItemsSpinner(getContext(), rootView);
            this.privateCheck = rootView.findViewById(R.id.chkVisibilityPrivate);
            this.borderPicker = new RadioGroupControl(rootView, R.id.rdBorder, BorderCornerOptions.borderNames, BorderCornerOptions.borderIds, 0 );
            this.cornerPicker = new RadioGroupControl(rootView, R.id.rdCorner, BorderCornerOptions.cornerNames, BorderCornerOptions.cornerIds, 0 );
            this.styleMergeButton = rootView.findViewById(R.id.btnStyleMerge);

            // The background picker starts from colour 0, while the font picker below gets a
            // session style value.
            this.backgroundColorPicker = new ColorWidget( rootView.findViewById(R.id.widgetBackgroundColor), R.string.background_color, 0, true,

                    new ColorWidget.ColorLabels(R.string.parent, R.string.custom), SectionEditFragment.this);

            // Looks up the theme's default font colour in the session styles, falling back to 0
            // when it is absent.
            int fontColor = AppSession.getInstance(SectionEditFragment.this.getContext()).getStyleValue( PageFont.defaultColor(theme), 0);
            this.fontColorPicker = new ColorWidget( rootView.findViewById(R.id.widgetFontColor), R.string.font_color, fontColor, true,

                    new ColorWidget.ColorLabels(R.string.parent, R.string.custom), SectionEditFragment.this);
        }
    };

    @Override
    protected void onDelete() {
        // Returns without showing the dialog when the fragment is no longer attached to a context.
        if (getContext() == null) return;

        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        dialog.setTitle(R.string.delete_section);
        Resources resources = getContext().getResources();
        dialog.setMessage(resources.getString(R.string.delete_caution));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Marks the fragment as saving, queues the asynchronous delete as a tracked
                // disposable, and finishes with an ACTION_DELETE intent carrying the page id.
                setSaving(true);
                addDisposable(FontTaskFactory.deleteEntryAsync(SectionEditFragment.this.getContext(), pageItem.pageId));

                Intent result = new Intent("ACTION_DELETE");
                result.putExtra("EXTRA_PAGE_ID", pageItem.pageId);

                finishWithResult(result);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog and leaves the section untouched.
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        dialog.show();
    }

    /**
     * Translates a colour name into its int value through the session.
     */
    public @Override int resolveName(String name){
        AppSession appSession = AppSession.getInstance(getContext());
        return appSession.getColor(name);
    }

    @Override
    public void saveItem(Context context) {
        final String title = StringUtils.getText( views.titleInput );
        // A null title is stored as an empty string in both the JSON and the PageEntry.
        final String nonNullTitle = title != null ? title : "";

        setSaving(true);

        final boolean isMarginOn = views.marginCheck.isChecked();
        final boolean isPaddingOn = views.paddingCheck.isChecked();
        final String bdr = views.borderPicker.getValue();
        final String corner = views.cornerPicker.getValue();
        final String show = views.iconPicker.getValue();
        final String alignment = views.verticalAlignPicker.getValue();
        final int column = views.columnPicker.getValue();
        // Starts from the item's current visibility bits and overwrites only the default bit from
        // the checkbox. The shared bit is always set.
        final PageFlags flags = new PageFlags(pageItem.visibility);
        flags.setDefault(views.privateCheck.isChecked());
        flags.setShared(true);

        final String bgColor = views.backgroundColorPicker.getColor();
        final String fontColor = views.fontColorPicker.getColor();

        // The icon folder, name, data and avatar values are inherited fields rather than controls
        // read here.
        SectionJsonWriter.writeSection(pageItem.getDataJson(),nonNullTitle, iconFolder, iconName, iconData, bgColor, bdr, corner, iconAvatar, alignment, isMarginOn, isPaddingOn, column, show );
        // The string returned after writing the font colour is the serialised JSON used as the
        // entry's data. A blank result ends the save without building or finishing anything.
        final String newJson = SectionJsonWriter.writeFontColor( pageItem.getDataJson(), fontColor );

        if (StringUtils.isBlank(newJson)) {
            return;
        }

        PageEntry result;
        // Editing keeps the stored id, creation date, timestamp, type and parent. Creating goes
        // through PageHelper with the ITEM_SECTION type.
        if( isEdit ){
            result = new PageEntry(pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type, pageItem.parent, pageItem.order, flags.getFlags(), newJson, nonNullTitle, pageItem.state);
        } else {
            result = PageHelper.newPage("ITEM_SECTION", pageItem.parent, pageItem.order, flags.getFlags(), newJson, nonNullTitle, pageItem.state);
        }

        // An existing entry is saved in place, while a new one is inserted. Either task is tracked
        // as a disposable and runs after this method returns.
        if( isEdit ){
            addDisposable( FontTaskFactory.savePageAsync(context, result) );
        } else {
            addDisposable( FontTaskFactory.insertItemAsync(context, result) );
        }

        // The result intent carries the built PageEntry in both the create and the edit case.
        final Intent resultIntent= new Intent();
        resultIntent.putExtra("EXTRA_PAGE_ITEM", result);
        finishWithResult(resultIntent);
    }

    @Override
    protected void setAvatarMode(boolean isAvatar) {
        super.setAvatarMode(isAvatar);
        // Avatar mode uses the avatar drawable as background and clips the image to its outline.
        // Otherwise both are cleared so a square icon shows.
        if( isAvatar ) {
            views.iconView.setBackgroundResource(R.drawable.avatar);
            views.iconView.setClipToOutline(true);
        } else {
            views.iconView.setBackground(null);
            views.iconView.setClipToOutline(false);
        }
    }

    @Override
    protected void loadIcon(String iconFolder, String icon, String iconData){
        super.loadIcon(iconFolder, icon, iconData);

        // A null or empty icon name shows the grey placeholder instead of starting a load.
        if( icon == null || icon.isEmpty() ){
            views.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);
        } else {
            // The image loads asynchronously, and its disposable is tracked by the base fragment.
            addDisposable( ImageLoader.loadImage(getContext(), iconFolder, icon, iconData, views.iconView ) );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used by the style merge button.
        if (requestCode == 24) {
            if (resultCode == Activity.RESULT_OK) {
                String mergedStyle = data.getStringExtra("EXTRA_MERGED_STYLE");

                // A blank extra is ignored, and a parse failure is only printed, so in either case
                // the data JSON and the font picker keep their previous values.
                if (!StringUtils.isBlank(mergedStyle)) {
                    try {
                        JSONObject sectionMergedStyle = new JSONObject(mergedStyle);
                        SectionJsonWriter.writeStyleMerge( pageItem.getDataJson(), sectionMergedStyle);
                        // Keeps the font picker in step with the merged style; a missing key
                        // yields null.
                        views.fontColorPicker.setColor( sectionMergedStyle.optString("page-font-color", null) );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Every other request code is handled by the base fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
