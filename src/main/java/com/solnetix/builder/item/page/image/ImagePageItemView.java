/*
 * Renders an image page item in a page list and wires its editing actions. The constructor
 * inflates the layout once into a holder. Each onBind resets visibility, lays out the images (or
 * shows a placeholder when empty and editable), shows the column icon, and then calls bindActions.
 * populateImages places images in horizontal rows of up to three and sizes them from the screen
 * width. Its click handlers either follow the stored link for a single image or report the tapped
 * index to an ImageClickListener. bindActions must run after populateImages, because it attaches
 * long-click handlers to the image views that populateImages creates.
 */
package com.solnetix.builder.item.page.image;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.lib.ImageResizer;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePageItemView extends PageItemController {

    /**
     * Created once in the constructor and reused by every bind.
     */
    private final ImageItemViewHolder holder;

    /**
     * The listener given to the constructor is expected to be this type, because image taps cast
     * getListener() to it.
     */
    public interface ImageClickListener extends PageItemController.PageItemListener {
        void onImageClick(PageList pageList, PageEntry item, int index);
    }

    public ImagePageItemView(Context context, PageList pageList, ImageClickListener listener) {
        super(pageList, listener);

        View view = LayoutInflater.from(context)
                .inflate(R.layout.fragment_page_list_item_image, pageList, false);

        holder = new ImageItemViewHolder(view);
    }

    private class ImageItemViewHolder extends ItemViewHolder {

        final ImageView editButton;
        final ImageView newPhotoButton;
        final ImageView columnIcon;
        final LinearLayout container;
        final LinearLayout imageContainer;
        final TextView placeholderText;

        ImageItemViewHolder(View itemView) {
            super(itemView);
            editButton = itemView.findViewById(R.id.btnItemEdit);
            editButton.setVisibility(View.GONE);

            newPhotoButton = itemView.findViewById(R.id.btnNewPhoto);
            newPhotoButton.setVisibility(View.GONE);

            columnIcon = itemView.findViewById(R.id.imgColumn);
            container = itemView.findViewById(R.id.container);
            imageContainer = itemView.findViewById(R.id.container_image);
            placeholderText = itemView.findViewById(R.id.txtPlaceholder);
        }
    }

    /**
     * Clears the previous image views, then rebuilds every row from the array on each bind.
     */
    private void populateImages(Context context, JSONArray images) {
        holder.imageContainer.removeAllViews();
        LinearLayout containerLine = null;
        ViewGroup.LayoutParams params;
        String type, value, clickData;
        int count, margin, spacing, cellWidth, cellHeight,
                width = 0, height = 0;
        float density;
        DisplayMetrics displayMetrics;

        // Despite its name, this holds the click type. When the key is missing, optString returns
        // an empty string, so a lone image without a click type gets a handler that does nothing.
        clickData = item.getDataJson().optString("clickType");
        JSONObject data = item.getDataJson().optJSONObject("clickData");

        boolean hasMargin = item.getStyleJson().optBoolean("has-margin", false);
        // -1 means "no limit"; only a stored value can shrink the cell below the screen-based
        // size.
        int maxWidth = item.getStyleJson().optInt("max-width", -1);
        int maxHeight = item.getStyleJson().optInt("max-height", -1);

        int color = Color.parseColor("#08000000");

        displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        // Cells start at the full screen size in pixels. With margin, e.g. density 2 gives a 32 px
        // margin, and the width shrinks by 64 px.
        cellWidth = displayMetrics.widthPixels;
        cellHeight = displayMetrics.heightPixels;
        count = images.length();
        margin = (int) (16 * density);

        if (hasMargin) {
            cellWidth -= (margin * 2);
            cellHeight += 0;
        }

        for (int i = 0; i < count; i++) {
            try {
                JSONObject jsonObject = images.getJSONObject(i);
                type = jsonObject.optString("folder");
                value = jsonObject.optString("value");

                // An image with no value is skipped; its index still counts as the click index.
                if (value == null || value.isEmpty())
                    continue;

                // images are laid out in rows of up to three
                if (containerLine == null || containerLine.getChildCount() == 3) {
                    containerLine = new LinearLayout(context);
                    containerLine.setGravity(Gravity.CENTER);
                    containerLine.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    containerLine.setOrientation(LinearLayout.HORIZONTAL);
                    holder.imageContainer.addView(containerLine);
                    if (hasMargin) {
                        holder.imageContainer.setPadding(margin, 0, margin, 0);
                    } else {
                        holder.imageContainer.setPadding(0, 0, 0, 0);
                    }

                    // Size is chosen only when a row starts, from how many entries remain at index
                    // i, and every image in that row shares it. For example, with 5 images: i=0
                    // leaves 5, so a third of the width each for indexes 0–2; i=3 leaves 2, so
                    // half width for 3–4.
                    if (count - i == 1) {
                        // Natural size is used only when the item holds exactly one image with
                        // stored width and height; otherwise a lone last image fills a square of
                        // the full width.
                        if (jsonObject.has("width") && jsonObject.has("height") && count == 1) {
                            int imageWidth = (int) (jsonObject.getInt("width") * density);
                            int imageHeight = (int) (jsonObject.getInt("height") * density);

                            // Stored limits are in dp, so they are scaled by density and can only
                            // lower the cell size.
                            if (maxWidth != -1) {
                                maxWidth = (int) (maxWidth * density);
                                if (maxWidth < cellWidth)
                                    cellWidth = maxWidth;
                            }
                            if (maxHeight != -1) {
                                maxHeight = (int) (maxHeight * density);
                                if (maxHeight < cellHeight)
                                    cellHeight = maxHeight;
                            }

                            // clamp the original size to the available area
                            int boxWidth = (imageWidth > cellWidth ? cellWidth : imageWidth);
                            int boxHeight = (imageHeight > cellHeight ? cellHeight : imageHeight);

                            // The original size and its clamped box go to ImageResizer to get the
                            // drawn width and height.
                            width = ImageResizer.proportionalWidth(imageWidth, imageHeight, boxWidth, boxHeight);
                            height = ImageResizer.proportionalHeight(imageWidth, imageHeight, boxWidth, boxHeight);
                        } else {
                            width = cellWidth;
                            height = cellWidth;
                        }
                    } else if (count - i == 2) {
                        width = cellWidth / 2;
                        height = width;
                    } else {
                        width = cellWidth / 3;
                        height = width;
                    }
                }

                ImageView imageView = new ImageView(context);
                params = new ViewGroup.LayoutParams(width, height);
                imageView.setLayoutParams(params);
                // The index is stored on the view so the gallery click handler can report which
                // image was tapped.
                imageView.setTag(R.id.idxImg, i);
                imageView.setBackgroundColor(color);

                // With several images, a 1 dp gap on the right and bottom separates the cells.
                if (count > 1) {
                    spacing = (int) (density * 1);
                    imageView.setPadding(0, 0, spacing, spacing);
                }

                // A lone image whose click type is not "ZOOM" follows its stored link; galleries
                // and "ZOOM" report the tapped index to the ImageClickListener instead.
                if (count <= 1 && !(clickData != null && clickData.equals("ZOOM"))) {
                    if (clickData != null) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without stored click data, the tap is ignored.
                                if (data == null)
                                    return;

                                if (clickData.equals("LINK")) {
                                    StringUtils.openUrl(v.getContext(),
                                            data.optString("value"));
                                } else if (clickData.equals("LINKPAGE")) {
                                    // A page link is handed to the listener as page alias and
                                    // section alias, each null when missing.
                                    if (getListener() == null)
                                        return;

                                    getListener().onAttributeChanged(
                                            data.optString("pageAlias", null),
                                            data.optString("sectionAlias", null)
                                    );
                                }
                            }
                        });
                    } else {
                        imageView.setOnClickListener(null);
                    }
                } else {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getListener() != null)
                                ((ImageClickListener) getListener()).onImageClick(pageList, item, (Integer) view.getTag(R.id.idxImg));
                        }
                    });
                }

                if (containerLine != null)
                    containerLine.addView(imageView);

                imageView.setBackgroundColor(Color.TRANSPARENT);
                // The load's disposable is registered with the page list, and the image is fetched
                // at the computed cell size with center crop.
                pageList.addDisposable(ImageLoader.loadImageSized(context, type, value, null, imageView,
                        width, height, ImageView.ScaleType.CENTER_CROP));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        holder.imageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Walks two levels, rows and then the images in each row; this relies on populateImages adding
     * only row layouts to imageContainer. Passing null clears every handler.
     */
    private void setImageLongClickListener(View.OnLongClickListener longClickListener) {
        ViewGroup viewGroup;
        View view;

        for (int container = 0; container < holder.imageContainer.getChildCount(); container++) {
            viewGroup = (ViewGroup) holder.imageContainer.getChildAt(container);
            for (int child = 0; child < viewGroup.getChildCount(); child++) {
                view = viewGroup.getChildAt(child);
                view.setOnLongClickListener(longClickListener);
            }
        }
    }

    /**
     * When not editable, it hides both buttons and clears every click and long-click handler. When
     * editable but without a listener, it returns without wiring anything.
     */
    private void bindActions(boolean editable) {
        if (!editable) {
            holder.editButton.setVisibility(View.GONE);
            holder.editButton.setOnClickListener(null);

            holder.newPhotoButton.setVisibility(View.GONE);
            holder.newPhotoButton.setOnClickListener(null);
            setImageLongClickListener(null);

            holder.placeholderText.setOnClickListener(null);
            holder.placeholderText.setOnLongClickListener(null);

            holder.container.setOnLongClickListener(null);
            return;
        }

        if (getListener() == null)
            return;

        View.OnLongClickListener longClickListener;
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press anywhere starts a drag of the whole item container, tagged with the
                // item type.
                PageDragListener.startItemDragDefaultColor(holder.container, item.type);
                return true;
            }
        };

        setImageLongClickListener(longClickListener);

        // The image count is captured at bind time, so the new-photo button reflects the data as
        // it was bound.
        final int imageCount = item.getDataJson().optJSONArray("images").length();

        holder.editButton.setVisibility(View.VISIBLE);
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().isItemAllowed(pageList, item, null);
            }
        });

        holder.newPhotoButton.setVisibility(View.VISIBLE);
        holder.newPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single image offers a menu to add (code 18) or replace (code 19); with any
                // other count the button goes straight to add.
                if (imageCount == 1) {
                    PopupMenu popup = new PopupMenu(view.getContext(), view);
                    popup.inflate(R.menu.menu_image);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();

                            if (id == R.id.action_add_image) {
                                // The menu callback's parameter is also named item, so the page
                                // item has to be reached through ImagePageItemView.this.
                                getListener().onItemInserted(pageList, ImagePageItemView.this.item, 18);
                                return true;
                            } else if (id == R.id.action_replace_image) {
                                getListener().onItemInserted(pageList, ImagePageItemView.this.item, 19);
                                return true;
                            }

                            return false;
                        }
                    });
                    popup.show();
                } else {
                    getListener().onItemInserted(pageList, ImagePageItemView.this.item, 18);
                }
            }
        });

        // With no images, tapping the placeholder acts like the new-photo button, and
        // long-pressing it starts the drag.
        if (imageCount > 0) {
            holder.placeholderText.setOnClickListener(null);
            holder.placeholderText.setOnLongClickListener(null);
        } else {
            holder.placeholderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.newPhotoButton.performClick();
                }
            });
            holder.placeholderText.setOnLongClickListener(longClickListener);
        }

        holder.container.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onBind(Context context, boolean isEditable) {
        // The page list's extra style JSON supplies the color used to tint the column icon.
        JSONObject styles = pageList.getCallback().getExtraJson();
        int iconColor = getInt(PageFont.readColor(item, styles));

        // Both views are hidden first so a rebind starts clean, and only the one that applies is
        // shown again.
        holder.imageContainer.setVisibility(View.GONE);
        holder.placeholderText.setVisibility(View.GONE);

        JSONArray images = item.getDataJson().optJSONArray("images");
        if (images.length() > 0) {
            populateImages(context, images);
        } else {
            if (isEditable)
                holder.placeholderText.setVisibility(View.VISIBLE);
        }

        // The column icon appears only in edit mode and only for a positive stored column.
        if (item.getStyleJson().optInt("column") > 0 && isEditable) {
            holder.columnIcon.setVisibility(View.VISIBLE);
            holder.columnIcon.setColorFilter(iconColor);
        } else {
            holder.columnIcon.setVisibility(View.GONE);
        }

        bindActions(isEditable);
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }
}
