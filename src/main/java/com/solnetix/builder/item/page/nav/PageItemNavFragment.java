/*
 * When editing, fills the form from the item's ref and data; otherwise starts from defaults. On
 * save it checks the menu name, builds the data JSON and the ref, and makes a PageEntry. The write
 * to storage is started asynchronously, and the result intent carrying the entry is returned right
 * after, without waiting for the write to finish.
 */
package com.solnetix.builder.item.page.nav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.MenuKeys;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add/edit a navigation bar item: the menu its button opens (kept in the item's ref as
 * "@MENU:appId:menu") and whether the website's logo and name are shown.
 */
public class PageItemNavFragment extends BaseItemFragment {

    /**
     * These views are set in onCreateView. saveItem reads them, so it can only run after the view
     * exists.
     */
    private TextInputLayout menuLayout;
    private CheckBox logoBox;
    private CheckBox nameBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_page_item_nav, container, false);

        setupToolbar(root, R.string.nav_bar);
        menuLayout = root.findViewById(R.id.edtMenu);
        logoBox = root.findViewById(R.id.chkLogo);
        nameBox = root.findViewById(R.id.chkName);

        // A new bar opens the main menu and shows both logo and name.
        String menu = "main";
        if (isEdit) {
            // The menu name is taken from the stored ref. A missing flag reads as true, matching a
            // new bar.
            menu = MenuKeys.hashKeyForName(pageItem.ref);
            logoBox.setChecked(pageItem.getDataJson().optBoolean("showLogo", true));
            nameBox.setChecked(pageItem.getDataJson().optBoolean("showName", true));
        }
        StringUtils.setText(menuLayout, menu);

        return root;
    }

    @Override
    public void saveItem(Context context) {
        String menu = StringUtils.getText(menuLayout);
        // An empty menu only sets the error, and nothing is saved or returned.
        if (StringUtils.isEmpty(menu)) {
            menuLayout.setError(getString(R.string.required));
            return;
        }
        // Clears an error left from an earlier failed attempt.
        menuLayout.setError(null);

        setSaving(true);

        JSONObject data = new JSONObject();
        try {
            data.put("showLogo", logoBox.isChecked());
            data.put("showName", nameBox.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
            // Undoes setSaving so the form can be used again when the data cannot be built.
            setSaving(false);
            return;
        }

        // The trimmed menu name is combined with the current app id. For example, " footer " is
        // stored as the ref for "footer" in this app.
        String ref = MenuKeys.menuRefKey(AppSession.getInstance(context).getAppId(), menu.trim());

        // An edit keeps id, dates, type, parent, order, visibility and state and replaces data and
        // ref; a new item gets the "ITEM_NAV" type.
        final PageEntry entry = isEdit
                ? new PageEntry(pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type,
                        pageItem.parent, pageItem.order, pageItem.visibility, data.toString(), ref, pageItem.state)
                : PageHelper.newPage("ITEM_NAV", pageItem.parent, pageItem.order, pageItem.visibility,
                        data.toString(), ref, pageItem.state);

        // An existing entry is saved in place and a new one is inserted. The fragment holds the
        // disposable of either task.
        if (isEdit) {
            addDisposable(FontTaskFactory.savePageAsync(context, entry));
        } else {
            addDisposable(FontTaskFactory.insertItemAsync(context, entry));
        }

        Intent result = new Intent();
        // The caller receives the built entry under EXTRA_PAGE_ITEM.
        result.putExtra("EXTRA_PAGE_ITEM", entry);
        finishWithResult(result);
    }
}
