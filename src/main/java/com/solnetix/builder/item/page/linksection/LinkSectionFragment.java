/*
 * Edit screen for a page item that links to a page section. When editing, the page selector is
 * prefilled from the item's stored clickData; on save both aliases are required, wrapped into a
 * clickData JSON and stored in a PageEntry that either keeps the edited item's identity or is
 * newly created with type ITEM_LINK_SECTION. Saving runs as an async task registered as a
 * disposable, and the entry is returned to the caller as the fragment result. Activity results are
 * forwarded to the selector, which is given this fragment.
 */
package com.solnetix.builder.item.page.linksection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnetix.builder.com.LinkPageControl;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.item.page.linker.PageRefJsonWriter;
import com.solnetix.wb.R;

import org.json.JSONObject;

public class LinkSectionFragment extends BaseItemFragment {

    private LinkSectionViewHolder viewHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_item_link_section, container, false);

        setupToolbar(view, R.string.link_section);

        viewHolder = new LinkSectionViewHolder(view);

        viewHolder.pageSelector.setFragment(this);
        viewHolder.pageSelector.setDisposables(getDisposables());

        // Only existing items have stored click data; a new item starts with an empty selector.
        if (isEdit) {
            JSONObject clickData = pageItem.getDataJson().optJSONObject("clickData");

            if (clickData != null) {
                viewHolder.pageSelector.setPageAlias(clickData.optString("pageAlias"));
                viewHolder.pageSelector.setSectionAlias(clickData.optString("sectionAlias"));
            }
        }

        return view;
    }

    @Override
    public void saveItem(Context context) {
        setSaving(true);

        JSONObject o = new JSONObject();

        // Both a page and a section must be chosen; otherwise a message is shown, the saving flag
        // is cleared and nothing is stored.
        if (StringUtils.isEmpty(viewHolder.pageSelector.getPageAlias()) || StringUtils.isEmpty(viewHolder.pageSelector.getSectionAlias())) {
            Toast.makeText(getContext(), R.string.page_section_not_informed, Toast.LENGTH_SHORT).show();
            setSaving(false);
            return;
        }

        PageRefJsonWriter.putPageRef(o, viewHolder.pageSelector.getPageAlias(), viewHolder.pageSelector.getSectionAlias());
        String json = LinkSectionJson.toClickDataJson(o);

        if (StringUtils.isEmpty(json)) {

            return;
        }

        PageEntry entry;

        if (isEdit) {
            // Editing keeps the item's id, dates, type, position, visibility, ref and state and
            // replaces only the data JSON.
            entry = new PageEntry(pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type, pageItem.parent, pageItem.order, pageItem.visibility, json, pageItem.ref, pageItem.state);
        } else {
            entry = PageHelper.newPage("ITEM_LINK_SECTION", pageItem.parent, pageItem.order, pageItem.visibility, json, pageItem.ref, pageItem.state);
        }

        // Updates and inserts use different tasks; in both cases the result is returned right
        // after the task starts, without waiting for it to finish.
        if (isEdit) {
            addDisposable(FontTaskFactory.savePageAsync(context, entry));
        } else {
            addDisposable(FontTaskFactory.insertItemAsync(context, entry));
        }

        Intent data = new Intent();
        data.putExtra("EXTRA_PAGE_ITEM", entry);
        finishWithResult(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded so the selector can take the page and section picked in the activity it
        // launched.
        viewHolder.pageSelector.onActivityResult(requestCode, resultCode, data);
    }

    private class LinkSectionViewHolder {

        final LinearLayout linkPageContainer;
        final LinkPageControl pageSelector;

        LinkSectionViewHolder(View view) {
            linkPageContainer =  view.findViewById(R.id.divClickLinkPage);
            pageSelector = new LinkPageControl(linkPageContainer, false);
        }
    }

}
