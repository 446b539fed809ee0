/*
 * Renders a spacer entry in the page list. The constructor inflates its row once; onBind turns the
 * stored spacing keyword into equal top and bottom padding scaled by screen density, and shows the
 * selection indicator and attaches click and long-press handlers only when the list is selectable.
 */
package com.solnetix.builder.item.page.spacer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;

public class SpacerListItem extends PageItemController {

    private final SpacerItemHolder holder;

    public SpacerListItem(Context context, PageList pageList, PageItemController.PageItemListener listener) {

        super(pageList, listener);

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_spacer, pageList, false);

        holder = new SpacerItemHolder(view);

    }



    @Override
    public View getItemView() {
        return holder.itemView;
    }



    @Override
    public void onBind(Context context, boolean isSelectable) {

        // Entries without a spacing key read as SPACING_NORMAL, and unknown keywords take the
        // default branch, so both get 24dp.
        String styleJson = item.getStyleJson().optString("spacing", "SPACING_NORMAL");

        // Padding is dp times density, truncated by the int cast: at density 2.75, small, normal
        // and large give 33, 66 and 132 pixels.
        float density = context.getResources().getDisplayMetrics().density;
        int paddingPx;

        switch (styleJson) {

            case "SPACING_SMALL":
                paddingPx = (int)(12 * density);
                break;

            case "SPACING_NORMAL":
                paddingPx = (int)(24 * density);
                break;

            case "SPACING_LARGE":
                paddingPx = (int)(48 * density);
                break;

            default:
                paddingPx = (int)(24 * density);
        }

        // The same value goes on top and bottom, so the row grows by twice it; left and right
        // padding are set to zero.
        holder.container.setPadding(0, paddingPx, 0, paddingPx);

        holder.indicator.setVisibility(isSelectable ? View.VISIBLE : View.GONE);

        bindListeners(isSelectable);

    }



    private void bindListeners(boolean isSelectable) {

        // Remove all
        if (!isSelectable) {
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
            return;
        }

        // With no listener the method returns before attaching handlers, leaving the container's
        // current ones in place.
        if (getListener() == null) {
            return;
        }

        // Click
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only calls isItemAllowed on the listener, passing null as the third
                // argument.
                getListener().isItemAllowed(pageList, item, null);
            }
        });

        // Long press
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no click follows the start of the
                // drag.
                PageDragListener.startItemDragDefaultColor(v, item.type);
                return true;
            }
        });

    }



    private class SpacerItemHolder extends ItemViewHolder {

        final LinearLayout container;
        final View indicator;

        SpacerItemHolder(View view) {

            super(view);

            container = (LinearLayout) view.findViewById(R.id.container);
            indicator = view.findViewById(R.id.indicator);

        }
    }
}
