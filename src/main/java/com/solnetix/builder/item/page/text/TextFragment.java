/*
 * Edits a text page item: the form holds the text, an icon preview with an avatar mode, an
 * alignment control, a paragraph-or-heading type choice, and one font widget per type, of which
 * the type radio group shows only the matching section. In edit mode the stored data, style and
 * style-merge JSON fill every control; otherwise the type is preselected from the launching
 * intent. saveItem validates the text, passes all controls plus the icon state kept by the base
 * class to TextStyleJson, then stores or inserts the entry asynchronously and returns it in a
 * result intent.
 */
package com.solnetix.builder.item.page.text;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.FontWidgetBinder;
import com.solnetix.builder.font.widget.Heading1Style;
import com.solnetix.builder.font.widget.Heading2Style;
import com.solnetix.builder.font.widget.Heading3Style;
import com.solnetix.builder.font.widget.Heading4Style;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

public class TextFragment extends BaseItemFragment implements WidgetBase.WidgetHost {

    /**
     * Type requested by the launching intent; only 1 is handled specially, and any other value,
     * including the 0 used when the extra is missing, selects paragraph.
     */
    private int textType;
    /**
     * Null until onCreateView runs, so anything touching it, such as the setAvatarMode and
     * loadIcon overrides, must not run earlier.
     */
    private TextFormViews views;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no activity is attached, textType keeps its default of 0.
        if (getActivity() != null) {
            textType = getActivity().getIntent().getIntExtra("EXTRA_TEXT_TYPE", 0);
        }

