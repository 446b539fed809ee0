/*
 * Edits a page section's background settings: a back-image type chosen from a spinner, and three
 * checkboxes for a dark background, a fixed background and a shared background. In edit mode,
 * building the view fills the controls from the item's data JSON. saveItem reads the controls back
 * and hands them to SectionJsonWriter.writeBackStyle. In edit mode it then saves a rebuilt
 * PageEntry asynchronously and returns it to the caller as EXTRA_PAGE_ITEM. The views holder is
 * set in onCreateView and read in saveItem, so saveItem relies on the view having been created
 * first.
 */
package com.solnetix.builder.item.page.section;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.SpinnerControl;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.wb.R;

import org.json.JSONObject;

public class SectionBackgroundFragment extends BaseItemFragment {

    private BackgroundViews views;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard opens only for a new item on a fresh start, not on recreation or when
        // editing.
        if (!this.isEdit && savedInstanceState == null) {
            StringUtils.showKeyboard(this.getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_page_item_section_background, container, false);

        // Both inherited flags are cleared before setupToolbar runs, so the toolbar is built with
        // them off.
        showDetails = showDelete = false;
        setupToolbar(view, R.string.back_options);

        final BackgroundViews v = views = new BackgroundViews(view);

        if (isEdit) {
            v.useShare.setChecked(pageItem.getDataJson().optBoolean("isBackUseShare", false));

            // A missing style block is treated as empty, so each control falls back to its
            // default: optString gives an empty type and optBoolean gives unchecked boxes.
            JSONObject style = pageItem.getDataJson().optJSONObject("style");
            if (style == null) {
                style = new JSONObject();
            }
            views.imagePicker.setValue(style.optString("back-img-type"));
            views.darkBackground.setChecked(style.optBoolean("is-back-dark", false));
            views.fixedBackground.setChecked(style.optBoolean("is-back-fixed", false));
        }
        return view;
    }

    @Override
    public void saveItem(Context context) {
        setSaving(true);

        final BackgroundViews v = views;
        final String backType = v.imagePicker.getValue();
        final boolean backDark = v.darkBackground.isChecked();
        final boolean backFixed = v.fixedBackground.isChecked();
        final boolean useShare = v.useShare.isChecked();

        // writeBackStyle changes the item's data JSON in place and returns its string form, or
        // null on a JSON error; a result that StringUtils.isEmpty rejects ends the save here.
        String newData = SectionJsonWriter.writeBackStyle(pageItem.getDataJson(), backType, backDark, backFixed, useShare);
        if (StringUtils.isEmpty(newData)) {
            return;
        }

        if (isEdit) {
            // Every field of the current entry is copied unchanged except the data, which is
            // replaced by the newly written JSON string.
            PageEntry fontPage = new PageEntry(
                    pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type,
                    pageItem.parent, pageItem.order, pageItem.visibility, newData, pageItem.ref, pageItem.state);
            // The save is started asynchronously and its handle is passed to addDisposable, and
            // the result intent is sent without waiting for the save to finish.
            addDisposable(FontTaskFactory.savePageAsync(context, fontPage));

            Intent returnIntent = new Intent();
            returnIntent.putExtra("EXTRA_PAGE_ITEM", fontPage);
            finishWithResult(returnIntent);
        }
    }

    /**
     * Holds the four controls found in the inflated layout. Each checkbox is reset to unchecked
     * here, so in edit mode only the stored values turn one on.
     */
    private class BackgroundViews {
        final SpinnerControl imagePicker;
        final CheckBox darkBackground;
        final CheckBox fixedBackground;
        final CheckBox useShare;

        BackgroundViews(final View view) {
            imagePicker = ControlFactory.createBackImageTypeSpinner(getContext(), view);

            darkBackground = view.findViewById(R.id.chkBackDark);
            darkBackground.setChecked(false);
            fixedBackground = view.findViewById(R.id.chkBackFixed);
            fixedBackground.setChecked(false);
            useShare = view.findViewById(R.id.chkUseShare);
            useShare.setChecked(false);
        }
    }
}
