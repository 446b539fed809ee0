/*
 * onBind picks the font by the item's text type and sets the text. It then applies the alignment
 * from the item's style JSON to both the row and the text view, and has ImageLoader bind the icon
 * in the font colour. Taps are bound only in edit mode with a listener; otherwise handlers from a
 * previous binding are cleared.
 */
package com.solnetix.builder.item.page.text;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.font.widget.FontWidgetBinder;
import com.solnetix.builder.font.widget.Heading1Style;
import com.solnetix.builder.font.widget.Heading2Style;
import com.solnetix.builder.font.widget.Heading3Style;
import com.solnetix.builder.font.widget.Heading4Style;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Page-list row for a text item (ITEM_TEXT): the text in the font of its type (P, H1 to H4) with
 * the item's own font overrides, its alignment and an optional icon before it.
 */
public class TextPageItem extends PageItemController {

    /**
     * Created once per controller, and every onBind updates these views.
     */
    private final TextItemHolder holder;

    public TextPageItem(Context context, PageList pageList, PageItemListener listener) {
        super(pageList, listener);
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_text, pageList, false);
        holder = new TextItemHolder(view);
    }

    /**
     * Headings take their font from the heading styles; a paragraph (type "P" or none) takes the
     * paragraph font as the text editor shows it: the item's "text-p-font-*" overrides, then the
     * style's, then the page font.
     */
    private FontStyle readFont(String type, JSONObject style) {
        // A switch on a null String throws NullPointerException; onBind's "P" fallback means type
        // is never null here. Any type other than H1 to H4, e.g. "P" or "H5", takes the paragraph
        // font.
        switch (type) {
            case "H1":
                return Heading1Style.readStyle(item, style);
            case "H2":
                return Heading2Style.readStyle(item, style);
            case "H3":
                return Heading3Style.readStyle(item, style);
            case "H4":
                return Heading4Style.readStyle(item, style);
            default:
                return FontWidgetBinder.fontFromConfig(item, style);
        }
    }

    @Override
    protected void onBind(Context context, boolean editMode) {
        JSONObject style = pageList.getCallback().getExtraJson();
        JSONObject data = item.getDataJson();

        // A missing "type" reads as "P".
        FontStyle font = readFont(data.optString("type", "P"), style);

        holder.textView.setText(data.optString("value", ""));
        notifyTextBound(context, font, holder.textView);

        int gravity;
        // An unknown or missing alignment falls through to left. For example, "ALIGN_JUSTIFY"
        // gives Gravity.LEFT.
        switch (item.getStyleJson().optString("alignment", "ALIGN_LEFT")) {
            case "ALIGN_CENTER":
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case "ALIGN_RIGHT":
                gravity = Gravity.RIGHT;
                break;
            case "ALIGN_LEFT":
            default:
                gravity = Gravity.LEFT;
                break;
        }
        // The row also centres its children vertically, while the text view gets only the
        // horizontal part. For example, ALIGN_RIGHT gives RIGHT | CENTER_VERTICAL on the row and
        // RIGHT on the text.
        holder.container.setGravity(gravity | Gravity.CENTER_VERTICAL);
        holder.textView.setGravity(gravity);

        // The icon is tinted in the text colour; without an icon the view is hidden.
        pageList.addDisposable(ImageLoader.bindIconObject(context, data, holder.iconView, getInt(font.color)));

        bindClickListeners(editMode);
    }

    private void bindClickListeners(boolean editMode) {
        // Outside edit mode, or without a listener, handlers from a previous binding are removed
        // and the row is made non-clickable.
        if (!editMode || getListener() == null) {
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
            holder.container.setClickable(false);
            return;
        }

        // A tap opens the text editor; a long press starts moving the item.
        setEditActions(holder.container);
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    /**
     * Holds the views of fragment_page_list_item_text.
     */
    private class TextItemHolder extends ItemViewHolder {
        final LinearLayout container;
        final ImageView iconView;
        final TextView textView;

        TextItemHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            iconView = view.findViewById(R.id.imgIcon);
            textView = view.findViewById(R.id.txtValue);
        }
    }
}
