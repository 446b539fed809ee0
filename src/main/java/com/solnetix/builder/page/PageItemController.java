/*
 * Base for controllers that bind one PageEntry into a view inside a PageList. setItem decides
 * whether an entry should be rebound and then calls onBind, which subclasses override along with
 * getItemView and, for entries holding a nested list, getPageList and getExtraHeight.
 * PageDragListener reads those two to descend into nested lists, and the defaults of null and 0
 * keep it out. The listener is held weakly, and each caller here checks it for null.
 */
package com.solnetix.builder.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class PageItemController {
    public static class ItemViewHolder {
        /**
         * Found by the itemView id, the same id PageDragListener walks up to when finding the row
         * a drag started from.
         */
        public final ViewGroup itemView;

        public ItemViewHolder(View view) {
            itemView = view.findViewById(R.id.itemView);
        }
    }

    public interface PageItemListener {
        void onTextViewBound(Context context, FontStyle fontStyle, TextView textView);
        ArrayList<PageEntry> getChildItems(Context context, PageEntry item, boolean showHiddenItems);
        String[] getAttributeNames();
        int getAttributeInt(String name);
        void onAttributeChanged(String name, String value);
        String getKey();
        boolean isItemAllowed(PageList pageList, PageEntry item, String type);
        void onItemRemoved(PageList pageList, PageEntry item);
        void onItemInserted(PageList pageList, PageEntry item, int index);
    }

    private final WeakReference<PageItemListener> listenerRef;

    public PageList getPageList() {
        return null;
    }

    public int getExtraHeight() {
        return 0;
    }

    protected PageList pageList;
    protected PageEntry item;
    private HashMap<String, String> attributes;

    public PageItemController(PageList pageList, PageItemListener listener) {
        this.pageList = pageList;
        this.listenerRef = new WeakReference<>(listener);
    }

    public View getItemView() {
        return null;
    }

    protected void notifyTextBound(Context context, FontStyle fontStyle, TextView textView) {
        if (getListener() != null) {
            getListener().onTextViewBound(context, fontStyle, textView);
        }
    }

    protected void onBind(Context context, boolean isDragging) {
    }

    void setItem(Context context, PageEntry item, boolean forceUpdate, boolean isDragging) {
        // Rebinds when forced, when nothing is bound, when the page id differs, or when the
        // incoming timestamp is newer; with the same id, a bound timestamp of 10 skips an incoming
        // 10 but rebinds for 12. A null entry is ignored.
        if (item != null && (forceUpdate || this.item == null || !(this.item.pageId.equals(item.pageId) && this.item.timestamp >= item.timestamp))) {
            this.item = item;
            onBind(context, isDragging);
        }
    }

    /**
     * Makes target the item's handle in edit mode: a tap asks the listener about the item, which
     * opens its editor, and a long press starts moving the item.
     */
    protected void setEditActions(View target) {
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().isItemAllowed(pageList, item, null);
                }
            }
        });
        target.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An origin 1 payload, so PageDragListener handles this as a move of the existing
                // entry, keyed by its type.
                PageDragListener.startItemDragDefaultColor(v, item.type);
                return true;
            }
        });
    }

    protected int getInt(String name) {
        return getListener() != null ? getListener().getAttributeInt(name) : 0;
    }

    public PageItemListener getListener() {
        return listenerRef.get();
    }

    protected String getAttribute(String key) {
        // The map is created on the first put, so lookups before that return null.
        return attributes != null ? attributes.get(key) : null;
    }

    protected void putAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    /**
     * Sums, from start's parent up to root, each ancestor's top padding plus the top of each
     * ancestor below root, leaving out start's own top: start inside A (top 20, padding 4) inside
     * root (padding 8) gives 4 + 20 + 8 = 32. The walk also stops at a null parent.
     */
    protected int computeOffsetTop(View root, View start) {
        int top = 0;
        View view = (View) start.getParent();
        if (view != null) {
            top += view.getPaddingTop();
            if (view != root) {
                top += view.getTop() + computeOffsetTop(root, view);
            }
        }
        return top;
    }
}
