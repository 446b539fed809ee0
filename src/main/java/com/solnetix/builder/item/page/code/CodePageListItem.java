/*
 * Shows a code page item as a row in a PageList. The constructor inflates the row layout into a
 * CodeItemHolder, and onBind fills it from the item's data and the list callback's extra JSON,
 * then wires or clears the click handlers. When bound with add true, the title, subtitle and icon
 * all take the color that PageFont.readColor resolves. With add false the whole row is hidden and
 * its listeners are removed. A click passes the item to the listener's isItemAllowed, and a long
 * press starts a drag of the item's type.
 */
package com.solnetix.builder.item.page.code;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Code item view use in PageList
 */
public class CodePageListItem extends PageItemController {
    /**
     * Holds the inflated row's views; it is final and built once in the constructor, so every bind
     * reuses the same views.
     */
    private final CodeItemHolder holder;

    public CodePageListItem(Context context, PageList pageList, PageItemListener listener) {
        super(pageList, listener);
        // Inflated with attachToRoot false, so pageList only supplies layout parameters and the
        // row is not added to it here; getItemView hands the row out.
        View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_code, pageList, false);
        holder = new CodeItemHolder(itemView);
    }

    private void setClickListeners(boolean add) {
        // Clearing both handlers when add is false keeps a hidden row from reacting to taps left
        // over from an earlier bind.
        if (!add) {
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
            return;
        }
        // With no listener nothing is wired, and the container keeps whatever visibility and
        // handlers it already had.
        if (getListener() == null) {
            return;
        }
        holder.container.setVisibility(View.VISIBLE);

        // Set click listener
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().isItemAllowed(pageList, item, null);
            }
        });

        // Set long click listener used to start drag
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PageDragListener.startItemDragDefaultColor(v, item.type);
                // Returning true consumes the long press, so no ordinary click follows the drag
                // start.
                return true;
            }
        });
    }

    @Override
    public void onBind(Context context, boolean add) {
        // Data & finder
        JSONObject finder = pageList.getCallback().getExtraJson();

        if (add) {
            // Set default color
            int color = getInt(PageFont.readColor(item, finder));

            // Title
            String title = item.getDataJson().optString("title", "");
            // An empty title hides the title view instead of leaving a blank line, and its color
            // is then not set.
            if (!StringUtils.isEmpty(title)) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(title);
                holder.titleView.setTextColor(color);
            }
            else {
                holder.titleView.setVisibility(View.GONE);
            }

            // Subtitle
            holder.subtitleView.setTextColor(color);

            // Icon
            holder.iconView.setColorFilter(color);
        }
        else {
            //hide the item
            holder.itemView.setVisibility(View.GONE);
        }

        //set listeners
        setClickListeners(add);
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    private class CodeItemHolder extends ItemViewHolder {
        final LinearLayout container;
        final TextView titleView;
        final TextView subtitleView;
        final ImageView iconView;

        CodeItemHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            titleView = itemView.findViewById(R.id.txtTitle);
            subtitleView = itemView.findViewById(R.id.txtSubtitle);
            iconView = itemView.findViewById(R.id.img);
        }
    }
}
