/*
 * Lets the user enter a title and a video for one page item, then saves it. When editing,
 * onCreateView fills both fields from the item's JSON data. saveItem turns the video field into a
 * bare id with parseVideoId and builds fresh JSON data. It then rewrites the existing entry or
 * makes a new one, starts the matching database task, and hands the entry back to the host in the
 * result Intent. isEdit and pageItem come from the base fragment and are read in onCreateView, so
 * they must be set before the view is created.
 */
package com.solnetix.builder.item.page.widget.youtube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add/edit a YouTube video item: an optional title and the video, given as its address or id.
 * The item's data keeps "title" and "videoId".
 */
public class PageItemWidgetYoutubeFragment extends BaseItemFragment {

    /**
     * Both fields are found in onCreateView, so saveItem must only run after the view exists.
     */
    private TextInputLayout titleLayout;
    private TextInputLayout videoLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_page_item_youtube, container, false);

        setupToolbar(root, R.string.youtube_video);
        titleLayout = root.findViewById(R.id.edtTitle);
        videoLayout = root.findViewById(R.id.edtVideo);

        // For a new item the fields start empty; optString with a default keeps a missing key from
        // throwing.
        if (isEdit) {
            StringUtils.setText(titleLayout, pageItem.getDataJson().optString("title", ""));
            StringUtils.setText(videoLayout, pageItem.getDataJson().optString("videoId", ""));
        }

        return root;
    }

    /**
     * Takes the video id out of a YouTube address (watch?v=id, youtu.be/id, /embed/id,
     * /shorts/id) or takes a bare id as it is. Null when no id is found, for an address on
     * another host, or for text that can't be an id.
     */
    static String parseVideoId(String text) {
        // Blank input never reaches Uri.parse, so the caller gets null and shows the required
        // error.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        // Text such as "youtu.be/abc" has no scheme, so Uri.parse would give it no host; prefixing
        // https turns it into an address whose host and path can be read.
        if (!value.contains("://") && value.contains("/")) {
            value = "https://" + value;
        }
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        String id = null;
        // No host means the input had neither a scheme nor a slash, for example "abc_123", and the
        // whole text is taken as the id. "youtube.com" alone also lands here, then fails the
        // pattern below because of its dot.
        if (host == null) {
            id = value;
        } else if (host.equals("youtu.be")) {
            id = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            List<String> segments = uri.getPathSegments();
            // Only exact shapes count: /watch with a v parameter, or /embed/id and /shorts/id with
            // nothing after. A longer path such as /shorts/id/x gives null.
            if (segments.size() == 1 && segments.get(0).equals("watch")) {
                id = uri.getQueryParameter("v");
            } else if (segments.size() == 2 && (segments.get(0).equals("embed") || segments.get(0).equals("shorts"))) {
                id = segments.get(1);
            }
        }
        // The id may only hold letters, digits, underscore and hyphen, so "abc def" or "a.b" gives
        // null. The id can then be appended to a watch address as is.
        return id != null && id.matches("[A-Za-z0-9_-]+") ? id : null;
    }

    @Override
    public void saveItem(Context context) {
        String videoId = parseVideoId(StringUtils.getText(videoLayout));
        // The error stays on the field and nothing is saved while the id can't be read.
        if (videoId == null) {
            videoLayout.setError(getString(R.string.required));
            return;
        }
        // Clears an error left from an earlier failed attempt.
        videoLayout.setError(null);

        setSaving(true);

        JSONObject data = new JSONObject();
        try {
            // putOpt leaves the title key out when the value is null instead of storing it.
            data.putOpt("title", StringUtils.getText(titleLayout));
            data.put("videoId", videoId);
        } catch (JSONException e) {
            e.printStackTrace();
            // Saving is switched back off because no task was started.
            setSaving(false);
            return;
        }

        // An edit keeps id, dates, type, parent, order, visibility, ref and state and replaces
        // only the data; a new item gets the "ITEM_WIDGET_YOUTUBE" type.
        final PageEntry entry = isEdit
                ? new PageEntry(pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type,
                        pageItem.parent, pageItem.order, pageItem.visibility, data.toString(), pageItem.ref, pageItem.state)
                : PageHelper.newPage("ITEM_WIDGET_YOUTUBE", pageItem.parent, pageItem.order, pageItem.visibility,
                        data.toString(), pageItem.ref, pageItem.state);

        // An edit overwrites the existing row, while a new item is inserted. The task is handed to
        // addDisposable rather than kept here.
        if (isEdit) {
            addDisposable(FontTaskFactory.savePageAsync(context, entry));
        } else {
            addDisposable(FontTaskFactory.insertItemAsync(context, entry));
        }

        // The caller gets the entry at once, while the database write runs on in the task started
        // above. putExtra needs PageEntry to be Parcelable or Serializable.
        Intent result = new Intent();
        result.putExtra("EXTRA_PAGE_ITEM", entry);
        finishWithResult(result);
    }
}
