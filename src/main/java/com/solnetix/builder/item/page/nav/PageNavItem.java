/*
 * onBind reads the style and the item's data, takes the colour from the item's font, and decides
 * for each part whether it appears: logo, name and menu button. bindClickListeners then sets
 * clicks by mode. When viewing, the home area gets a goHome handler. When editing, taps go to the
 * whole container through setEditActions. The menu handler captures the style JSON, so the opened
 * menu gets the same style string.
 */
package com.solnetix.builder.item.page.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.MenuKeys;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Page-list row for a navigation bar (ITEM_NAV): the website's logo and name, which lead to the
 * home page, and a menu button that opens the menu the item's ref names ("@MENU:appId:menu").
 * In edit mode a tap opens the editor and a long press starts moving the item.
 */
public class PageNavItem extends PageItemController {

    /**
     * Host of the navigation bar.
     */
    public interface NavItemListener extends PageItemController.PageItemListener {
        /**
         * Opens the menu menuAlias over the page, styled with the given merged style JSON.
         */
        void openPage(String menuAlias, String mergedStyle);

        /**
         * Shows the home page.
         */
        void goHome();
    }

    private final NavItemHolder holder;

    public PageNavItem(Context context, PageList pageList, NavItemListener listener) {
        super(pageList, listener);
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_nav, pageList, false);
        holder = new NavItemHolder(view);
    }

    @Override
    protected void onBind(Context context, boolean editMode) {
        final JSONObject style = pageList.getCallback().getExtraJson();
        JSONObject data = item.getDataJson();

        FontStyle font = PageFont.readFont(item, style);
        int color = getInt(font.color);

        // The listener gives the website's name as its key and {icon, iconFolder} as its
        // attribute names.
        String[] icon = getListener() != null ? getListener().getAttributeNames() : null;
        // The logo needs showLogo (default true) and at least two attribute names. For example, a
        // null listener or a one-element array hides the logo.
        if (data.optBoolean("showLogo", true) && icon != null && icon.length > 1) {
            pageList.addDisposable(ImageLoader.bindIcon(context, icon[1], icon[0], "", false, holder.imgLogo, color, 0));
        } else {
            holder.imgLogo.setVisibility(View.GONE);
        }

        // The name is shown only when showName is on (default true) and a listener exists to
        // supply it. The resolved font is then passed to notifyTextBound with the view.
        if (data.optBoolean("showName", true) && getListener() != null) {
            holder.txtName.setVisibility(View.VISIBLE);
            holder.txtName.setText(getListener().getKey());
            notifyTextBound(context, font, holder.txtName);
        } else {
            holder.txtName.setVisibility(View.GONE);
        }

        final String menuAlias = MenuKeys.hashKeyForName(item.ref);
        // When hashKeyForName gives an empty alias, the button is hidden and its handler cleared,
        // so a handler from an earlier bind is not kept.
        if (!StringUtils.isEmpty(menuAlias)) {
            holder.btnMenu.setVisibility(View.VISIBLE);
            holder.btnMenu.setColorFilter(color);
            holder.btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked again at click time, since the tap comes after
                    // binding.
                    if (getListener() != null) {
                        ((NavItemListener) getListener()).openPage(menuAlias, style.toString());
                    }
                }
            });
        } else {
            holder.btnMenu.setVisibility(View.GONE);
            holder.btnMenu.setOnClickListener(null);
        }

        bindClickListeners(editMode);
    }

    private void bindClickListeners(boolean editMode) {
        // With no listener, no click handlers are changed here.
        if (getListener() == null) {
            return;
        }

        if (editMode) {
            // While editing, the bar itself opens the editor instead of leading home.
            holder.divHome.setOnClickListener(null);
            // Made non-clickable so the home area stops taking taps, which then reach the
            // container.
            holder.divHome.setClickable(false);
            setEditActions(holder.container);
        } else {
            // Clears edit handlers set by an earlier edit-mode binding of the same holder.
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
            holder.container.setClickable(false);
            holder.divHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        ((NavItemListener) getListener()).goHome();
                    }
                }
            });
        }
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    /**
     * Holds the views of fragment_page_list_item_nav.
     */
    private class NavItemHolder extends ItemViewHolder {
        final LinearLayout container;
        final LinearLayout divHome;
        final ImageView imgLogo;
        final TextView txtName;
        final ImageView btnMenu;

        NavItemHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            divHome = view.findViewById(R.id.divHome);
            imgLogo = view.findViewById(R.id.imgLogo);
            txtName = view.findViewById(R.id.txtName);
            btnMenu = view.findViewById(R.id.btnMenu);
        }
    }
}
