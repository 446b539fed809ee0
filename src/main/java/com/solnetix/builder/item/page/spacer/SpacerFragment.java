/*
 * Edits a spacer page item through three spacing radio options, preselected from the stored style
 * in edit mode. saveItem maps the checked option to a spacing keyword, wraps it in JSON through
 * SpacerStyleJson, and either rebuilds the existing entry or creates a new ITEM_SPACER one. The
 * write runs as a registered asynchronous task, and the entry is returned to the caller in a
 * result intent.
 */
package com.solnetix.builder.item.page.spacer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.wb.R;

public class SpacerFragment extends BaseItemFragment {

    private RadioGroup spacingGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_page_item_spacer, container, false);

        setupToolbar(view, R.string.space);

        spacingGroup = (RadioGroup) view.findViewById(R.id.rdSpacing);

        // Normal is checked up front so a new item always starts with a selection; edit mode may
        // replace it just below.
        spacingGroup.check(R.id.spacing_normal);

        if (isEdit) {

            // optString without a fallback yields an empty string when the key is absent, which
            // reaches the default branch and keeps Normal selected.
            String spacing = pageItem.getStyleJson().optString("spacing");

            switch (spacing) {
                case "SPACING_SMALL":
                    spacingGroup.check(R.id.spacing_small);
                    break;

                case "SPACING_LARGE":
                    spacingGroup.check(R.id.spacing_large);
                    break;

                default:
                    spacingGroup.check(R.id.spacing_normal);
            }
        }

        return view;

    }



    @Override
    public void saveItem(Context context) {

        setSaving(true);

        String style;
        // Any id other than small or large, including -1 when nothing is checked, is saved as
        // SPACING_NORMAL.
        int selectedId = spacingGroup.getCheckedRadioButtonId();

        if (selectedId == R.id.spacing_small) {
            style = "SPACING_SMALL";
        } else if (selectedId == R.id.spacing_large) {
            style = "SPACING_LARGE";
        } else {
            style = "SPACING_NORMAL";
        }

        String json = SpacerStyleJson.buildSpacingJson(style);

        // SpacerStyleJson returns null when building fails, so nothing is stored and no result is
        // returned.
        if (StringUtils.isEmpty(json)) {
            return;
        }

        PageEntry updatedEntry;

        if (isEdit) {

            // Editing keeps every field of the stored entry, including its id and dates, and swaps
            // in only the new JSON.
            updatedEntry = new PageEntry(
                    pageItem.pageId,
                    pageItem.createDate,
                    pageItem.timestamp,
                    pageItem.type,
                    pageItem.parent,
                    pageItem.order,
                    pageItem.visibility,
                    json,
                    pageItem.ref,
                    pageItem.state
            );
        } else {

            // pageItem still supplies the placement fields; newPage takes the type code and JSON
            // in place of an id and dates.
            updatedEntry = PageHelper.newPage(
                    "ITEM_SPACER",
                    pageItem.parent,
                    pageItem.order,
                    pageItem.visibility,
                    json,
                    pageItem.ref,
                    pageItem.state
            );
        }

        // Create (or update)

        if (isEdit) {
            addDisposable(FontTaskFactory.savePageAsync(context, updatedEntry));
        } else {
            addDisposable(FontTaskFactory.insertItemAsync(context, updatedEntry));
        }

        // Return

        Intent intent = new Intent();
        // The result is built right after the task is registered, with no wait on it.
        intent.putExtra("EXTRA_PAGE_ITEM", updatedEntry);
        finishWithResult(intent);
    }
}