        // The keyboard is raised only for a new item and only on first creation, not after a state
        // restore.
        if (!isEdit && savedInstanceState == null) {
            StringUtils.showKeyboard(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View screenView = inflater.inflate(R.layout.fragment_page_item_text, container, false);

        setupToolbar(screenView, R.string.text);

        views = new TextFormViews(screenView);

        // Must come after views exists because the override touches views.iconView; it resets the
        // preview to non-avatar before any stored item is applied.
        setAvatarMode(false);

        // Switch section visibility according with text type

        views.typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Registered before any check() below so the initial selection also runs it;
            // TextFormViews hides all five sections and this reveals the one for the checked type.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                views.pDiv.setVisibility(checkedId == R.id.type_textp ? View.VISIBLE : View.GONE);
                views.h1Div.setVisibility(checkedId == R.id.type_texth1 ? View.VISIBLE : View.GONE);
                views.h2Div.setVisibility(checkedId == R.id.type_texth2 ? View.VISIBLE : View.GONE);
                views.h3Div.setVisibility(checkedId == R.id.type_texth3 ? View.VISIBLE : View.GONE);
                views.h4Div.setVisibility(checkedId == R.id.type_texth4 ? View.VISIBLE : View.GONE);
            }
        });

        // Bind (or create)

        if (isEdit) {

            // Widget states

            String value = pageItem.getDataJson().optString("value", "");
            // A missing value reads as an empty string, so the field starts blank.
            StringUtils.setText(views.textInput, value);

            String iconFolder = pageItem.getDataJson().optString("iconFolder", "");
            String iconName = pageItem.getDataJson().optString("icon", "");
            // Only iconData falls back to null rather than an empty string, so an absent key
            // reaches loadIcon as null.
            String iconData = pageItem.getDataJson().optString("iconData", null);
            boolean isAvatar = pageItem.getDataJson().optBoolean("isIconAvatar", false);
            // Restores both the preview and the base-class avatar flag, so saving without changing
            // it writes the same isIconAvatar state back.
            setAvatarMode(isAvatar);

            // Codes match typeCode below; P, or any missing or unrecognised code, selects the
            // paragraph option.
            switch (pageItem.getDataJson().optString("type")) {
                case "H1":
                    views.typeGroup.check(R.id.type_texth1);
                    break;
                case "H2":
                    views.typeGroup.check(R.id.type_texth2);
                    break;
                case "H3":
                    views.typeGroup.check(R.id.type_texth3);
                    break;
                case "H4":
                    views.typeGroup.check(R.id.type_texth4);
                    break;
                default:
                    views.typeGroup.check(R.id.type_textp);
                    break;
            }

            // An empty iconName from the defaults above shows the placeholder image instead of
            // starting a load.
            loadIcon(iconFolder, iconName, iconData);

            // An absent alignment reaches the control as an empty string.
            views.iconPicker.setValue(pageItem.getStyleJson().optString("alignment"));

            // Each type's override is rebuilt from four style-merge keys; a missing key becomes
            // null, and TextStyleJson omits null fields on save, so a field absent at load and
            // still null at save stays absent.
            views.fontP.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("text-p-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("text-p-font-style", null),
                    pageItem.getStyleMergeJson().optString("text-p-font-size", null),
                    pageItem.getStyleMergeJson().optString("text-p-font-color", null)
            ));

            views.fontH1.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("text-h1-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("text-h1-font-style", null),
                    pageItem.getStyleMergeJson().optString("text-h1-font-size", null),
                    pageItem.getStyleMergeJson().optString("text-h1-font-color", null)
            ));

            views.fontH2.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("text-h2-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("text-h2-font-style", null),
                    pageItem.getStyleMergeJson().optString("text-h2-font-size", null),
                    pageItem.getStyleMergeJson().optString("text-h2-font-color", null)
            ));

            views.fontH3.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("text-h3-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("text-h3-font-style", null),
                    pageItem.getStyleMergeJson().optString("text-h3-font-size", null),
                    pageItem.getStyleMergeJson().optString("text-h3-font-color", null)
            ));

            views.fontH4.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("text-h4-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("text-h4-font-style", null),
                    pageItem.getStyleMergeJson().optString("text-h4-font-size", null),
                    pageItem.getStyleMergeJson().optString("text-h4-font-color", null)
            ));

        } else {

            // Only type 1 maps to a heading here; H2 to H4 can be chosen by hand but are never
            // preselected from the intent.
            switch (textType) {
                case 1:
                    views.typeGroup.check(R.id.type_texth1);
                    break;
                default:
                    views.typeGroup.check(R.id.type_textp);
                    break;
            }
        }

        return screenView;
    }

    @Override
    public AppCompatActivity getHostActivity() {
        // The cast fails if the host is not an AppCompatActivity; PageItemTextActivity is one.
        return (AppCompatActivity) getActivity();
    }

    @Override
    public int resolveName(String pName) {
        // Resolves a colour name for the font widgets through the AppSession instance for this
        // context.
        return AppSession.getInstance(getContext()).getColor(pName);
    }

    @Override
    public void saveItem(Context context) {

        String value = StringUtils.getText(views.textInput);
        // Empty text stops the save before the saving flag is set and shows an inline error on the
        // field.
        if (StringUtils.isEmpty(value)) {
            views.textInput.setError(getResources().getString(R.string.required));
            return;
        }

        setSaving(true);

        // Falls back to P when nothing is checked, since -1 matches none of the heading ids.
        String type = typeCode(views.typeGroup.getCheckedRadioButtonId());

        String alignment = views.iconPicker.getValue();

        // iconFolder, iconName, iconData and iconAvatar are the base-class state set by loadIcon
        // and setAvatarMode, not local values.
        String json = TextStyleJson.buildTextJson(
                value, type,
                iconFolder, iconName, iconData, iconAvatar,
                alignment,
                views.fontP.getOverrideFont(),
                views.fontH1.getOverrideFont(),
                views.fontH2.getOverrideFont(),
                views.fontH3.getOverrideFont(),
                views.fontH4.getOverrideFont()
        );

        // TextStyleJson returns null when building fails; nothing is then stored or returned.
        if (StringUtils.isEmpty(json)) {
            return;
        }

        PageEntry updatedEntry;

        if (isEdit) {

            // Editing keeps id, dates, type and placement from the stored entry and swaps in the
            // new JSON.
            updatedEntry = new PageEntry(
                    pageItem.pageId,
                    pageItem.createDate,
                    pageItem.timestamp,
                    pageItem.type,
                    pageItem.parent,
                    pageItem.order,
                    pageItem.visibility,
                    json,
                    pageItem.ref,
                    pageItem.state
            );
        } else {

            // A new entry takes ITEM_TEXT as its type and its placement fields from pageItem; id
            // and dates come from PageHelper.newPage.
            updatedEntry = PageHelper.newPage(
                    "ITEM_TEXT",
                    pageItem.parent,
                    pageItem.order,
                    pageItem.visibility,
                    json,
                    pageItem.ref,
                    pageItem.state
            );
        }

        // Create (or update)

        if (isEdit) {
            addDisposable(FontTaskFactory.savePageAsync(context, updatedEntry));
        } else {
            addDisposable(FontTaskFactory.insertItemAsync(context, updatedEntry));
        }

        // Return

        Intent intent = new Intent();
        // The entry goes into the intent as soon as the task is registered, without waiting for
        // it.
        intent.putExtra("EXTRA_PAGE_ITEM", updatedEntry);
        finishWithResult(intent);
    }

    @Override
    protected void setAvatarMode(boolean isAvatar) {

        // Superclass stores the flag that saveItem passes on; this override only updates the
        // preview.
        super.setAvatarMode(isAvatar);

        // With clipping on, the default outline provider takes its outline from the avatar
        // background, cropping the preview to that shape; clearing both restores the plain image.
        if (isAvatar) {

            views.iconView.setBackgroundResource(R.drawable.avatar);
            views.iconView.setClipToOutline(true);

        } else {

            views.iconView.setBackground(null);
            views.iconView.setClipToOutline(false);

        }

    }

    @Override
    protected void loadIcon(String iconFolder, String iconName, String iconData) {

        // Superclass stores the values that saveItem writes; this override only refreshes the
        // preview image.
        super.loadIcon(iconFolder, iconName, iconData);

        // A null or empty icon name shows the grey placeholder instead of starting a load.
        if (iconName != null && !iconName.isEmpty()) {

            // The load is registered with addDisposable, so it is tracked like the save tasks.
            addDisposable(ImageLoader.loadImage(
                    getContext(),
                    iconFolder,
                    iconName,
                    iconData,
                    views.iconView
            ));

        } else {

            views.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);

        }

    }

    /**
     * Inverse of the type switch in onCreateView: maps the checked radio id to the stored code,
     * with P for any other id.
     */
    private String typeCode(int checkedId) {
        if (checkedId == R.id.type_texth1) return "H1";
        if (checkedId == R.id.type_texth2) return "H2";
        if (checkedId == R.id.type_texth3) return "H3";
        if (checkedId == R.id.type_texth4) return "H4";
        return "P";
    }

    /**
     * Looks up and wires every form control once per onCreateView; each type section starts hidden
     * so that only the type listener reveals one.
     */
    private class TextFormViews {
        final TextInputLayout textInput;

        final ImageView iconView;
        final RadioGroupControl iconPicker;

        final RadioGroup typeGroup;

        final LinearLayout pDiv;
        final LinearLayout h1Div;
        final LinearLayout h2Div;
        final LinearLayout h3Div;
        final LinearLayout h4Div;

        final FontWidget fontP;
        final FontWidget fontH1;
        final FontWidget fontH2;
        final FontWidget fontH3;
        final FontWidget fontH4;

        TextFormViews(View view) {
            textInput = (TextInputLayout) view.findViewById(R.id.edtText);

            iconView = (ImageView) view.findViewById(R.id.imgIcon);

            // Tapping the preview hands the context and this image view to pickIcon.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickIcon(getContext(), iconView);
                }
            });

            // The alignment control is built by ControlFactory from the inflated view rather than
            // looked up by id.
            iconPicker = ControlFactory.createAlignControl(view);

            typeGroup = (RadioGroup) view.findViewById(R.id.rdType);

            pDiv = (LinearLayout) view.findViewById(R.id.divTextP);
            pDiv.setVisibility(View.GONE);

            h1Div = (LinearLayout) view.findViewById(R.id.divTextH1);
            h1Div.setVisibility(View.GONE);

            h2Div = (LinearLayout) view.findViewById(R.id.divTextH2);
            h2Div.setVisibility(View.GONE);

            h3Div = (LinearLayout) view.findViewById(R.id.divTextH3);
            h3Div.setVisibility(View.GONE);

            h4Div = (LinearLayout) view.findViewById(R.id.divTextH4);
            h4Div.setVisibility(View.GONE);

            // The paragraph widget takes its defaults from FontWidgetBinder.fontFromJson and each
            // heading widget from its own HeadingNStyle, all based on the inherited theme, with
            // this fragment as host.
            fontP = new FontWidget(
                    (ViewGroup) view.findViewById(R.id.widgetFontTextP),
                    R.string.font,
                    FontWidgetBinder.fontFromJson(theme),
                    TextFragment.this
            );

            fontH1 = new FontWidget(
                    (ViewGroup) view.findViewById(R.id.widgetFontTextH1),
                    R.string.font,
                    Heading1Style.defaultStyle(theme),
                    TextFragment.this
            );

            fontH2 = new FontWidget(
                    (ViewGroup) view.findViewById(R.id.widgetFontTextH2),
                    R.string.font,
                    Heading2Style.defaultStyle(theme),
                    TextFragment.this
            );

            fontH3 = new FontWidget(
                    (ViewGroup) view.findViewById(R.id.widgetFontTextH3),
                    R.string.font,
                    Heading3Style.defaultStyle(theme),
                    TextFragment.this
            );

            fontH4 = new FontWidget(
                    (ViewGroup) view.findViewById(R.id.widgetFontTextH4),
                    R.string.font,
                    Heading4Style.defaultStyle(theme),
                    TextFragment.this
            );
        }

    }

}
