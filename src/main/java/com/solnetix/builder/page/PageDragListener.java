/*
 * Runs drag and drop of page entries within and between nested PageList views. Static starters
 * launch a drag with a DragPayload, and onDrag sends new-entry payloads to handleNewItemDrag and
 * moves to handleExistingItemDrag, each handling its own cases and falling back to handleDragState
 * for start, scrolling, exit and end. On each location event findDropTarget picks a list and
 * entry, computeDropIndex turns that into a slot, and a placeholder entry is inserted, moved or
 * removed to show the gap. On drop the slot's order bounds go to a weakly held callback.
 * activeList, placeholderIndex and placeholder carry state from event to event.
 */
package com.solnetix.builder.page;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import java.lang.ref.WeakReference;

public class PageDragListener extends DragHandler {

    public interface PageDragCallback {
        boolean onItemAddedAt(PageList pageList, String type, String parentId, float order, int pos);
        void onItemMoved(String pageId, String parentId, float order);
        void onSectionInserted(PageList pageList, String ref, float nextOrder, float prevOrder, String appId);
    }

    /**
     * Both are weak so the listener keeps neither the callback nor the scroll view alive;
     * getCallback and the location handler check for null before use.
     */
    private final WeakReference<PageDragCallback> callbackRef;
    private final WeakReference<ScrollView> scrollViewRef;

    private final int screenWidth;
    /**
     * Auto-scroll band in pixels, 50 dp at the display density, so 100 px at density 2.
     */
    private final float scrollMargin;

    private PageList activeList;
    /**
     * Index of the placeholder inside activeList, or -1 when no placeholder is in any list; most
     * steps branch on this value.
     */
    private int placeholderIndex;
    /**
     * Reused for the whole drag and cleared on drag end, so the move path treats a null
     * placeholder as the first location event of a new drag.
     */
    private PageEntry placeholder;
    /**
     * Where a moved entry came from, kept so it can be put back if the drag ends with no
     * placeholder showing.
     */
    private PageList sourceList;
    private int sourceIndex;
    private PageEntry movingItem;

    public PageDragListener(Context context, ScrollView scrollView, ImageView dragImg, PageDragCallback callback) {
        super(dragImg);
        callbackRef = new WeakReference<>(callback);
        scrollViewRef = new WeakReference<>(scrollView);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        scrollMargin = 50 * displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;
    }

    /**
     * Centres the snapshot across the full screen width and on the vertical position it is given;
     * a 900 px snapshot on a 1080 px screen gets left 90, and one wider than the screen is pinned
     * at 0.
     */
    private void positionDragView(float x) {
        float l = (screenWidth - getSnapshotWidth()) * 0.5f;
        float left = l > 0 ? l : 0;
        float top = x - getSnapshotHeight() * 0.5f;
        moveSnapshot(left, top);
    }

    /**
     * A FORM takes only the 22 listed ITEM_ and FORM_ types, an ITEM_SECTION takes any type, and
     * every other entry takes none, so drags over it stay in the outer list.
     */
    private boolean canDropInto(String dropTargetType, String itemType) {
        if (dropTargetType.equals("FORM")) {
            return itemType.equals("ITEM_TEXT")
                    || itemType.equals("ITEM_ICON")
                    || itemType.equals("ITEM_TITLE")
                    || itemType.equals("ITEM_IMAGE")
                    || itemType.equals("ITEM_ADDRESS")
                    || itemType.equals("ITEM_DIVIDER")
                    || itemType.equals("ITEM_SPACER")
                    || itemType.equals("ITEM_CODE")
                    || itemType.equals("ITEM_LINKER")
                    || itemType.equals("ITEM_WIDGET_YOUTUBE")
                    || itemType.equals("FORM_TEXT")
                    || itemType.equals("FORM_NAME")
                    || itemType.equals("FORM_TEXTLONG")
                    || itemType.equals("FORM_NUMBER")
                    || itemType.equals("FORM_EMAIL")
                    || itemType.equals("FORM_LINK")
                    || itemType.equals("FORM_DATETIME")
                    || itemType.equals("FORM_PHONE")
                    || itemType.equals("FORM_CHECKBOX")
                    || itemType.equals("FORM_RADIO")
                    || itemType.equals("FORM_DROPDOWN")
                    || itemType.equals("FORM_AUTOCOMPLETE");
        } else if (dropTargetType.equals("ITEM_SECTION")) {
            return true;
        }
        return false;
    }

