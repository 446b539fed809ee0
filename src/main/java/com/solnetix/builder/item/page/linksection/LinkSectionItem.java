/*
 * onBind reads the aliases, colours the header, prepares the nested list and starts an
 * asynchronous lookup whose result fills that list or shows a message. The lookup runs on an IO
 * thread and reports back on the main thread, and its disposable is added to the outer list. The
 * nested list asks this row for item views and the style JSON, and this row passes both requests
 * on to the outer list's callback, so section items are drawn with the page's own views and style.
 */
package com.solnetix.builder.item.page.linksection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnetix.builder.com.ErrorException;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Page-list row for a link to a section of another page (ITEM_LINK_SECTION). The section named by
 * the page and section alias of the item's click data is looked up through the listener and shown
 * read-only in a nested list, drawn by the page's own item views. In edit mode a header bar opens
 * the editor on a tap and starts moving the item on a long press.
 */
public class LinkSectionItem extends PageItemController implements PageList.Callback {

    /**
     * Supplies the linked section.
     */
    public interface LinkSectionSource extends PageItemController.PageItemListener {
        /**
         * Returns the section with ref sectionAlias on the page pageAlias; an ErrorException
         * message names the check that failed ("page_not_found", "page_private", "page_deleted",
         * "section_not_found").
         */
        PageEntry loadEntry(Context context, String pageAlias, String sectionAlias) throws ErrorException;
    }

    /**
     * Created once per controller. Each onBind only updates these views.
     */
    private final LinkSectionHolder holder;

    public LinkSectionItem(Context context, PageList pageList, LinkSectionSource listener) {
        super(pageList, listener);
        // Inflated with pageList for layout parameters but not attached here; getItemView hands
        // the view out.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_link_section, pageList, false);
        holder = new LinkSectionHolder(view);
    }

    @Override
    protected void onBind(Context context, boolean editMode) {
        // A missing clickData or key gives empty aliases, which are still shown in the title and
        // looked up. For example, no clickData gives ("", "").
        JSONObject clickData = item.getDataJson().optJSONObject("clickData");
        String pageAlias = clickData != null ? clickData.optString("pageAlias", "") : "";
        String sectionAlias = clickData != null ? clickData.optString("sectionAlias", "") : "";

        // The title, link icon and message all share the item's font colour.
        int color = getInt(PageFont.readColor(item, getExtraJson()));
        holder.txtTitle.setText(context.getString(R.string.link_section_target, pageAlias, sectionAlias));
        holder.txtTitle.setTextColor(color);
        holder.imgLink.setColorFilter(color);
        holder.txtMsg.setTextColor(color);
        // Hidden on each bind, so a message from an earlier binding does not stay while the new
        // lookup runs.
        holder.txtMsg.setVisibility(View.GONE);

        // The linked section belongs to another page, so it is always shown without editing
        // controls.
        holder.sectionList.setCallback(this);
        // Hands the nested list the outer list's disposable container.
        holder.sectionList.setDisposables(pageList.getDisposables());
        holder.sectionList.setPageItem(item);
        holder.sectionList.setEditMode(false);
        holder.sectionList.setNested(true);

        loadSection(context, pageAlias, sectionAlias);

        bindEditActions(editMode);
    }

    private void loadSection(Context context, final String pageAlias, final String sectionAlias) {
        // The application context is captured so the background task does not hold on to the row's
        // context.
        final Context appContext = context.getApplicationContext();

        pageList.addDisposable(Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<PageEntry>> emitter) throws Exception {
                ArrayList<PageEntry> items = new ArrayList<>();
                // Read inside subscribe, on the IO thread. With no listener the list stays empty,
                // which later shows section_not_found.
                LinkSectionSource source = (LinkSectionSource) getListener();
                if (source != null) {
                    PageEntry section = source.loadEntry(appContext, pageAlias, sectionAlias);
                    // A null section also gives an empty list rather than an error.
                    if (section != null) {
                        items.add(section);
                    }
                }
                emitter.onSuccess(items);
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<ArrayList<PageEntry>>() {
                @Override
                public void accept(ArrayList<PageEntry> items) {
                    holder.sectionList.setItems(items, true);
                    if (items.isEmpty()) {
                        // An empty result, whether from a missing listener or a null section, is
                        // reported as section_not_found.
                        showMessage("section_not_found");
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) {
                    // Clears the nested list so a section from an earlier binding is not shown
                    // next to the error.
                    holder.sectionList.setItems(null, false);
                    // An ErrorException carries a check code as its message, and showMessage maps
                    // that code to text. Any other error is logged to Crashlytics and shown as the
                    // generic error.
                    if (error instanceof ErrorException) {
                        showMessage(error.getMessage());
                    } else {
                        Crashlytics.logException(error);
                        showMessage(null);
                    }
                }
            }));
    }

    /**
     * Shows why the section cannot be shown, by the code of the failed check.
     */
    private void showMessage(String code) {
        int msg;
        // Any code not listed, null included, gets the generic error text. For example,
        // "page_private" shows link_section_page_private, while "timeout" shows error.
        if ("page_not_found".equals(code)) {
            msg = R.string.page_not_found;
        } else if ("page_private".equals(code)) {
            msg = R.string.link_section_page_private;
        } else if ("page_deleted".equals(code)) {
            msg = R.string.link_section_page_deleted;
        } else if ("section_not_found".equals(code)) {
            msg = R.string.link_section_not_found;
        } else {
            msg = R.string.error;
        }
        holder.txtMsg.setText(msg);
        holder.txtMsg.setVisibility(View.VISIBLE);
    }

    private void bindEditActions(boolean editMode) {
        // Without edit mode or a listener, the header bar is hidden and its handlers are cleared,
        // which also undoes an earlier edit-mode binding of the same holder.
        if (!editMode || getListener() == null) {
            holder.divButton.setVisibility(View.GONE);
            holder.divButton.setOnClickListener(null);
            holder.divButton.setOnLongClickListener(null);
            return;
        }

        holder.divButton.setVisibility(View.VISIBLE);
        setEditActions(holder.divButton);
    }

    @Override
    public PageItemController createItemView(PageList parent, String type) {
        // Nested rows are created by the outer list's callback, not by this row.
        return this.pageList.getCallback().createItemView(parent, type);
    }

    @Override
    public JSONObject getExtraJson() {
        // Gives nested rows the page's style JSON, so their fonts and colours resolve as on the
        // page.
        return pageList.getCallback().getExtraJson();
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    /**
     * Holds the views of fragment_page_list_item_link_section.
     */
    private class LinkSectionHolder extends ItemViewHolder {
        final LinearLayout divButton;
        final ImageView imgLink;
        final TextView txtTitle;
        final TextView txtMsg;
        final PageList sectionList;

        LinkSectionHolder(View view) {
            super(view);
            divButton = view.findViewById(R.id.divButton);
            imgLink = view.findViewById(R.id.imgLink);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtMsg = view.findViewById(R.id.txtMsg);
            sectionList = view.findViewById(R.id.sectionList);
        }
    }
}
