/*
 * Builds one row view at construction and fills it on every bind, from the current item's JSON
 * data and the font style read from the list's extra JSON. The video id is turned into a watch
 * address that is shown and, outside edit mode, opened on tap. In edit mode the container gets the
 * actions set by setEditActions instead. The same holder and views are reused for every bind, so
 * each bind sets the text, colours and listeners again.
 */
package com.solnetix.builder.item.page.widget.youtube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Page-list row for a YouTube video item (ITEM_WIDGET_YOUTUBE): a play mark, the title and the
 * video address. In edit mode a tap opens the editor and a long press starts moving the item;
 * otherwise a tap opens the video.
 */
public class YoutubePageItem extends PageItemController {

    private final YoutubeItemHolder holder;

    public YoutubePageItem(Context context, PageList pageList, PageItemListener listener) {
        super(pageList, listener);
        // Inflating against pageList without attaching gives the row the list's layout parameters;
        // the row is added elsewhere through getItemView.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_item_youtube, pageList, false);
        holder = new YoutubeItemHolder(view);
    }

    @Override
    protected void onBind(Context context, boolean editMode) {
        JSONObject style = pageList.getCallback().getExtraJson();
        JSONObject data = item.getDataJson();

        FontStyle font = PageFont.readFont(item, style);
        // The font colour tints the address text and the play icon; the title is styled through
        // notifyTextBound instead.
        int color = getInt(font.color);

        String title = data.optString("title", "");
        // An empty or missing title shows the generic YouTube video label, so the row never has a
        // blank title.
        holder.txtTitle.setText(StringUtils.isEmpty(title) ? context.getString(R.string.youtube_video) : title);
        notifyTextBound(context, font, holder.txtTitle);

        final String videoId = data.optString("videoId", "");
        final String url = "https://www.youtube.com/watch?v=" + videoId;
        holder.txtUrl.setText(url);
        holder.txtUrl.setTextColor(color);
        holder.imgPlay.setColorFilter(color);

        // Edit actions need a listener; with editMode on but no listener the row behaves as in
        // read mode.
        if (editMode && getListener() != null) {
            setEditActions(holder.container);
        } else {
            // Clears a long press that an earlier edit-mode bind of this same row may have set.
            holder.container.setOnLongClickListener(null);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!StringUtils.isEmpty(videoId)) {
                        StringUtils.openUrl(v.getContext(), url);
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
     * Holds the views of fragment_page_list_item_youtube.
     */
    private class YoutubeItemHolder extends ItemViewHolder {
        final LinearLayout container;
        final ImageView imgPlay;
        final TextView txtTitle;
        final TextView txtUrl;

        YoutubeItemHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            imgPlay = view.findViewById(R.id.imgPlay);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtUrl = view.findViewById(R.id.txtUrl);
        }
    }
}
