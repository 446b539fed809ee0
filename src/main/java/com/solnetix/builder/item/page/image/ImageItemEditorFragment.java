/*
 * Edits an image page item: onCreateView copies the item's "images" array and style JSON into form
 * controls, and saveItem reads them back, checks them, and saves a new or updated PageEntry. How
 * many images there are decides the form: one image adds size limits, alignment, alt text, share
 * and a click action, while several images add only the thumbnail toggle. The click checkbox and
 * type spinner both call updateLinkVisibility, which switches between the URL block and the
 * page-picker block. FormViews holds every control and is built in onCreateView, so saveItem,
 * updateLinkVisibility and onActivityResult all depend on onCreateView having run first.
 */
package com.solnetix.builder.item.page.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.CustomColumnControl;
import com.solnetix.builder.com.CustomDimControl;
import com.solnetix.builder.com.LinkPageControl;
import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.com.SpinnerControl;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.item.page.linker.PageRefJsonWriter;
import com.solnetix.builder.item.page.linker.LinkJsonWriter;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageItemEditorFragment
        extends BaseItemFragment
        implements WidgetBase.WidgetHost {

    /**
     * Replaced in onCreateView by the item's own "images" array; for a single image, saveItem
     * writes alt text and the share flag straight into its first object, so the built JSON carries
     * them.
     */
    private JSONArray images = new JSONArray();
    private FormViews views;
    /**
     * Fixed at view creation: 1 enables the single-image controls and the click settings in
     * saveItem, more than 1 shows only the thumbnail toggle, and 0 shows neither.
     */
    private int imageCount;

    private void updateLinkVisibility() {
        String type = views.clickTypeSpinner.getValue();
        // A null type makes visible false, so the equals calls below are short-circuited and never
        // run on null.
        boolean visible = views.clickCheck.isChecked() && type != null;

        views.clickLinkLayout.setVisibility(visible && type.equals("LINK") ? View.VISIBLE : View.GONE);
        views.clickLinkPageLayout.setVisibility(visible && type.equals("LINKPAGE") ? View.VISIBLE : View.GONE);

        // Returning here keeps a hidden block from opening the picker or pre-filling the URL.
        if (!visible) return;

        if (type.equals("LINKPAGE")) {
            if (StringUtils.isEmpty(views.linkPageSelector.getPageAlias()))
                views.linkPageSelector.openPagePicker();
        } else if (type.equals("LINK")) {
            // Pre-fills only when the field yields null, so a URL already typed or restored is
            // kept.
            if (StringUtils.getText(views.linkValueLayout) == null)
                StringUtils.setText(views.linkValueLayout, "https://");
        }
    }

    @Override
    public AppCompatActivity getHostActivity() {
        return (AppCompatActivity) getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_page_item_list_image, container, false);

        images = pageItem.getDataJson().optJSONArray("images");
        imageCount = images.length();
        // The title is "image" only for exactly one image; zero or several images both get the
        // gallery title.
        setupToolbar(view, imageCount == 1 ? R.string.image : R.string.gallery);

        views = new FormViews(view);
        views.columnPicker.setValue(pageItem.getStyleJson().optInt("column"));
        // The style stores "has-margin" as a positive flag, but the checkbox means "no margin", so
        // the value is inverted; a missing key reads false, which leaves the box checked.
        views.noMarginCheck.setChecked(!pageItem.getStyleJson().optBoolean("has-margin", false));
        views.showThumbsCheck.setChecked(pageItem.getStyleJson().optBoolean("is-img-thumb", false));

        // Optional controls start hidden in FormViews and are revealed here according to the image
        // count.
        if (imageCount > 1) {
            views.showThumbsCheck.setVisibility(View.VISIBLE);
        } else if (imageCount == 1) {
            views.maxWidthPicker.setVisibility(View.VISIBLE);
            views.maxWidthPicker.setValue(pageItem.getStyleJson().optInt("max-width"));
            views.maxHeightPicker.setVisibility(View.VISIBLE);
            views.maxHeightPicker.setValue(pageItem.getStyleJson().optInt("max-height"));
            views.alignmentControl.setValue(pageItem.getStyleJson().optString("alignment"));
            views.alignmentControl.radioGroup.setVisibility(View.VISIBLE);

            final String clickType;
            final JSONObject clickData;

            JSONObject firstImage = images.optJSONObject(0);
            if (firstImage != null) {
                views.altTextLayout.setVisibility(View.VISIBLE);
                StringUtils.setText(views.altTextLayout, firstImage.optString("webAltText", ""));
                views.shareCheck.setVisibility(View.VISIBLE);
                views.shareCheck.setChecked(firstImage.optBoolean("useShare", false));
            }

            // A null default means "no click action", so the click checkbox stays unchecked for
            // items that never stored one.
            clickType = pageItem.getDataJson().optString("clickType", null);
            clickData = pageItem.getDataJson().optJSONObject("clickData");

            views.clickCheck.setVisibility(View.VISIBLE);
            // This listener is registered before setChecked(true) further down. Because of that,
            // restoring a stored click type also reveals the spinner and the matching link block.
            views.clickCheck.setOnCheckedChangeListener((b, i) -> {
                int vis = i ? View.VISIBLE : View.GONE;
                views.clickTypeSpinner.spinner.setVisibility(vis);
                updateLinkVisibility();
            });

            views.clickTypeSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    updateLinkVisibility();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // The selector gets this fragment for its picker and shares the fragment's
            // disposables; picker results arrive through onActivityResult below.
            views.linkPageSelector.setFragment(this);
            views.linkPageSelector.setDisposables(getDisposables());
            if (clickType != null) {
                views.clickCheck.setChecked(true);
                views.clickTypeSpinner.setValue(clickType);
                if (clickData != null) {
                    // The stored clickData is read only for the type that wrote it, and the keys
                    // must match those written by LinkJsonWriter.putUrlLink and PageRefJsonWriter.putPageRef.
                    if (clickType.equals("LINK")) {
                        StringUtils.setText(views.linkValueLayout, clickData.optString("value"));
                        views.samePageCheck.setChecked(clickData.optBoolean("isLinkSamePage", false));
                        views.noFollowCheck.setChecked(clickData.optBoolean("isWebNoFollow", false));
                    } else if (clickType.equals("LINKPAGE")) {
                        views.linkPageSelector.setPageAlias(clickData.optString("pageAlias"));
                        views.linkPageSelector.setSectionAlias(clickData.optString("sectionAlias"));
                    }
                }
            }
        }
        return view;
    }


    @Override
    public int resolveName(String name) {
        // Resolves a color name to a color int through the session's color table.
        return AppSession.getInstance(getContext()).getColor(name);
    }

    @Override
    public void saveItem(Context context) {
        // Marks the save as running; each validation failure below resets it to false before
        // returning, so the user can try again.
        setSaving(true);
        boolean hasMargin = !views.noMarginCheck.isChecked();
        boolean useThumbs = views.showThumbsCheck.isChecked();
        int column = views.columnPicker.getValue();
        // Size limits and alignment are read even for galleries, where their controls stay hidden,
        // and they are always passed to the builder.
        int maxWidth = views.maxWidthPicker.getValue();
        int maxHeight = views.maxHeightPicker.getValue();
        String alignment = views.alignmentControl.getValue();
        // clickType stays null unless there is exactly one image and the click box is checked;
        // clickData starts as an empty object to be filled by a writer.
        String clickType = null;
        JSONObject clickData = new JSONObject();

        if (imageCount == 1) {
            String altText = StringUtils.getText(views.altTextLayout);
            boolean useShare = views.shareCheck.isChecked();
            try {
                JSONObject jsonObject = images.getJSONObject(0);
                jsonObject.putOpt("webAltText", altText);
                jsonObject.putOpt("useShare", useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (views.clickCheck.isChecked()) {

                clickType = views.clickTypeSpinner.getValue(false);

                // Checks run in order for "LINK": an empty URL gets the "required" error, then a
                // URL failing isValidUrl gets the protocol error; both put focus on the field and
                // stop the save.
                switch (clickType) {
                    case "LINK":
                        String url = StringUtils.getText(views.linkValueLayout);
                        if (StringUtils.isEmpty(url)) {
                            views.linkValueLayout.setError(getContext().getString(R.string.required));
                            views.linkValueLayout.requestFocus();
                            setSaving(false);
                            return;
                        } else {
                            if (!StringUtils.isValidUrl(url)) {
                                views.linkValueLayout.setError(getContext().getString(R.string.invalid_url_protocol));
                                views.linkValueLayout.requestFocus();
                                setSaving(false);
                                return;
                            }
                            LinkJsonWriter.putUrlLink(clickData, url, views.samePageCheck.isChecked(), views.noFollowCheck.isChecked());
                        }
                        break;
                    case "LINKPAGE":

                        // A page link with no page alias stops the save with a toast instead of a
                        // field error.
                        if (StringUtils.isEmpty(views.linkPageSelector.getPageAlias())) {
                            Toast.makeText(getContext(), R.string.page_not_informed, Toast.LENGTH_SHORT).show();
                            setSaving(false);
                            return;
                        }
                        PageRefJsonWriter.putPageRef(clickData,
                                views.linkPageSelector.getPageAlias(),
                                views.linkPageSelector.getSectionAlias()
                        );
                        break;
                    default:
                        // Any other type saves with no click data, but clickType still holds the
                        // spinner value.
                        clickData = null;
                        break;
                }
            }
        }

        String data = ImageJsonBuilder.buildImagesJson(
                images, hasMargin, useThumbs, column,
                maxWidth, maxHeight, alignment, clickType, clickData);

        // An empty result ends the save without a database task or a result intent.
        if (StringUtils.isEmpty(data))
            return;

        PageEntry item;
        // Editing keeps the entry's identity fields (id, dates, type, parent, order) and swaps in
        // only the new data; a new entry is created as "ITEM_IMAGE" under the same parent and
        // order.
        if (isEdit)
            item = new PageEntry(pageItem.pageId,
                    pageItem.createDate,
                    pageItem.timestamp,
                    pageItem.type,
                    pageItem.parent,
                    pageItem.order,
                    pageItem.visibility,
                    data,
                    pageItem.ref,
                    pageItem.state
            );
        else
            item = PageHelper.newPage("ITEM_IMAGE",
                    pageItem.parent,
                    pageItem.order,
                    pageItem.visibility,
                    data,
                    pageItem.ref,
                    pageItem.state
            );

        // Only the async task's disposable is tracked; the result intent below is sent at once,
        // without waiting for the write to finish.
        if (isEdit)
            addDisposable(FontTaskFactory.savePageAsync(context, item));
        else
            addDisposable(FontTaskFactory.insertItemAsync(context, item));

        Intent intent = new Intent();
        intent.putExtra("EXTRA_PAGE_ITEM", item);
        finishWithResult(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards picker results so the link-page selector can take the chosen page and section.
        views.linkPageSelector.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up each control once. Optional controls start hidden and the click-related checkboxes
     * start unchecked, so onCreateView only has to reveal and fill what applies.
     */
    private class FormViews {
        final CheckBox noMarginCheck;
        final CheckBox showThumbsCheck;
        final CheckBox shareCheck;
        final CheckBox clickCheck;
        final CheckBox samePageCheck;
        final CheckBox noFollowCheck;
        final CustomColumnControl columnPicker;
        final CustomDimControl maxWidthPicker;
        final CustomDimControl maxHeightPicker;
        final RadioGroupControl alignmentControl;
        final TextInputLayout altTextLayout;
        final TextInputLayout linkValueLayout;
        final LinkPageControl linkPageSelector;
        final SpinnerControl clickTypeSpinner;
        final LinearLayout clickLinkLayout;
        final LinearLayout clickLinkPageLayout;

        FormViews(View view) {
            noMarginCheck = view.findViewById(R.id.chkNoMargin);
            columnPicker = new CustomColumnControl(view);
            maxWidthPicker = new CustomDimControl(view, R.id.maxWidth, R.string.max_width);
            maxWidthPicker.setVisibility(View.GONE);
            maxHeightPicker = new CustomDimControl(view, R.id.maxHeight, R.string.max_height);
            maxHeightPicker.setVisibility(View.GONE);
            altTextLayout = view.findViewById(R.id.edtWebAltText);
            altTextLayout.setVisibility(View.GONE);
            shareCheck = view.findViewById(R.id.chkImgShare);
            shareCheck.setVisibility(View.GONE);
            showThumbsCheck = view.findViewById(R.id.chkShowThumbs);
            showThumbsCheck.setVisibility(View.GONE);

            clickCheck = view.findViewById(R.id.chkClick);
            clickCheck.setChecked(false);
            clickCheck.setVisibility(View.GONE);

            // Built with getContext(), so the fragment must be attached when FormViews is created.
            clickTypeSpinner = ControlFactory.createImageClickSpinner(getContext(), view);
            clickTypeSpinner.spinner.setVisibility(View.GONE);

            clickLinkLayout = view.findViewById(R.id.divClickLink);
            clickLinkLayout.setVisibility(View.GONE);
            linkValueLayout = view.findViewById(R.id.edtLinkValue);

            clickLinkPageLayout = view.findViewById(R.id.divClickLinkPage);
            clickLinkPageLayout.setVisibility(View.GONE);

            // The selector is built on the link-page block, so it shows and hides along with that
            // block.
            linkPageSelector = new LinkPageControl(clickLinkPageLayout);
            noFollowCheck = view.findViewById(R.id.chkWebNoFollow);
            noFollowCheck.setChecked(false);
            samePageCheck = view.findViewById(R.id.chkLinkSamePage);
            samePageCheck.setChecked(false);

            alignmentControl = ControlFactory.createAlignControlAt(view, 1);
            alignmentControl.radioGroup.setVisibility(View.GONE);
        }
    }
}
