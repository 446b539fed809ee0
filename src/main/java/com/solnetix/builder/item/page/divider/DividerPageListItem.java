/*
 * Draws a divider page item as a row in a PageList. onBind reads the color and style keys from the
 * item, turns the named sizes into pixels with the screen density, and applies them to the
 * divider's layout parameters and the container's gravity. Missing keys fall back to normal
 * spacing, left alignment, small height and full width, the same choices the divider fragment
 * leaves out when saving. Clicks and long presses are wired only when add is true.
 */
package com.solnetix.builder.item.page.divider;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Divider item view use in PageList
 */
public class DividerPageListItem extends PageItemController {

    private final DividerItemHolder holder;

    public DividerPageListItem(Context context, PageList pageList, PageItemListener listener) {
        super(pageList, listener);
        View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_divider, pageList, false);
        holder = new DividerItemHolder(itemView);
    }

    private void setClickListeners(boolean add) {
        // With add false only the handlers are cleared; the row is still drawn, since onBind
        // styles it either way.
        if (!add) {
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
            return;
        }
        if (getListener() == null) {
            return;
        }

        //view listeners
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().isItemAllowed(pageList, item, null);
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PageDragListener.startItemDragDefaultColor(v, item.type);
                return true;
            }
        });
    }

    @Override
    public void onBind(Context context, boolean add) {
        // Data & finder
        JSONObject finder = pageList.getCallback().getExtraJson();

        // style
        int color = getInt(PageFont.readColor(item, finder));

        // The optString defaults apply when a key is absent; any other unrecognized value also
        // lands in each switch's default branch below.
        String spacing = item.getStyleJson().optString("spacing", "SPACING_NORMAL");
        String align = item.getStyleJson().optString("alignment", "ALIGN_LEFT");
        String height = item.getStyleJson().optString("height", "HEIGHT_SMALL");
        String width = item.getStyleJson().optString("width", "100%");

        //color
        holder.dividerView.setBackgroundColor(color);

        //measure
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        float displayWidth = metrics.widthPixels;

        int heightPx;
        // Heights are 6, 3 and 1 dp; at density 2.0 that gives 12, 6 and 2 pixels.
        switch (height) {
            case "HEIGHT_LARGE":
                heightPx = Math.round(2 * 3 * density);
                break;
            case "HEIGHT_MEDIUM":
                heightPx = Math.round(3 * density);
                break;
            default:
                heightPx = Math.round(density);
                break;
        }

        // A percentage other than 100% is taken of the full screen width, not the parent's: for
        // 50% on a 1080-pixel-wide screen the % is stripped, 50 is parsed and the divider is
        // round(1080 * 0.5) = 540 pixels; exactly 100% uses MATCH_PARENT instead.
        int widthPx = width.equals("100%") ? RelativeLayout.LayoutParams.MATCH_PARENT : Math.round(displayWidth * (StringUtils.parseFloat(width.replace("%", ""), Float.valueOf(1f)).floatValue() / 100));

        // The margin above and below is 12, 24 or 48 dp; at density 2.75 the normal 24 dp rounds
        // to 66 pixels.
        int spacingPx;
        switch (spacing) {
            case "SPACING_SMALL":
                spacingPx = Math.round(12 * density);
                break;
            case "SPACING_LARGE":
                spacingPx = Math.round(48 * density);
                break;
            default:
                spacingPx = Math.round(24 * density);
                break;
        }

        // A partial-width divider gets 16 dp on each side, so when aligned left or right it sits
        // that far from the container edge; a full-width one gets none.
        int sidePx = width.equals("100%") ? 0 : Math.round(16 * density);

        //align
        int align_gravity;
        switch (align) {
            case "ALIGN_CENTER":
                align_gravity = Gravity.CENTER;
                break;
            case "ALIGN_RIGHT":
                align_gravity = Gravity.RIGHT;
                break;
            default:
                align_gravity = Gravity.LEFT;
                break;
        }

        //Apply to views
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.dividerView.getLayoutParams();
        layoutParams.height = heightPx;
        layoutParams.width = widthPx;
        layoutParams.setMargins(sidePx, spacingPx, sidePx, spacingPx);
        holder.dividerView.setLayoutParams(layoutParams);

        holder.container.setGravity(align_gravity);

        //set listeners
        setClickListeners(add);
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    private class DividerItemHolder extends ItemViewHolder {
        final RelativeLayout container;
        final View dividerView;

        DividerItemHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            dividerView = itemView.findViewById(R.id.divider);
        }
    }
}
