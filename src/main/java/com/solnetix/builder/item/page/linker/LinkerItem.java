/*
 * Renders one link or button row in a page list: the constructor inflates the row layout into a
 * holder, and onBind reads the item's data and style JSON to set the title, icon position,
 * alignment, tap action and, for buttons, a colored background with border and corners. Colors are
 * resolved against the palette JSON supplied by the page list callback. The tap action is chosen
 * by clickType, while edit and drag handlers are attached only in customizable mode by
 * bindClickListeners, which onBind calls last. Icon loading is registered as a disposable on the
 * page list.
 */
package com.solnetix.builder.item.page.linker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.BorderDefaults;
import com.solnetix.builder.font.widget.ButtonFontDefaults;
import com.solnetix.builder.font.widget.ColorResolver;
import com.solnetix.builder.font.widget.ColorStyles;
import com.solnetix.builder.font.widget.CornerDefaults;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

import org.json.JSONObject;

public class LinkerItem extends PageItemController {

    private final LinkerItemHolder holder;

    public LinkerItem(Context context, PageList pages, PageItemListener listener) {
        super(pages, listener);
        // Inflated with the page list as parent so layout params resolve, but not attached; the
        // view is handed out through getItemView.
        View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_linker, pages, false);
        holder = new LinkerItemHolder(itemView);
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }





    @Override
    public void onBind(Context context, boolean isCustomizable) {
        final JSONObject colorPalette = pageList.getCallback().getExtraJson();
        // Screen density converts dp values to pixels; at density 2.0, for example, 8dp becomes
        // 16px.
        final float FACTOR = context.getResources().getDisplayMetrics().density;

        String title = item.getDataJson().optString("title", "");
        final String icon = item.getDataJson().optString("icon", "");
        // Read without a default, so a missing clickType comes back as an empty string, which is
        // not "NO" and still gets a tap handler whose switch matches no case.
        final String clickType = item.getDataJson().optString("clickType");
        final JSONObject clickData = item.getDataJson().optJSONObject("clickData");
        final boolean isButton = item.getDataJson().optBoolean("isButton", false);

        String alignment = item.getStyleJson().optString("alignment", "ALIGN_LEFT");
        String alignmentLayout = item.getStyleJson().optString("alignment-layout", "ALIGN_LEFT");
        int column = item.getStyleJson().optInt("column");

        int columnColorValue = getInt(PageFont.readColor(item, colorPalette));

        FontStyle fontColor;
        // These stay at their defaults unless the item is a button; the border and corner strings
        // are only read and switched on inside the button branches.
        int buttonBackgroundColor = 0;
        String borderWidth=null;
        String borderRadius=null;

        if (isButton){
            buttonBackgroundColor = getInt(ColorStyles.readBackgroundColor(item, colorPalette));
            fontColor = ButtonFontDefaults.readFontStyle(item, colorPalette);
            borderWidth = BorderDefaults.readBorder(item, colorPalette);
            borderRadius = CornerDefaults.readCorner(item, colorPalette);
        }
        else
            fontColor = ColorResolver.readFontStyle(item, colorPalette);

        // The resolved font color also tints the icon and, for buttons, the border stroke.
        int icon_color = getInt(fontColor.color);

        if (! title.isEmpty()) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(title);
            notifyTextBound(context, fontColor, holder.titleText);
        } else {
            holder.titleText.setVisibility(View.GONE);
        }

        // spacing between title and icon only when both are shown
        if (! StringUtils.isEmpty(title) && ! StringUtils.isEmpty(icon)) {
            holder.titleText.setPadding((int) (8 * FACTOR), 0, (int) (8 * FACTOR), 0);
        } else {
            holder.titleText.setPadding(0, 0, 0, 0);
        }

        ViewGroup.LayoutParams params = holder.titleText.getLayoutParams();
        // Unknown alignment values hit default, which falls through into ALIGN_LEFT, so anything
        // unrecognized aligns left.
        switch (alignment){
            default:
            case "ALIGN_LEFT":
                ((LinearLayout.LayoutParams) params).gravity = Gravity.LEFT;
                break;
            case "ALIGN_RIGHT":
                ((LinearLayout.LayoutParams) params).gravity = Gravity.RIGHT;
                break;
            case "ALIGN_CENTER":
                ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
                break;
        }

        ViewGroup.LayoutParams params2 = holder.itemDiv.getLayoutParams();
        // Positions the whole item block in its row; center uses CENTER_HORIZONTAL so vertical
        // placement is untouched.
        switch (alignmentLayout){
            default:
            case "ALIGN_LEFT":
                ((LinearLayout.LayoutParams) params2).gravity = Gravity.LEFT;
                break;
            case "ALIGN_RIGHT":
                ((LinearLayout.LayoutParams) params2).gravity = Gravity.RIGHT;
                break;
            case "ALIGN_CENTER":
                ((LinearLayout.LayoutParams) params2).gravity = Gravity.CENTER_HORIZONTAL;
                break;
        }

        holder.itemDiv.setLayoutParams(params2);

        // All three icon slots are hidden first so that at most one is shown after this bind.
        holder.topIconContainer.setVisibility(View.GONE);
        holder.leftIconContainer.setVisibility(View.GONE);
        holder.rightIconContainer.setVisibility(View.GONE);

        if (! icon.isEmpty()) {

            // One ImageView is reused across binds; since a view can have only one parent, it is
            // detached from the slot it joined last time. After creation it is always added to a
            // slot below, so on later binds its parent is not null.
            if (holder.iconView == null) {
                holder.iconView = new ImageView(context);
                holder.iconView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                ((ViewGroup) holder.iconView.getParent()).removeView(holder.iconView);
            }


            FrameLayout container;
            // Left and right alignment put the icon beside the title; center puts it above.
            // Unknown values again fall through to the left slot.
            switch (alignment) {
                default:
                case "ALIGN_LEFT":
                    container = holder.leftIconContainer;
                    break;
                case "ALIGN_RIGHT":
                    container = holder.rightIconContainer;
                    break;
                case "ALIGN_CENTER":
                    container = holder.topIconContainer;
                    break;
            }

            container.addView(holder.iconView);
            container.setVisibility(View.VISIBLE);

            // The load is registered with the page list so it can be disposed together with the
            // list.
            pageList.addDisposable(
                    ImageLoader.bindIconObject(context, item.getDataJson(), holder.iconView, icon_color)
            );

        }

        // Handlers and clickability from a previous bind are cleared on both views before the new
        // ones are attached.
        holder.itemDiv.setOnClickListener(null);
        holder.itemDiv.setOnLongClickListener(null);
        holder.itemDiv.setClickable(false);
        holder.itemDiv.setLongClickable(false);

        holder.container.setOnClickListener(null);
        holder.container.setOnLongClickListener(null);
        holder.container.setClickable(false);
        holder.container.setLongClickable(false);

        if (! clickType.equals("NO")) {
            View.OnClickListener onClk = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without clickData a tap does nothing, whatever the clickType.
                    if (clickData == null) return;

                    switch (clickType) {
                        case "LINK":
                            StringUtils.openUrl(view.getContext(), clickData.optString("value"));
                            break;
                        case "EMAIL":
                            StringUtils.sendEmail(
                                    view.getContext(),
                                    new String[]{clickData.optString("value")},
                                    clickData.optString("emailSubject"),
                                    clickData.optString("emailBody"));
                            break;
                        // In-app navigation is delegated to the listener; either alias may be
                        // passed as null when absent.
                        case "LINKPAGE":
                            if (getListener() != null) {
                                getListener().onAttributeChanged(
                                        clickData.optString("pageAlias", null),
                                        clickData.optString("sectionAlias", null)
                                );
                            }
                            break;
                        case "PHONE":
                            StringUtils.callPhone(view.getContext(), clickData.optString("value"));
                    }
                }
            };

            // Buttons react only on the inner block, while plain links make the whole row
            // tappable.
            if (isButton) {
                holder.itemDiv.setOnClickListener(onClk);
            } else {
                holder.container.setOnClickListener(onClk);
            }
        }

        if (isButton) {
            Drawable d = ContextCompat.getDrawable(context, R.drawable.btn_page);
            if (d != null) {
                // mutate gives this row its own drawable state, so recoloring it does not change
                // other views that loaded the same resource.
                d = d.mutate();
                GradientDrawable gd;

                // When the resource is a ripple, its first layer is the shape whose color, stroke
                // and corners are set.
                if (d instanceof RippleDrawable) {
                    RippleDrawable rd = (RippleDrawable) d;
                    gd = (GradientDrawable) rd.getDrawable(0);
                } else {
                    gd = (GradientDrawable) d;
                }

                gd.setColor(buttonBackgroundColor);
                int strokeWidth;
                // Stroke widths in dp are 1.5, 3 and 5; at density 1.5 the small border is (int)
                // 2.25 = 2px. BORDER_NO and unknown values give no stroke.
                switch (borderWidth) {
                    case "BORDER_SMALL":
                        strokeWidth = (int) (1.5f * FACTOR);
                        break;
                    case "BORDER_MEDIUM":
                        strokeWidth = (int) (3 * FACTOR);
                        break;
                    case "BORDER_LARGE":
                        strokeWidth = (int) (5 * FACTOR);
                        break;
                    case "BORDER_NO":
                    default:
                        strokeWidth = 0;
                }
                gd.setStroke(strokeWidth, icon_color);

                float radius = 0f;
                // Unlisted corner values keep the 0 radius. The large 150dp radius exceeds half of
                // a normal button's height, so the ends come out fully rounded; the int cast
                // truncates, e.g. 5dp at density 1.5 gives 7px.
                switch (borderRadius) {
                    case "CORNER_SQUARE":
                        radius = 0f;
                        break;

                    case "CORNER_ROUNDED_SMALL":
                        radius = 5 * FACTOR;
                        break;

                    case "CORNER_ROUNDED_MEDIUM":
                        radius = 15 * FACTOR;
                        break;

                    case "CORNER_ROUNDED_LARGE":
                        radius = 150 * FACTOR;
                        break;
                }

                gd.setCornerRadius((int) radius);

                holder.itemDiv.setBackground(d);
            }

            holder.itemDiv.setPadding((int) (16 * FACTOR), (int) (8 * FACTOR), (int) (16 * FACTOR), (int) (8 * FACTOR));
        } else {
            // Plain links drop any button background and padding and get a ripple on the whole row
            // for touch feedback.
            holder.itemDiv.setBackground(null);
            holder.itemDiv.setPadding(0, 0, 0, 0);

            holder.container.setBackgroundResource(R.drawable.ripple_back);
        }


        // The column marker shows only in customizable mode for items with a positive column,
        // tinted with the column color.
        if (column > 0 && isCustomizable) {
            holder.columnImage.setVisibility(View.VISIBLE);
            holder.columnImage.setColorFilter(columnColorValue);
        } else {
            holder.columnImage.setVisibility(View.GONE);
        }

        bindClickListeners(isCustomizable, isButton);
    }

    /**
     * In view mode the edit button is hidden and its handler removed. In customizable mode the
     * edit button is shown and opens the item through the listener, and a long press starts a drag
     * of the row; the long press goes on the same view that got the tap handler in onBind.
     */
    private void bindClickListeners(boolean isCustomizable, boolean isButton) {
        if (! isCustomizable) {
            holder.editButton.setVisibility(View.GONE);
            holder.editButton.setOnClickListener(null);
            return;
        }

        // Without a listener it returns before touching the edit button, leaving its visibility
        // and handler as they were.
        if (getListener() == null) {
            return;
        }

        holder.editButton.setVisibility(View.VISIBLE);

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener().isItemAllowed(pageList, item, null);
            }
        });

        View.OnLongClickListener longListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The drag always uses the whole row container, even when the long press came from
                // the button block.
                PageDragListener.startItemDragDefaultColor(holder.container, item.type);
                return true;
            }
        };

        if (isButton) {
            holder.itemDiv.setOnLongClickListener(longListener);
        } else {
            holder.container.setOnLongClickListener(longListener);
        }
    }

    /**
     * Holds the row's views, looked up once from the inflated layout; the edit button starts
     * hidden.
     */
    private class LinkerItemHolder extends ItemViewHolder {

        final ImageView editButton;
        final ImageView columnImage;

        final LinearLayout container;
        final LinearLayout itemDiv;

        final TextView titleText;

        final FrameLayout leftIconContainer;
        final FrameLayout topIconContainer;
        final FrameLayout rightIconContainer;

        /**
         * Not final: created on the first bind that has an icon and reused afterwards.
         */
        ImageView iconView;

        LinkerItemHolder(View itemView) {
            super(itemView);

            editButton = itemView.findViewById(R.id.btnItemEdit);
            editButton.setVisibility(View.GONE);
            columnImage = itemView.findViewById(R.id.imgColumn);

            container = itemView.findViewById(R.id.container);
            itemDiv = itemView.findViewById(R.id.divItem);

            titleText = itemView.findViewById(R.id.txtTitle);

            topIconContainer = itemView.findViewById(R.id.container_icon_top);
            leftIconContainer = itemView.findViewById(R.id.container_icon_left);
            rightIconContainer = itemView.findViewById(R.id.container_icon_right);
        }
    }

}
