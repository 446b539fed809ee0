/*
 * Edits or creates a code page item from two text fields, a title and the code. When isEdit is
 * set, onCreateView fills both fields from the existing item's data JSON. saveItem reads them
 * back, builds the data with PageCodeJson, wraps it in a PageEntry and starts an async save or
 * insert before returning the entry to the caller as a result. The two layouts are assigned in
 * onCreateView, so saveItem relies on that having run first.
 */
package com.solnetix.builder.item.page.code;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Add/edit Code-in-Web page item.
 */

public class PageItemCodeFragment extends BaseItemFragment {

    /**
     * Both are set in onCreateView; saveItem reads their text.
     */
    private TextInputLayout titleLayout;
    private TextInputLayout codeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard opens only for a new item, and only on first creation.
        if (!isEdit && savedInstanceState == null) {
            StringUtils.showKeyboard(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate layout
        View root = inflater.inflate(R.layout.fragment_page_item_code, container, false);

        //find views
        setupToolbar(root, R.string.code_web_only);
        titleLayout = root.findViewById(R.id.edtTitle);
        codeLayout = root.findViewById(R.id.edtCode);

        if (isEdit) {
            // optString with an empty default means a missing key shows as an empty field rather
            // than as the text null.
            StringUtils.setText(titleLayout, pageItem.getDataJson().optString("title", ""));
            StringUtils.setText(codeLayout, pageItem.getDataJson().optString("code", ""));
        }

        return root;
    }

    @Override
    public void saveItem(Context context) {
        String title = StringUtils.getText(titleLayout);

        setSaving(true);

        //build data
        String itemData = PageCodeJson.buildCodeJson(title, StringUtils.getText(codeLayout));

        //data is empty
        if (StringUtils.isEmpty(itemData)) {
            return;
        }

        //build entry
        final PageEntry entry = isEdit
                ? new PageEntry(
                this.pageItem.pageId,
                this.pageItem.createDate,
                this.pageItem.timestamp,
                this.pageItem.type,
                this.pageItem.parent,
                this.pageItem.order,
                this.pageItem.visibility,
                itemData,
                this.pageItem.ref,
                this.pageItem.state
        )
                : PageHelper.newPage(
                "ITEM_CODE",
                this.pageItem.parent,
                this.pageItem.order,
                this.pageItem.visibility,
                itemData,
                this.pageItem.ref,
                this.pageItem.state
        );

        //save
        if (isEdit) {
            // Editing keeps the item's id, dates, type and placement and swaps in only the new
            // data, so the existing record is saved over; a new item gets the ITEM_CODE type from
            // PageHelper.newPage and is inserted instead.
            addDisposable(FontTaskFactory.savePageAsync(context, entry));
        }
        else {
            addDisposable(FontTaskFactory.insertItemAsync(context, entry));
        }

        //result entry
        Intent result = new Intent();
        // The entry goes back to the caller under EXTRA_PAGE_ITEM right after the save task is
        // started.
        result.putExtra("EXTRA_PAGE_ITEM", entry);
        finishWithResult(result);
    }
}
