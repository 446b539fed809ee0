/*
 * Vertical page layout that keeps a list of page entries, a controller for each entry id, and
 * child views in the same order as the entries. Controllers come from a weakly held Callback and
 * are cached by page id, so rebuilding or updating reuses each entry's view. addItem, removeItem
 * and setItems change the entries and then add, move or remove child views to match. The list also
 * holds optional drag support, an edit mode passed on when items are bound, and a shared
 * CompositeDisposable for subscriptions.
 */
package com.solnetix.builder.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class PageList extends LinearLayout {

    //  Map to store itemView for item Ids
    protected final LinkedHashMap<String, PageItemController> itemViewMap = new LinkedHashMap<>();
    public ArrayList<PageEntry> items = new ArrayList<>();
    private PageDragListener dragHandler;
    private boolean editMode = false;
    private PageEntry pageItem;
    private CompositeDisposable disposables;
    private boolean nested = false; //  Is a nested list
    /**
     * Weak, so the callback must be held elsewhere; once it is collected, no new controllers can
     * be created.
     */
    private WeakReference<Callback> callbackRef;

    public PageList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Returns null when no callback is set or the callback has been collected.
     */
    private PageItemController createItem(String type) {

        if (getCallback() != null)
            return getCallback().createItemView(this, type);

        return null;
    }


    /**
     * A controller without a view gets an empty placeholder View, so child positions still match
     * entry positions.
     */
    private View resolveView(PageItemController pageItemController) {

        View v = pageItemController.getItemView();

        if (v == null)
            v = new View(getContext());

        return v;

    }

    /**
     * Walks up the view tree to the nearest ancestor with id itemView whose parent is a PageList
     * and returns that list; returns null if none is found, for example for a view outside any
     * list.
     */
    public static PageList getParentList(View v) {
        if (v != null) {

            ViewParent vp = v.getParent();
            if (vp != null && vp instanceof View) {

                View parent = (View) vp;
                //  check if parent is an Item
                if (parent.getId() == R.id.itemView) {


                    if (parent.getParent() instanceof PageList) {
                        return (PageList) parent.getParent();
                    }


                }
                return getParentList(parent);
            }
        }
        return null;
    }


    private int insertItemView(int index, boolean animate) {

        PageEntry entry = this.items.get(index);

        PageItemController ctrl = getOrCreateItemView(entry);
        if (ctrl != null)
            ctrl.setItem(getContext(), entry, animate, editMode);

        View v = ctrl != null ? resolveView(ctrl) : new View(getContext());

        // Removes the view first so an existing child is moved instead of added twice, since
        // addView throws if the child already has a parent.
        this.removeView(v);


        if (index >= 0 && index <= getChildCount()) {

            this.addView(v, index);

        } else {
            this.addView(v);
            //  View added at endIndex
            index = getChildCount();

        }

        return index;

    }

    private void detachView(int index) {

        removeViewAt(index);

    }


    private void rebuildViews(boolean animate) {


        // Places each entry's view at child index i, taking out whatever view was there so it can
        // be put back when its own entry comes up. Example: children [B, A] for items [A, B]
        // become [A] after i = 0 and [A, B] after i = 1.
        for (int i = 0; i < this.items.size(); i++) {

            PageEntry entry = this.items.get(i);

            PageItemController itemController = getOrCreateItemView(entry);

            if (itemController != null) {


                itemController.setItem(getContext(), entry, animate, this.editMode);

                View v = resolveView(itemController);

                View iv = this.getChildAt(i);
                //  Only move the view when it is not already at this position
                if (iv != v) {

                    if (iv != null) {

                        this.removeView(iv);

                    }

                    this.removeView(v);

                    if (i < this.getChildCount())
                        this.addView(v, i);
                    else
                        this.addView(v);

                }


            }

        }

        if (this.items.size() < this.getChildCount()) {

            int n = this.getChildCount();
            // Removes leftover children from the end backwards, so lower indexes stay valid.
            for (int i = n - 1; i > this.items.size() - 1; i--) {
                View v = this.getChildAt(i);

                if (v != null) {
                    this.removeView(v);

                }
            }
        }

    }

    public void addDisposable(@Nullable Disposable disposable) {
        // Ignored for null input and until setDisposables provides a container.
        if (this.disposables != null && disposable != null)
            this.disposables.add(disposable);
    }

    /**
     * Inserts an item at the given index, or appends it when the index is out of range.
     * Returns the index of the item's view.
     */
    public int addItem(int index, PageEntry item, boolean animate) {


        // Example: with 3 items, an index of 7 or -1 appends at index 3, and the view is then
        // inserted at the same position.
        if (index >= 0 && index <= this.items.size()) {
            this.items.add(index, item);
        } else {
            index = this.items.size();
            this.items.add(item);
        }

        index = insertItemView(index, animate);
        return index;


    }

    public void removeItem(String itemId) {

        int index = this.indexOfItem(itemId);
        if (index > -1) {
            this.removeItemAt(index);
        }

    }

    /**
     * Detaches drag handling and the callback; afterwards createItem returns null.
     */
    public void destroy() {
        this.clearDrag();
        setCallback(null);
    }

    public void clearDrag() {

        this.setOnDragListener(null);
        this.dragHandler = null;

    }


    public void enableDrag(ScrollView scrollView, ImageView dragSnapshot, PageDragListener.PageDragCallback callback) {

        this.dragHandler = new PageDragListener(getContext(), scrollView, dragSnapshot, callback);
        // Replaces any earlier drag listener, and clearDrag removes it.
        this.setOnDragListener(this.dragHandler);

    }

    // Getters and Setters

    @Nullable
    public Callback getCallback() {
        return this.callbackRef != null ? this.callbackRef.get() : null;
    }

    public CompositeDisposable getDisposables() {
        return this.disposables;
    }

    public boolean getEditMode() {
        return this.editMode;
    }


    public String getPageId() {
        // Requires setPageItem first, otherwise it throws NullPointerException.
        return this.pageItem.pageId;
    }

    public PageEntry getPageItem() {
        return this.pageItem;
    }

    public PageItemController getOrCreateItemView(PageEntry pageItem) {
        // Caches by pageId, so an id keeps its controller across rebuilds and after removeItem; a
        // null from createItem is stored, and the next call tries again because get returns null.
        PageItemController v = this.itemViewMap.get(pageItem.pageId);
        if (v == null) {
            v = createItem(pageItem.type);
            this.itemViewMap.put(pageItem.pageId, v);
        }

        return v;
    }

    public PageItemController findItemView(String pageId) {
        return this.itemViewMap.get(pageId);
    }

    /**
     * Example: a first child spanning 0..100 gives {0, 0, 0} for y 30 and {0, 1, 0} for y 70; y
     * past every child gives {last index, 1, 1}, and y in a gap between later children is treated
     * the same way.
     */
    public int[] locateY(float y) {


        for (int i = 0; i < this.getChildCount(); i++) {

            View v = this.getChildAt(i);

            if (i == 0 && v.getTop() > y) {
                //  Out of Bounds. Make it first item
                return new int[]{0, 0, 0};
            }

            if (!(y >= v.getTop() && y <= v.getBottom())) {
                //  Not matched
                continue;
            }
            double half = v.getTop() + v.getHeight() * 0.5;
            int pos = (y < half) ? 0 : 1;

            //  int[] { targetViewIndex, pos[before = 0, after = 1], isOutOfBounds }
            return new int[]{i, pos, 0};
        }

        //  Out of bounds. Make it last item
        if (this.getChildCount() > 0) {
            return new int[]{this.getChildCount() - 1, 1, 1};
        }


        //  Nothing can be found to compare position
        //  For drag
        return new int[]{-1, -1, 1};

    }


    public int indexOfItem(String pageId) {

        if (pageId != null) {

            for (int i = 0; i < this.items.size(); i++) {
                if (pageId.equals(this.items.get(i).pageId))
                    return i;
            }

        }

        return -1;
    }

    public int indexOfView(View v) {
        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i) == v)
                return i;
        }
        return -1;
    }

    public boolean isDragging() {
        return (this.dragHandler != null && this.dragHandler.isDragging());
    }

    public boolean isNested() {
        return this.nested;
    }

    public void refresh() {

        rebuildViews(true);
    }

    public PageEntry removeItemAt(int position) {

        // Assumes child views are in entry order: the view at the same position is removed while
        // the controller stays cached by id, and an out-of-range position throws
        // IndexOutOfBoundsException.
        PageEntry entry = this.items.remove(position);
        if (entry != null) {
            //  Remove the item view at the given position
            detachView(position);

        }
        return entry;
    }


    public void setItems(ArrayList<PageEntry> entries, boolean animate) {

        if (entries != null) {
            // Keeps the caller's list itself, so later changes to that list change items without
            // rebuilding.
            this.items = entries;
        } else {
            this.items = new ArrayList<>();
        }

        rebuildViews(animate);
    }

    public void setCallback(@Nullable Callback val) {

        // null is wrapped too, so getCallback then returns null.
        this.callbackRef = new WeakReference<>(val);

    }

    public void setDisposables(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }


    public void setPageItem(PageEntry pageItem) {
        this.pageItem = pageItem;
    }

    public void updateItem(PageEntry pageItem) {

        // Only entries already in the list and with a controller are replaced; the entry is
        // rebound with animation and its view keeps its position.
        PageItemController view = this.findItemView(pageItem.pageId);
        if (view != null) {
            int idx = this.indexOfItem(pageItem.pageId);
            if (idx != -1) {
                this.items.set(idx, pageItem);
                view.setItem(getContext(), pageItem, true, this.editMode);
            }
        }
    }

    /**
     * createItemView supplies the controller for an item type and is called whenever a page id has
     * no cached controller.
     */
    public interface Callback {
        PageItemController createItemView(PageList parent, String type);

        JSONObject getExtraJson();
    }
}
