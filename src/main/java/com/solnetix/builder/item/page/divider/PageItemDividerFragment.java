/*
 * Edits or creates a divider page item with radio groups for spacing and height, a width spinner,
 * an alignment control and a color widget. onCreateView sets each control to its default and, when
 * isEdit is set, to the item's stored values. saveItem maps the choices back to style strings,
 * builds the JSON with DividerItemJson, and saves or inserts a PageEntry before returning it to
 * the caller. The fragment is also the WidgetHost given to ColorWidget.
 */
package com.solnetix.builder.item.page.divider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.com.SpinnerControl;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

/**
 * Add/edit Divider page item.
 */

public class PageItemDividerFragment extends BaseItemFragment implements WidgetBase.WidgetHost {

    /**
     * All five controls are set in onCreateView and read in saveItem.
     */
    private RadioGroup spacingGroup;
    private RadioGroup heightGroup;
    private SpinnerControl widthField;
    private RadioGroupControl alignmentField;
    private ColorWidget colorField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate layout
        View root = inflater.inflate(R.layout.fragment_page_item_divider, container, false);

        //find views
        setupToolbar(root, R.string.divider);

        //spacing
        spacingGroup = root.findViewById(R.id.rdSpacing);
        // Checked before the edit branch, so a new item starts on normal spacing and small height,
        // which saveItem stores as absent keys.
        spacingGroup.check(R.id.spacing_normal); // set default

        //height
        heightGroup = root.findViewById(R.id.rdHeight);
        heightGroup.check(R.id.height_small); // set default

        widthField = ControlFactory.createWidthSpinner(getContext(), root);
        alignmentField = ControlFactory.createAlignControl(root);

        //color
        int defaultColor = AppSession.getInstance(getContext()).getStyleValue(PageFont.defaultColor(theme), 0);
        // The default color is the session's style value for the theme's default color key, with 0
        // as the second argument; this fragment is passed as the widget's host.
        colorField = new ColorWidget(
                (ViewGroup) root.findViewById(R.id.widgetColor),
                R.string.divider_color,
                defaultColor,
                true,
                new ColorWidget.ColorLabels(
                        R.string.parent,
                        R.string.custom
                ),
                this
        );

        //if there is existing record, we must set the current values if any
        if (isEdit) {
            // optString without a default yields an empty string for a missing key, and that is
            // what the alignment and width controls receive then.
            alignmentField.setValue(pageItem.getStyleJson().optString("alignment"));
            widthField.setValue(pageItem.getStyleJson().optString("width"));

            // Unknown or missing values fall to the default branches, matching the defaults the
            // list row uses when drawing.
            switch (pageItem.getStyleJson().optString("spacing")) {
                case "SPACING_SMALL":
                    spacingGroup.check(R.id.spacing_small);
                    break;
                case "SPACING_LARGE":
                    spacingGroup.check(R.id.spacing_large);
                    break;
                default:
                    spacingGroup.check(R.id.spacing_normal);
                    break;
            }

            switch (pageItem.getStyleJson().optString("height")) {
                case "HEIGHT_MEDIUM":
                    heightGroup.check(R.id.height_medium);
                    break;
                case "HEIGHT_LARGE":
                    heightGroup.check(R.id.height_large);
                    break;
                default:
                    heightGroup.check(R.id.height_small);
                    break;
            }

            // A null default keeps a missing page-font-color as null rather than an empty string,
            // mirroring buildDividerJson, which omits styleMerge when no color was chosen.
            colorField.setColor(pageItem.getStyleMergeJson().optString("page-font-color", null));
        }

        return root;
    }

    @Override
    public AppCompatActivity getHostActivity() {
        return (AppCompatActivity) getActivity();
    }

    @Override
    public int resolveName(String colorKey) {
        return AppSession.getInstance(getContext()).getColor(colorKey);
    }

    @Override
    public void saveItem(Context context) {
        //read values
        String alignment = alignmentField.getValue();
        String width = widthField.getValue();

        // Normal spacing has no case and leaves spacing null, so buildDividerJson omits the key
        // and the list row falls back to SPACING_NORMAL; checking spacing_small yields
        // SPACING_SMALL.
        String spacing = null;
        switch (spacingGroup.getCheckedRadioButtonId()) {
            case R.id.spacing_small:
                spacing = "SPACING_SMALL";
                break;
            case R.id.spacing_large:
                spacing = "SPACING_LARGE";
                break;
        }

        // Likewise small height stays null and is stored as a missing key, which
        // DividerPageListItem draws 1 dp high.
        String height = null;
        switch (heightGroup.getCheckedRadioButtonId()) {

            case R.id.height_medium:
                height = "HEIGHT_MEDIUM";
                break;
            case R.id.height_large:
                height = "HEIGHT_LARGE";
                break;
        }

        String styleFont = colorField.getColor();

        setSaving(true);

        //build style and data
        String json = DividerItemJson.buildDividerJson(spacing, width, height, alignment, styleFont);

        //data is empty
        if (StringUtils.isEmpty(json)) {
            return;
        }

        //build entry
        final PageEntry entry = isEdit
                ? new PageEntry(
                this.pageItem.pageId,
                this.pageItem.createDate,
                this.pageItem.timestamp,
                this.pageItem.type,
                this.pageItem.parent,
                this.pageItem.order,
                this.pageItem.visibility,
                json,
                this.pageItem.ref,
                this.pageItem.state
        )
                : PageHelper.newPage(
                "ITEM_DIVIDER",
                this.pageItem.parent,
                this.pageItem.order,
                this.pageItem.visibility,
                json,
                this.pageItem.ref,
                this.pageItem.state
        );

        //save
        if (isEdit) {
            // Editing keeps the item's id, dates, type and placement and replaces only the JSON,
            // so the record is saved in place; a new item gets the ITEM_DIVIDER type from
            // PageHelper.newPage and is inserted.
            addDisposable(FontTaskFactory.savePageAsync(context, entry));
        }
        else {
            addDisposable(FontTaskFactory.insertItemAsync(context, entry));
        }

        //result entry
        Intent result = new Intent();
        // PageEntry must be Parcelable or Serializable for this putExtra to compile; the entry
        // returns to the caller as soon as the save task is started.
        result.putExtra("EXTRA_PAGE_ITEM", entry);
        finishWithResult(result);
    }
}
