/*
 * Edits a single icon page item. onCreateView builds the form and fills it from the stored item in
 * edit mode, or from a built-in inline SVG otherwise, then shows the preview through loadIcon. The
 * nested IconViews wires up the icon picker, the alignment control, the size field with its plus
 * and minus buttons, and a color widget. saveItem reads those controls back, turns them into a
 * JSON string with IconJsonBuilder, updates or inserts the entry asynchronously, and finishes with
 * the entry as the result. The fragment is also the color widget's host, supplying its activity
 * and resolving color names.
 */
package com.solnetix.builder.item.page.icon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.image.IconActivity;
import com.solnetix.wb.R;

import java.text.DecimalFormat;

/**
 *
 * Editor for an icon page item.
 */
public class IconFragment extends BaseItemFragment implements WidgetBase.WidgetHost {

    /**
     * Holds the form controls and is set in onCreateView, so saveItem and loadIcon can only run
     * after the view exists.
     */
    private IconViews _views;

    // - WidgetHost -----
    @Override
    public AppCompatActivity getHostActivity() {
        return (AppCompatActivity) getActivity();
    }

    @Override
    public int resolveName(String color) {
        // Turns a named color into an int through the app-wide session.
        return AppSession.getInstance(getContext()).getColor(color);
    }
    // - WidgetHost -----

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_page_item_icon, container, false);
        setupToolbar(v, R.string.icon);
        _views = new IconViews(v);

        // Each freshly created view starts with no pending changes, including a view that is
        // recreated.
        hasChanges = false;

        // PageItem Load
        String iconFolder = "";
        String iconName = "";
        String iconDataJson = null;
        // Edit mode loads each control from the stored item: the icon reference and inline data
        // from the data JSON, alignment and size from the style JSON, and color from the
        // style-merge JSON.
        if(isEdit) {
            iconFolder = pageItem.getDataJson().optString("iconFolder", "");
            iconName = pageItem.getDataJson().optString("icon", "");
            iconDataJson = pageItem.getDataJson().optString("iconData",null);
            _views.sizeStepper.setValue(pageItem.getStyleJson().optString("alignment"));

            // A missing icon-size falls back to 48, which is the same value saveItem treats as the
            // default and leaves out of the JSON.
            _views.sizeEdit.setText(pageItem.getStyleJson().optString("icon-size", "48"));
            _views.colorWidget.setColor(pageItem.getStyleMergeJson().optString("page-font-color", null));
        }
        else {
            // A new item starts at size 48 with a built-in inline SVG under the name iconSvg and
            // an empty folder.
            _views.sizeEdit.setText("48");
            iconName = "iconSvg";
            iconDataJson = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\"><path d=\"M38 4H10C7.79 4 6 5.79 6 8v28c0 2.21 1.79 4 4 4h8l6 6 6-6h8c2.21 0 4-1.79 4-4V8c0-2.21-1.79-4-4-4zM27.75 25.75L24 34l-3.75-8.25L12 22l8.25-3.75L24 10l3.75 8.25L36 22l-8.25 3.75z\"/></svg>";
        }

        // This runs in both branches, so the preview always shows the starting icon.
        loadIcon(iconFolder, iconName, iconDataJson);

        return v;
    }

    @Override
    public void saveItem(Context context) {
        setSaving(true);

        // Style data
        final String iconAlignment = _views.sizeStepper.getValue();
        String iconSize = StringUtils.getText(_views.sizeEdit);
        // A size that doesn't parse, or the exact text 48, becomes null so IconJsonBuilder omits
        // icon-size and readers fall back to 48. For example, 54 is stored while abc and 48 are
        // dropped; 48.0 is compared as text and is kept.
        if(iconSize!=null) {
            // Do we need to reset iconSize ?
            if (StringUtils.parseFloat(iconSize, null) == null || iconSize.equals("48")) {
                iconSize=null;
            }
        }
        String iconFontColor = _views.colorWidget.getColor();

        // Create Icon Json Data
        String iconDataJson = IconJsonBuilder.buildJson(iconFolder, iconName, iconData, iconAvatar, iconAlignment, iconSize, iconFontColor);
        // buildJson returns null on a JSON error; in that case nothing is persisted and the editor
        // stays open.
        if (StringUtils.isEmpty(iconDataJson)) {
            return;
        }

        // Create Item
        PageEntry saveEntry;
        // Edit mode keeps id, dates, type, parent, order and state so the existing row is updated rather
        // than duplicated.
        if(isEdit) {
            // Item Updated
            saveEntry = new PageEntry(pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type,
                    pageItem.parent, pageItem.order, pageItem.visibility, iconDataJson,
                    pageItem.ref, pageItem.state);
        }
        else {
            // New Item
            saveEntry = PageHelper.newPage("ITEM_ICON", pageItem.parent, pageItem.order, pageItem.visibility, iconDataJson, pageItem.ref, pageItem.state);
        }

        // Persist item
        if(isEdit) {
            // Existing items are updated and new ones inserted, with the async task tracked as a
            // disposable of the fragment.
            addDisposable(FontTaskFactory.savePageAsync(context, saveEntry));
        }
        else {
            addDisposable(FontTaskFactory.insertItemAsync(context, saveEntry));
        }

        // The caller receives the entry built above under EXTRA_PAGE_ITEM.
        Intent returnData = new Intent();
        returnData.putExtra("EXTRA_PAGE_ITEM", saveEntry);
        finishWithResult(returnData);
    }

    @Override
    protected void loadIcon(String iconFolder, String iconId, String iconJsonString) {
        // Calls the base implementation before touching the preview image.
        super.loadIcon(iconFolder, iconId, iconJsonString);

        // A null or empty id shows the grey placeholder instead of loading an icon.
        if(iconId==null || iconId.isEmpty()) {
            // Default Icon
            _views.imageIcon.setImageResource(R.drawable.ic_image_grey600_48dp);
            return;
        }
        // Create IconData from string
        addDisposable(ImageLoader.loadImage(getContext(), iconFolder, iconId, iconJsonString, _views.imageIcon));
    }

    /**
     * Finds and wires the form controls once per created view. The size buttons read and write
     * sizeEdit directly, so the text field is the only store of the size.
     */
    private class IconViews {
        final ImageView imageIcon;
        final RadioGroupControl sizeStepper;
        final EditText sizeEdit;
        final ColorWidget colorWidget;

        IconViews(View v) {
            // Image Icon selector configuration
            imageIcon = v.findViewById(R.id.imgIcon);
            imageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(IconFragment.this.getActivity(), IconActivity.class);
                    // The picker runs as a separate activity, and its result returns to this
                    // fragment under request code 7.
                    IconFragment.this.startActivityForResult(intent, 7);
                }
            });

            // Icon alignment
            sizeStepper = ControlFactory.createAlignControlAt(v, 1);
            // Icon Size configuration
            sizeEdit = v.findViewById(R.id.edtSize);
            // Formats sizes with at most two decimals and no trailing zeros, so 22.0 shows as 22
            // and 22.5 as 22.5.
            final DecimalFormat decimalFormat = new DecimalFormat("#.##");
            ImageButton btnSizePlus = v.findViewById(R.id.btnSizePlus);
            btnSizePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty or unparseable text counts as 16, so the first press from an empty
                    // field gives 22; otherwise each press adds 6, for example 48 to 54.
                    Float textSize = StringUtils.parseFloat(StringUtils.getText(sizeEdit), 16F);
                    textSize = textSize + 6F;
                    sizeEdit.setText(decimalFormat.format(textSize));
                }
            });
            ImageButton btnSizeMinus = v.findViewById(R.id.btnSizeMinus);
            btnSizeMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Float textSize = StringUtils.parseFloat(StringUtils.getText(sizeEdit), 16F);
                    textSize = textSize - 6F;
                    // Each press subtracts 6 and clamps at 0: 48 becomes 42, while 4 would give -2
                    // and is shown as 0.
                    if(textSize>0F) {
                        sizeEdit.setText(decimalFormat.format(textSize));
                    }
                    else {
                        sizeEdit.setText(decimalFormat.format(0));
                    }
                }
            });
            // Icon Color Widget
            int fontColor = AppSession.getInstance(IconFragment.this.getContext()).getStyleValue(PageFont.defaultColor(IconFragment.this.theme), 0);
            // The starting color is the theme's default page font color from the session, with 0
            // as the fallback. The labels offer parent or custom, and this fragment is passed in
            // as the host.
            colorWidget = new ColorWidget((ViewGroup) v.findViewById(R.id.widgetColor),
                    R.string.icon_color, fontColor, true,
                    new ColorWidget.ColorLabels(R.string.parent, R.string.custom),
                    IconFragment.this);
        }
    }
}