    private PageDragCallback getCallback() {
        WeakReference<PageDragListener.PageDragCallback> cb = callbackRef;
        return cb != null ? cb.get() : null;
    }

    /**
     * Walks up from the dragged view until a parent has the itemView id, and returns that row's
     * PageList and index with position 0; it returns null if that row's parent is not a PageList,
     * the row is not found in it, or no such ancestor exists.
     */
    private DragOrigin findItemViewFor(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && (parent instanceof View)) {
                View parentView = (View) parent;
                if (parentView.getId() == R.id.itemView) {
                    if (parentView.getParent() instanceof PageList) {
                        PageList pageList = (PageList) parentView.getParent();
                        int i = pageList.indexOfView(parentView);
                        if (i != -1) {
                            return new DragOrigin(pageList, i, 0);
                        }
                    }
                } else {
                    return findItemViewFor(parentView);
                }
            }
        }
        return null;
    }

    /**
     * Descends into a hovered entry's nested list only when canDropInto allows itemType, the
     * entry's controller has a nested list, and the pointer is past yCutoff of the controller's
     * extra height. locateY's first value is used as the entry index, its second as the offset
     * adjustDropIndex reads, and nesting is tried only when its third is 0.
     */
    private DragOrigin findDropTarget(String itemType, PageList pageList, float pageY, float yCutoff, boolean noEmptyLists) {
        int[] index = pageList.locateY(pageY);

        if (index[0] != -1 && index[2] == 0) {
            PageEntry item = pageList.items.get(index[0]);
            PageItemController itemView = pageList.getOrCreateItemView(item);
            if (canDropInto(item.type, itemType)) {
                PageList p = itemView.getPageList();
                if (p != null) {
                    // Makes the y relative to the hovered row; with extra height 40 and cutoff
                    // 0.5, a listY of 30 passes (30 > 20) and the nested search runs at y -10,
                    // while a listY of 15 keeps the drop in the outer list.
                    float listY = pageY - pageList.getChildAt(index[0]).getTop();
                    float listEnd = itemView.getExtraHeight();
                    if (listY > listEnd * yCutoff) {
                        float currentY = listY - listEnd;
                        DragOrigin res = findDropTarget(itemType, p, currentY, yCutoff, noEmptyLists);
                        // A hit inside the nested list wins; otherwise an empty nested list is
                        // itself returned with index and position -1, which adjustDropIndex turns
                        // into slot 0, and a non-empty one with no hit falls back to the outer
                        // entry.
                        if (res.index != -1) {
                            return res;
                        }
                        // Target the empty nested list itself
                        if (noEmptyLists == false && !(res.list.getChildCount() > 0)) {
                            return new DragOrigin(res.list, -1, -1);
                        }
                    }
                }
            }
        }

        return new DragOrigin(pageList, index[0], index[1]);
    }

    /**
     * Passing placeholderIndex only when the target list already holds the placeholder lets
     * adjustDropIndex account for the placeholder's own row; when a slot is computed it is never
     * negative, since adjustDropIndex returns 0 for its fallbacks.
     */
    private int computeDropIndex(DragPayload dragState, DragOrigin dropTarget) {
        int dropIndex = -1;
        // A payload of kind 1, a form field drag, gets a drop index only over a FormList.
        // Everywhere else the result stays -1 and no placeholder is shown.
        if (dragState.kind != 1 || (dropTarget.list instanceof FormList)) {
            dropIndex = (dropTarget.list == activeList) ? placeholderIndex : -1;
            dropIndex = adjustDropIndex(dropIndex, dropTarget.index, dropTarget.position);
        }

        return dropIndex;
    }

    // Order values for the slot at index, derived from the neighbouring items
    private float[] computeDropBounds(PageList pageList, int index) {
        // Callers run this while the placeholder still sits at index, so index - 1 and index + 1
        // are the real neighbours; removing it first would shift them.
        float minOrder = 0;
        float maxOrder = 100;
        // With a single entry the slot keeps 0 to 100; otherwise the first slot ends at the next
        // entry's order, so next 300 gives 200 to 300.
        if (index == 0) {
            if (pageList.items.size() > 1) {
                maxOrder = pageList.items.get(index + 1).order;
                minOrder = maxOrder - 100;
            }
        } else if (index == pageList.items.size() - 1) {
            minOrder = pageList.items.get(index - 1).order + 100;
            maxOrder = minOrder + 100;
        } else {
            minOrder = pageList.items.get(index - 1).order;
            maxOrder = pageList.items.get(index + 1).order;
            minOrder = (minOrder + maxOrder) / 2;
        }

        return new float[]{minOrder, maxOrder};
    }

    /**
     * sourceIndex is where the placeholder already sits in the target list, or -1. Hovering the
     * placeholder keeps its slot; an offset of 1 moves the slot past the entry, and a placeholder
     * above the slot takes one off because its own row comes out before reinsertion: placeholder
     * 2, entry 4, offset 1 gives 5, then 4.
     */
    private int adjustDropIndex(int sourceIndex, int dropIndex, int dropOffset) {
        // A target index of -1, or any other negative value, maps to slot 0.
        if (dropIndex == -1) {
            return 0;
        } else if (dropIndex == sourceIndex) {
            return sourceIndex;
        } else if (dropIndex >= 0) {
            dropIndex = (dropOffset == 1) ? (dropIndex + 1) : dropIndex;
            dropIndex = (sourceIndex >= 0 && sourceIndex < dropIndex) ? (dropIndex - 1) : dropIndex;
            return dropIndex;
        }

        return 0;
    }

    /**
     * Removes the same placeholder entry from activeList and adds it at toIndex of list, possibly
     * another list; negative slots and the current position are ignored so repeated location
     * events leave the lists untouched.
     */
    private void moveDropPlaceholder(PageList list, int toIndex) {
        if (toIndex < 0 || (list == this.activeList && toIndex == this.placeholderIndex)) return;
        PageEntry replaceItem = null;
        if (placeholderIndex != -1) replaceItem = activeList.removeItemAt(placeholderIndex);
        activeList = list;
        placeholderIndex = toIndex;
        if (replaceItem != null) list.addItem(toIndex, replaceItem, false);
    }

    /**
     * Runs after each path's own case for every action except ACTION_DROP, which both paths return
     * from directly.
     */
    private boolean handleDragState(int action, PageList pageList, DragEvent e) {
        boolean handled = false;

        switch (action) {
            // Start makes the receiving list active with no placeholder.
            case DragEvent.ACTION_DRAG_STARTED:
                handled = true;
                setDragging(true);
                captureSnapshot();
                activeList = pageList;
                placeholderIndex = -1;
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                handled = true;
                ScrollView scrollView = scrollViewRef.get();
                if (scrollView != null) {
                    // Adds the list's top to the event y, which is local to this PageList;
                    // autoScroll compares the result with the scroll offset, and the snapshot
                    // position also subtracts that offset and adds the scroll view's top.
                    int pageY = (int) (e.getY() + pageList.getTop());
                    float toTop = pageY - scrollView.getScrollY() + scrollView.getTop();
                    positionDragView(toTop);
                    autoScroll(scrollView, pageY);
                }
                break;

            // End clears the shared placeholder state so the next drag starts fresh; placeholder
            // rows are taken out on exit and drop, not here.
            case DragEvent.ACTION_DRAG_ENDED:
                handled = true;
                setDragging(false);
                placeholder = null;
                placeholderIndex = -1;
                hideSnapshot();
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                handled = true;
                break;

            // Leaving a list hides the snapshot and removes the placeholder from activeList.
            case DragEvent.ACTION_DRAG_EXITED:
                handled = true;
                hideSnapshot();
                if (placeholderIndex >= 0) {
                    activeList.removeItemAt(placeholderIndex);
                    placeholderIndex = -1;
                }
                break;
        }

        return handled;
    }

    /**
     * Kind 2 payloads carry a section reference as their tag, so their type is fixed to
     * ITEM_SECTION for canDropInto; other kinds use the tag as the type.
     */
    private boolean handleNewItemDrag(int action, DragPayload dragState, PageList pageList, DragEvent e) {
        DragOrigin dropTarget = null;
        int pos = -1;
        String pageId;
        String type = (dragState.kind == 2) ? "ITEM_SECTION" : dragState.tag;

        switch (action) {
            case DragEvent.ACTION_DRAG_LOCATION:
                dropTarget = findDropTarget(type, pageList, e.getY(), 0.5f, false);
                pos = computeDropIndex(dragState, dropTarget);
                // The first valid slot creates the placeholder once and inserts it; later events
                // move it with moveDropPlaceholder, and a negative slot removes it.
                if (placeholderIndex == -1) {
                    if (pos >= 0) {
                        if (placeholder == null) {
                            placeholder = new PageEntry("NEW", "NEW_ITEM", 0, 0);
                        }
                        activeList = dropTarget.list;
                        // The index addItem returns is what every later step treats as the
                        // placeholder's position.
                        placeholderIndex = activeList.addItem(pos, placeholder, false);
                    }
                } else {
                    if (pos >= 0) {
                        moveDropPlaceholder(dropTarget.list, pos);
                    } else {
                        activeList.removeItemAt(placeholderIndex);
                        placeholderIndex = -1;
                    }
                }
                break;

            case DragEvent.ACTION_DROP:
                // Nothing happens unless a placeholder is showing. Bounds are read before the
                // placeholder is removed, and placeholderIndex is not cleared here, so the item
                // callback still gets the former slot; drag end clears it.
                if (placeholderIndex != -1) {
                    pageId = activeList.getPageId();
                    float[] order_ = computeDropBounds(activeList, placeholderIndex);
                    if (dragState.kind == 2) {
                        activeList.removeItemAt(placeholderIndex);
                        if (getCallback() != null) {
                            // Sections get both bounds and the list's page id, with the payload
                            // tag passed as the reference.
                            getCallback().onSectionInserted(activeList, dragState.tag, order_[0], order_[1], pageId);
                        }
                    } else {
                        activeList.removeItemAt(placeholderIndex);
                        if (getCallback() != null) {
                            // Items get only the lower bound as their order.
                            getCallback().onItemAddedAt(activeList, type, pageId, order_[0], this.placeholderIndex);
                        }
                    }
                }
                return true; // The drop is fully handled here, not by handleDragState
        }

        return handleDragState(action, pageList, e);
    }

    /**
     * The first location event swaps the dragged row for a placeholder sized by the snapshot;
     * later events move that placeholder as in the new-item path, reusing the same entry.
     */
    private boolean handleExistingItemDrag(int action, DragPayload dragState, PageList pageList, DragEvent e) {
        DragOrigin dropTarget = null;
        String type = dragState.tag;
        int pos = -1;
        float order;
        String pageId;

        switch (action) {
            case DragEvent.ACTION_DRAG_LOCATION:
                if (placeholder == null) {
                    // First move: replace the dragged item with a placeholder of the snapshot's height
                    dropTarget = findItemViewFor(dragSource.get());
                    // If the dragged view has no row ancestor inside a PageList, the event is
                    // refused and no placeholder is made.
                    if (dropTarget != null) {
                        activeList = dropTarget.list;
                        sourceIndex = dropTarget.index;
                        sourceList = dropTarget.list;
                        if (sourceIndex >= 0) {
                            placeholder = new PageEntry("UPDATE", "NEW_ITEM", System.currentTimeMillis(), 0);
                            placeholder.syncState = getSnapshotHeight();
                            // Inserting at the source slot pushes the source row to sourceIndex +
                            // 1, where it is removed and kept as movingItem.
                            placeholderIndex = activeList.addItem(sourceIndex, placeholder, false);
                            movingItem = activeList.removeItemAt(sourceIndex + 1);
                        }
                    } else {
                        return false;
                    }
                } else {
                    dropTarget = findDropTarget(type, pageList, e.getY(), 0.5f, false);
                    pos = computeDropIndex(dragState, dropTarget);

                    if (placeholderIndex == -1) {
                        if (pos >= 0) {
                            activeList = dropTarget.list;
                            placeholderIndex = activeList.addItem(pos, placeholder, false);
                        }
                    } else {
                        if (pos >= 0) {
                            moveDropPlaceholder(dropTarget.list, pos);
                        } else {
                            activeList.removeItemAt(placeholderIndex);
                            placeholderIndex = -1;
                        }
                    }
                }
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                // Puts the entry back only when no placeholder remains in any list; this runs
                // before handleDragState resets placeholderIndex, which the check depends on, and
                // after a drop placeholderIndex is still set, so nothing is restored.
                if (placeholderIndex == -1 && sourceList != null && sourceIndex >= 0) {
                    sourceList.addItem(sourceIndex, movingItem, false);
                }
                sourceList = null;
                sourceIndex = -1;
                movingItem = null;
                break;

            case DragEvent.ACTION_DROP:
                // Builds an entry with movingItem's fields but the target list's page id as parent
                // and the new order, inserts it at the placeholder's slot, then removes the
                // placeholder, now at placeholderIndex + 1.
                if (placeholderIndex != -1 && movingItem != null) {
                    pageId = activeList.getPageId();
                    order = computeDropBounds(activeList, placeholderIndex)[0];
                    PageEntry movingClone = movingItem;
                    PageEntry newItem = new PageEntry(movingClone.pageId, movingClone.createDate, movingClone.timestamp, movingClone.type, pageId, order, movingClone.visibility, movingClone.data, movingClone.ref, movingClone.state);
                    activeList.addItem(placeholderIndex, newItem, true);
                    activeList.removeItemAt(placeholderIndex + 1);
                    if (getCallback() != null) {
                        // The moved entry keeps its own page id; the callback gets it with the new
                        // parent and order.
                        getCallback().onItemMoved(movingItem.pageId, pageId, order);
                    }
                }
                return true; // The drop is fully handled here, not by handleDragState
        }

        return handleDragState(action, pageList, e);
    }

    /**
     * Scrolls 25 px per location event while pageY is within scrollMargin of the visible top or
     * bottom; margin 100, scroll 400 and pageY 450 leave 50 above, so it scrolls up. The top check
     * wins when both apply.
     */
    private void autoScroll(ScrollView scrollView, int pageY) {
        float margin = scrollMargin;
        int scrollDelta = 25;
        if ((pageY - scrollView.getScrollY()) < margin) {
            scrollView.smoothScrollBy(0, -scrollDelta);
        } else if ((scrollView.getScrollY() + scrollView.getHeight() - pageY) < margin) {
            scrollView.smoothScrollBy(0, scrollDelta);
        }
    }

    /**
     * Each starter builds a DragPayload of kind, origin and tag; onDrag sends origin 0 to the
     * new-item path and origin 1 to the move path.
     */
    public static void startFormFieldDrag(View dragSource, String type) {
        startDrag(dragSource, Color.argb(10, 0, 0, 0), new DragPayload(1, 0, type));
    }

    /**
     * Kind 1 with origin 1: a move that gets a slot only over a FormList.
     */
    public static void startLinkedSectionDrag(View dragSource, String ref) {
        startDrag(dragSource, Color.argb(10, 0, 0, 0), new DragPayload(1, 1, ref));
    }

    public static void startItemDrag(View dragSource, String type) {
        startDrag(dragSource, Color.argb(10, 0, 0, 0), new DragPayload(0, 0, type));
    }

    /**
     * Used by the long press in PageItemController.setEditActions to move an existing entry.
     */
    public static void startItemDragDefaultColor(View dragSource, String type) {
        startItemDragWithColor(dragSource, type, Color.argb(10, 0, 0, 0));
    }

    public static void startItemDragWithColor(View dragSource, String type, int color) {
        startDrag(dragSource, color, new DragPayload(0, 1, type));
    }

    /**
     * Kind 2 makes the drop call onSectionInserted with the given value as the reference.
     */
    public static void startSectionDrag(View dragSource, String pageId) {
        startDrag(dragSource, Color.argb(10, 0, 0, 0), new DragPayload(2, 0, pageId));
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        Object localState = event.getLocalState();

        // Only PageList views receiving this listener's payload take part; other views refuse
        // every event.
        if (v instanceof PageList && localState instanceof DragPayload) {
            DragPayload dragState = (DragPayload) localState;
            // Origin 0 marks payloads that create new items, and any other value marks payloads
            // that move an existing item.
            return dragState.origin == 0 ? handleNewItemDrag(action, dragState, (PageList) v, event)
                    : handleExistingItemDrag(action, dragState, (PageList) v, event);
        }

        return false;
    }
}
