/*
 * Shows a page section as a framed block with an optional background image, a header and a nested
 * PageList of child items. onBind reads the item's style and data JSON, paints a mutated
 * GradientDrawable for color, border and corners, sets up the nested list, chooses expanded or
 * collapsed, and then wires the edit actions. Expanding always reloads the children: the
 * listener's getChildItems runs on an io thread and the result goes into the nested list on the
 * main thread. All async work goes into the parent list's disposables, which the nested list
 * shares. In edit mode the collapsed state is kept in the "STATE_COLLAPSE" attribute and toggled
 * by tapping the header.
 */
package com.solnetix.builder.item.page.section;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PageList.Callback of its own nested sectionList, so child views and the extra JSON
 * for children are supplied through this item.
 */
public class SectionItem extends PageItemController implements PageList.Callback {

    /**
     * Created once in the constructor and reused on every bind.
     */
    private final ViewHolder holder;

    /**
     * Memoized result of getExtraJson; onBind and reload set it to null so a style change is
     * merged again on the next read.
     */
    private JSONObject cachedJson;

    /**
     * Looks up each child view once; the edit and options buttons start hidden and only
     * bindEditActions shows them.
     */
    private class ViewHolder extends PageItemController.ItemViewHolder {

        final LinearLayout container;
        final FrameLayout pai;
        final LinearLayout divButton;
        final ImageView imgBack;
        final ImageView imgBackDark;
        final ImageView btnItemEdit;
        final ImageView btnOptions;
        final ImageView imgIcon;
        final TextView txtTitle;
        final TextView txtSubtitle;
        final ImageView imgPrivate;
        final ImageView imgColumn;
        final ImageView imgExpand;
        final PageList sectionList;

        ViewHolder(View v) {
            super(v);

            btnItemEdit = v.findViewById(R.id.btnItemEdit);
            btnItemEdit.setVisibility(View.GONE);
            btnOptions = v.findViewById(R.id.btnOptions);
            btnOptions.setVisibility(View.GONE);
            imgPrivate = v.findViewById(R.id.imgPrivate);
            imgColumn = v.findViewById(R.id.imgColumn);

            pai = v.findViewById(R.id.pai);
            container = v.findViewById(R.id.container);
            RelativeLayout content = v.findViewById(R.id.content);
            txtTitle = v.findViewById(R.id.txtTitle);
            txtSubtitle = v.findViewById(R.id.txtSubtitle);
            divButton = v.findViewById(R.id.divButton);
            imgBack = v.findViewById(R.id.imgBack);
            imgBackDark = v.findViewById(R.id.imgBackDark);
            imgIcon = v.findViewById(R.id.imgIcon);
            imgExpand = v.findViewById(R.id.imgExpand);
            sectionList = v.findViewById(R.id.sectionList);
        }
    }

