/*
 * Shows an icon page item as a row in a page list. The constructor inflates the row once into a
 * holder. onBind sizes the image from the stored icon-size, sets the row's gravity from the stored
 * alignment, resolves the color, and hands the data JSON to ImageLoader, with the load tracked by
 * the page list. bindClickListeners attaches click and long-press handlers only when the bind has
 * adjusted set and a listener is present.
 */
package com.solnetix.builder.item.page.icon;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

import org.json.JSONObject;

public class IconListItem extends PageItemController {

    /**
     * Created once in the constructor and reused by every bind.
     */
    private final IconListHolder holder;

    public IconListItem(final Context context, final PageList pageList, final PageItemListener callback) {
        super(pageList, callback);

        View convertView = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_icon, pageList, false);
        holder = new IconListHolder(convertView);
    }

    @Override
    protected void onBind(Context context, boolean adjusted) {
        // Get pageItem style
        JSONObject style = pageList.getCallback().getExtraJson();
        String iconAlignment = item.getStyleJson().optString("alignment", "ALIGN_CENTER");
        // A missing size reads as 48, while text that doesn't parse gives 0, which makes the image
        // zero-sized.
        float iconSize = StringUtils.parseFloat(item.getStyleJson().optString("icon-size", "48") ,0F);

        // Icon Size configuration
        float scale = context.getResources().getDisplayMetrics().density;
        // The size is multiplied by screen density and rounded, so 48 at density 2.0 gives 96
        // pixels for both width and height.
        final int iconSizeDp = Math.round(iconSize * scale);
        ViewGroup.LayoutParams iconParams = holder.imageIcon.getLayoutParams();
        iconParams.width = iconSizeDp;
        iconParams.height = iconSizeDp;

        // Icon Color config
        int iconColor = getInt(PageFont.readColor(item, style));
        // Icon alignment
        switch (iconAlignment) {
            case "ALIGN_LEFT" :
                holder.container.setGravity(Gravity.LEFT);
                break;
            case "ALIGN_RIGHT" :
                holder.container.setGravity(Gravity.RIGHT);
                break;
            // Any unknown alignment falls through to the centered default, the same as
            // ALIGN_CENTER.
            case "ALIGN_CENTER" :
            default:
                holder.container.setGravity(Gravity.CENTER_HORIZONTAL);
                break;

        }

        // Load Icon
        pageList.addDisposable(
                ImageLoader.bindIconObject(context,
                        item.getDataJson(),
                        holder.imageIcon,
                        iconColor)
        );

        bindClickListeners(adjusted);
    }

    private void bindClickListeners(boolean adjusted) {
        // Listeners are only attached when requested.
        if (!adjusted) {
            // Clearing removes handlers set by an earlier bind of the same holder.
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
            return;
        }
        // Without a listener, no handlers are attached.
        if(getListener()==null) {
            return;
        }
        // Click is forwarded to the listener.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap goes to the listener's isItemAllowed with the list and the item, and null
                // as the third argument.
                getListener().isItemAllowed(pageList, item, null);
            }
        });
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PageDragListener.startItemDragDefaultColor(v, item.type);
                // Returning false leaves the long press unconsumed after the drag starts.
                return false;
            }
        });
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    private class IconListHolder extends ItemViewHolder {
        final LinearLayout container;
        final ImageView imageIcon;

        IconListHolder(View view) {
            super (view);

            container = (LinearLayout) view.findViewById(R.id.container);
            imageIcon = (ImageView) view.findViewById(R.id.imgIcon);
        }
    }
}