    /**
     * Inflates with the parent for layout params but without attaching, so holder.itemView is the
     * unattached layout root.
     */
    public SectionItem(Context context, PageList parent, SectionListener listener) {
        super(parent, listener);
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_section, parent, false);
        holder = new ViewHolder(view);
    }

    /**
     * In view mode it clears every listener it sets so old closures can't fire after a rebind. In
     * edit mode with no listener it returns early, leaving the buttons' visibility and listeners
     * as they were.
     */
    private void bindEditActions(boolean editMode, final int color) {
        if (!editMode) {
            holder.btnItemEdit.setVisibility(View.GONE);
            holder.btnItemEdit.setOnClickListener(null);
            holder.btnOptions.setVisibility(View.GONE);
            holder.btnOptions.setOnClickListener(null);
            holder.divButton.setOnLongClickListener(null);
        } else {
            if (getListener() == null) {
                return;
            }

            holder.btnItemEdit.setVisibility(View.VISIBLE);
            holder.btnItemEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the listener about the "SECTION_MAIN" action for this item in this
                    // list.
                    getListener().isItemAllowed(pageList, item, "SECTION_MAIN");
                }
            });

            holder.btnOptions.setVisibility(View.VISIBLE);
            holder.btnOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final JSONObject styleJson = item.getDataJson();
                    // An empty backImg means no background image, which decides which background
                    // menu entry is offered.
                    String backImg = styleJson.optString("backImg", "");

                    final Context context = v.getContext();

                    PopupMenu popup = new PopupMenu(context, v);
                    popup.inflate(R.menu.menu_section_options);

                    Menu menu = popup.getMenu();

                    final MenuItem addBackground = menu.findItem(R.id.action_add_background);
                    final MenuItem editBackground = menu.findItem(R.id.action_edit_background);

                    // Exactly one of the two background entries is visible, depending on whether
                    // backImg is set.
                    addBackground.setVisible(backImg.isEmpty());
                    editBackground.setVisible(!backImg.isEmpty());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();

                            // Adding a background and replacing the image both go through the same
                            // onItemInserted call with this item.
                            if (id == R.id.action_add_background ||
                                id == R.id.action_replace_image) {
                                com.solnetix.builder.page.PageItemController.PageItemListener listener = getListener();
                                listener.onItemInserted(pageList, SectionItem.this.item, 11);

                            } else if (id == R.id.action_options_background) {
                                // Background options go through isItemAllowed with the
                                // "SECTION_BACKGROUND" key instead of a direct edit.
                                getListener().isItemAllowed(pageList, item, "SECTION_BACKGROUND");

                            } else if (id == R.id.action_delete_image) {
                                ((SectionListener) getListener()).deleteImage(pageList, item);

                            } else if (id == R.id.action_duplicate) {
                                // The target list is taken from the view's real parent; if that is
                                // not a PageList or the item is not found, duplicating does
                                // nothing.
                                final ViewParent parent = holder.itemView.getParent();
                                if (parent instanceof PageList) {
                                    final PageList pageList = (PageList) parent;
                                    int index = pageList.indexOfItem(item.pageId);
                                    if (index != -1) {
                                        // The copy gets an order between this item and the next
                                        // one and is inserted at index + 1, so it lands right
                                        // after the original.
                                        float order = computeOrderBetween(pageList, index);
                                        ((SectionListener) getListener()).duplicateItem(pageList, item, order, index + 1);
                                    }
                                }

                            } else if (id == R.id.action_delete) {
                                // Deleting asks for confirmation first; only the positive button
                                // removes the item, and the negative one just dismisses the
                                // dialog.
                                final AlertDialog dialog = new AlertDialog.Builder(context).create();
                                dialog.setTitle(R.string.delete_section);

                                Resources resources = context.getResources();
                                dialog.setMessage(resources.getString(R.string.delete_caution));
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getListener().onItemRemoved(pageList, item);
                                        }
                                    });

                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                dialog.show();

                            } else {
                                // Unknown ids return false so the popup's default menu handling
                                // can act on them.
                                return false;
                            }

                            return true;
                        }
                    });

                    popup.show();
                }
            });

            holder.divButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The drag shadow uses the section's background color, or white when that
                    // color is 0.
                    PageDragListener.startItemDragWithColor(view, item.type, (color != 0 ? color : Color.WHITE));
                    return true;
                }
            });
        }
    }

    // Order value halfway to the next item, or 100 past the last one.
    private float computeOrderBetween(PageList pageList, int index) {
        // Reads the order of the item being duplicated; index must be a valid position in items.
        float order1 = pageList.items.get(index).order;

        int nextIndex = index + 1;
        // Past the last item, e.g. order 30 gives 130.
        if (nextIndex >= pageList.items.size()) {
            return order1 + 100f;
        }
        float order2 = pageList.items.get(nextIndex).order;

        // The midpoint keeps the copy before the next item, e.g. orders 10 and 20 give 15.
        return (order1 + order2) / 2f;
    }

    /**
     * Hides the children but shows a non-empty title, so a collapsed section can still be told
     * apart from others.
     */
    private void collapse(boolean putState) {
        holder.sectionList.setVisibility(View.GONE);

        String title = holder.txtTitle.getText().toString();
        if (!StringUtils.isEmpty(title)) {
            holder.txtTitle.setVisibility(View.VISIBLE);
        }

        holder.imgExpand.setImageResource(R.drawable.ic_expand_less_black_18dp);

        // Only callers that pass true store the collapsed state; onBind passes isEdit, so view
        // mode never writes it.
        if (putState) {
            putAttribute("STATE_COLLAPSE", "1");
        }
    }

    /**
     * Clears the cached extra JSON before loading so child binds see the current merged style.
     */
    private void reload(final Context context, boolean isEdit) {
        cachedJson = null;
        loadChildren(context, item, isEdit);
    }

    /**
     * Shows the nested list and swaps the arrow icon. In view mode a non-empty title is hidden
     * while expanded; in edit mode it stays visible.
     */
    private void expand(final Context context, boolean isEdit) {
        holder.sectionList.setVisibility(View.VISIBLE);
        holder.imgExpand.setImageResource(R.drawable.ic_expand_more_black_18dp);

        String title = holder.txtTitle.getText().toString();
        if (!StringUtils.isEmpty(title)) {
            if (!isEdit) {
                holder.txtTitle.setVisibility(View.GONE);
            } else {
                holder.txtTitle.setVisibility(View.VISIBLE);
            }
        }

        // Only edit mode clears the stored collapsed state, matching collapse's putState.
        if (isEdit) {
            putAttribute("STATE_COLLAPSE", null);
        }

        // Every expand reloads the children, including the one done by each onBind.
        reload(context, isEdit);
    }

    /**
     * Fetches the child entries of entry and hands them to the nested list. The subscription is
     * added to pageList's disposables so it ends with the parent list.
     */
    private void loadChildren(final Context context, final PageEntry entry, final boolean isEdit) {
        // The application context is passed to the background work instead of the view's context.
        final Context appContext = context.getApplicationContext();

        // Child items are read off the main thread and shown on it.
        pageList.addDisposable(Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<PageEntry>> emitter) {
                // With no listener it emits an empty list instead of failing the Single.
                if (getListener() != null) {
                    ArrayList<PageEntry> items = getListener().getChildItems(appContext, entry, isEdit);
                    emitter.onSuccess(items);
                } else {
                    emitter.onSuccess(new ArrayList<PageEntry>());
                }
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<ArrayList<PageEntry>>() {
                @Override
                public void accept(ArrayList<PageEntry> items) {
                    // Null items are ignored; otherwise setItems is called with true and the list.
                    if (items != null && holder != null && holder.sectionList != null) {
                        holder.sectionList.setItems(items, true);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) {
                    // A failed load is only logged to Crashlytics, and the nested list keeps what
                    // it had.
                    Crashlytics.logException(error);
                }
            }));
    }

    /**
     * Visibility of the nested list is the expanded state. The header is clickable only in edit
     * mode, so both branches persist the change.
     */
    private void toggleExpanded(Context context) {
        if (holder.sectionList.getVisibility() == View.GONE) {
            expand(context, true);
        } else {
            collapse(true);
        }
    }

    /**
     * Rebinds every view from the item's JSON; each branch sets visibility explicitly on both
     * sides because the same views are bound again.
     */
    @Override
    protected void onBind(final Context context, final boolean isEdit) {
        // The background color comes from the merged style, while margin, padding, border, corner,
        // column, show and image type are read from the item's own style JSON.
        JSONObject styleJson = item.getStyleMergeJson();

        final int backColorValue = getInt(styleJson.optString("section-background-color"));
        boolean hasMargin = item.getStyleJson().optBoolean("has-margin", false);
        boolean hasPadding = item.getStyleJson().optBoolean("has-padding", false);
        String borderValue = item.getStyleJson().optString("border", "BORDER_NO");
        String cornerValue = item.getStyleJson().optString("corner", "CORNER_SQUARE");
        int columnSpan = item.getStyleJson().optInt("column");
        String showType = item.getStyleJson().optString("show", null);

        String backImgFolder = item.getDataJson().optString("backImgFolder", "");
        String backImg = item.getDataJson().optString("backImg", "");

        String backImgType = item.getStyleJson().optString("back-img-type");
        boolean isBackDark = item.getStyleJson().optBoolean("is-back-dark", false);

        // Cleared before PageFont.readFont, which reads getExtraJson, so the font reflects the
        // current merged style.
        cachedJson = null;
        final FontStyle pageFont = PageFont.readFont(item, getExtraJson());
        final int textColorValue = getInt(pageFont.color);

        float viewScale = context.getResources().getDisplayMetrics().density;
        // 8dp in pixels; at density 2 margin is 16, so hasMargin gives 32px left and right and
        // 16px top and bottom.
        int margin = (int) (8 * viewScale);

        boolean isExpanded = true;

        if (hasMargin) {
            holder.pai.setPadding(margin * 2, margin, margin * 2, margin);
        } else {
            // A section inside another list gets a 4dp side inset in edit mode, e.g. 8px at
            // density 2.
            if (isEdit && pageList.isNested()) {
                int inset = (int) (4 * viewScale);
                holder.pai.setPadding(inset, 0, inset, 0);
            } else {
                holder.pai.setPadding(0, 0, 0, 0);
            }
        }

        GradientDrawable background = null;

        // mutate() lets this drawable be changed without touching other drawables loaded from the
        // same resource.
        Drawable sectionBackground = ContextCompat.getDrawable(context, R.drawable.section);
        if (sectionBackground != null) {
            background = (GradientDrawable) sectionBackground.mutate();
        }

        if (background != null) {
            // When a background image is set, the fill color is not set here, so the image layers
            // supply the look.
            if (backImg.isEmpty()) {
                background.setColor(backColorValue);
            }

            int width = 0;
            float dashWidth = 0;
            float dashGap = 0;

            // Border widths at density 2: small 3px, medium 6px, large 10px.
            if (borderValue.equals("BORDER_SMALL")) {
                width = Math.round(1.5f * viewScale);

            } else if (borderValue.equals("BORDER_MEDIUM")) {
                width = Math.round(3f * viewScale);

            } else if (borderValue.equals("BORDER_LARGE")) {
                width = Math.round(5f * viewScale);

            } else if (isEdit) {
                // Dashed outline marks borderless sections while editing
                width = Math.round(0.6f * viewScale);
                dashWidth = 3f * viewScale;
                dashGap = 3f * viewScale;
            }

            // The stroke uses the text color; in view mode a borderless section gets width 0 and
            // no dash.
            background.setStroke(width, textColorValue, dashWidth, dashGap);

            // Unknown corner values fall back to square corners.
            if (cornerValue.equals("CORNER_ROUNDED_SMALL")) {
                background.setCornerRadius(Math.round(5f * viewScale));

            } else if (cornerValue.equals("CORNER_ROUNDED_MEDIUM")) {
                background.setCornerRadius(Math.round(10f * viewScale));

            } else if (cornerValue.equals("CORNER_ROUNDED_LARGE")) {
                background.setCornerRadius(Math.round(15f * viewScale));

            } else {
                background.setCornerRadius(0);
            }
        }

        holder.container.setBackground(background);

        // The nested list shares the parent's disposables, so its loads are cancelled together
        // with the parent's.
        holder.sectionList.setCallback(this);
        holder.sectionList.setDisposables(pageList.getDisposables());
        holder.sectionList.setPageItem(item);
        holder.sectionList.setEditMode(isEdit);
        // Marks the nested list as nested, so nested sections get the side inset chosen above.
        holder.sectionList.setNested(true);

        // With hasPadding the children get 16dp above and below; in edit mode without it an 8dp
        // bottom gap is kept.
        if (hasPadding) {
            holder.sectionList.setPadding(0, margin * 2, 0, margin * 2);
        } else {
            if (isEdit) {
                holder.sectionList.setPadding(0, 0, 0, margin);
            } else {
                holder.sectionList.setPadding(0, 0, 0, 0);
            }
        }

        if (!backImg.isEmpty()) {
            // The old image is cleared before the async load so a rebind does not briefly show the
            // previous picture.
            holder.imgBack.setImageDrawable(null);
            holder.imgBack.setVisibility(View.VISIBLE);

            pageList.addDisposable(ImageLoader.loadFileImage(context, backImgFolder, backImg, holder.imgBack, backImgType));
        } else {
            holder.imgBack.setVisibility(View.GONE);
        }

        // The dark layer shows only over a background image, using the background color or black
        // when that color is 0.
        if (!backImg.isEmpty() && isBackDark) {
            int color = backColorValue;
            if (color == 0) {
                color = Color.BLACK;
            }
            holder.imgBackDark.setBackgroundColor(color);
            holder.imgBackDark.setVisibility(View.VISIBLE);
        } else {
            holder.imgBackDark.setVisibility(View.GONE);
        }

        if (isEdit) {
            holder.divButton.setVisibility(View.VISIBLE);
            holder.divButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpanded(v.getContext());
                }
            });

            // The title comes from the data JSON; when set, it is also stored as the nested list's
            // tag.
            String title = item.getDataJson().optString("title", "");
            if (!StringUtils.isEmpty(title)) {
                holder.txtTitle.setVisibility(View.VISIBLE);
                holder.txtTitle.setText(title);
                holder.txtTitle.setTextColor(textColorValue);
                holder.sectionList.setTag(title);
            } else {
                holder.txtTitle.setVisibility(View.GONE);
                holder.txtTitle.setText(null);
            }

            holder.txtSubtitle.setTextColor(textColorValue);
            holder.imgExpand.setColorFilter(textColorValue);

            // The icon is bound asynchronously, tinted with the text color, and its work is
            // tracked with the list's disposables.
            pageList.addDisposable(com.solnetix.builder.page.image.ImageLoader.bindIconObject(context, item.getDataJson(), holder.imgIcon, textColorValue));

            // In edit mode the section stays expanded unless STATE_COLLAPSE has been stored.
            isExpanded = getAttribute("STATE_COLLAPSE") == null;

            // The column icon appears only for a positive column value; a missing value reads as 0
            // and hides it.
            if (columnSpan > 0) {
                holder.imgColumn.setVisibility(View.VISIBLE);
                holder.imgColumn.setColorFilter(textColorValue);
            } else {
                holder.imgColumn.setVisibility(View.GONE);
            }

            holder.txtSubtitle.setVisibility(View.VISIBLE);

            // The private marker appears when the item's page flags report isDefault().
            if (item.getPageFlags().isDefault()) {
                holder.imgPrivate.setVisibility(View.VISIBLE);
                holder.imgPrivate.setColorFilter(textColorValue);
            } else {
                holder.imgPrivate.setVisibility(View.GONE);
            }

        } else {
            holder.divButton.setVisibility(View.GONE);
            holder.divButton.setOnClickListener(null);

            // In view mode the section is collapsed only when show is "DESKTOP"; a missing show
            // value leaves it expanded.
            isExpanded = !"DESKTOP".equals(showType);

            holder.imgColumn.setVisibility(View.GONE);
            holder.txtSubtitle.setVisibility(View.GONE);
            holder.imgPrivate.setVisibility(View.GONE);
        }

        if (isExpanded) {
            expand(context, isEdit);
        } else {
            collapse(isEdit);
        }

        // When the listener's pending key equals this item's ref, that state is restored once the
        // section has been rebound.
        if (getListener() != null) {
            String pendingRef = ((SectionListener) getListener()).getPendingKey();
            if (pendingRef != null && pendingRef.equals(item.ref)) {
                ((SectionListener) getListener()).restoreState(pendingRef);
            }
        }

        // Runs last, with the raw background color, which also sets the drag shadow color.
        bindEditActions(isEdit, backColorValue);
    }

    @Override
    public PageItemController createItemView(PageList pageList, String itemType) {
        // Child items of the nested list are created by the parent list's callback, so they are
        // built the same way as top-level items.
        return this.pageList.getCallback().createItemView(pageList, itemType);
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    @Override
    public PageList getPageList() {
        // Returns the nested list only while it is visible; a collapsed section returns null.
        if (holder.sectionList.getVisibility() == View.VISIBLE) {
            return holder.sectionList;
        }
        return null;
    }

    @Override
    public int getExtraHeight() {
        // Adds the nested list's top to computeOffsetTop from itemView to sectionList.
        return computeOffsetTop(holder.itemView, holder.sectionList) + holder.sectionList.getTop();
    }

    @Override
    public JSONObject getExtraJson() {
        // Built once per cache clear from the parent callback's extra JSON. It is copied through a
        // toString round trip before merging, so the merge does not change the parent's object.
        if (cachedJson == null) {
            cachedJson = pageList.getCallback().getExtraJson();

            JSONObject styleMergeJson = item.getStyleMergeJson();

            if (styleMergeJson != null && styleMergeJson.length() > 0) {
                try {
                    cachedJson = new JSONObject(cachedJson.toString());
                    StringUtils.mergeJson(cachedJson, styleMergeJson);

                } catch (JSONException e){
                    // On a JSONException the error is printed and the value held in cachedJson at
                    // that point is returned.
                    e.printStackTrace();
                }
            }
        }
        return cachedJson;
    }

    /**
     * Calls made through this interface cast getListener(), so the listener given to the
     * constructor must implement it.
     */
    public interface SectionListener extends PageItemController.PageItemListener {

        /**
         * order is the sort value for the copy, and offset is the list position to insert it at.
         */
        void duplicateItem(PageList parent, PageEntry item, float order, int offset);

        String getPendingKey();

        void deleteImage(PageList pageList, PageEntry item);

        void restoreState(String ref);
    }
}
