/*
 * Edits or creates a link or button page item. The view holder wires the controls with theme
 * defaults, and onCreateView fills them from the item's data, style and styleMerge JSON when
 * editing. saveItem validates the chosen click type, builds click data with the writer helpers,
 * assembles the item JSON with ItemJsonBuilder and saves it asynchronously. The click-type spinner
 * decides which of the four input containers is visible, and the link/button radio group switches
 * between button and link styling. The view holder must exist before setAvatarMode, loadIcon or
 * updateVisibility run, since all three use it.
 */
package com.solnetix.builder.item.page.linker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.BorderCornerOptions;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.CustomColumnControl;
import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.com.LinkPageControl;
import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.com.SpinnerControl;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.ButtonFontDefaults;
import com.solnetix.builder.font.widget.BorderDefaults;
import com.solnetix.builder.font.widget.ColorResolver;
import com.solnetix.builder.font.widget.ColorStyles;
import com.solnetix.builder.font.widget.CornerDefaults;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * Implements WidgetHost so the color and font widgets can reach the hosting activity and resolve
 * named colors through this fragment.
 */
public class PageItemLinkerFragment extends BaseItemFragment implements WidgetBase.WidgetHost {

    /**
     * Created in onCreateView; every method that touches controls depends on it being set first.
     */
    private ViewHolder views;

    private void updateVisibility() {
        final String value = views.iconPicker.getValue();

        views.pageLinkContainer.setVisibility(value != null && value.equals("LINKPAGE") ? View.VISIBLE : View.GONE);
        views.linkContainer.setVisibility(value != null && value.equals("LINK") ? View.VISIBLE : View.GONE);
        views.emailContainer.setVisibility(value != null && value.equals("EMAIL") ? View.VISIBLE : View.GONE);
        views.phoneContainer.setVisibility(value != null && value.equals("PHONE") ? View.VISIBLE : View.GONE);

        if (value != null) {
            if (value.equals("LINKPAGE")) {
                if (StringUtils.isEmpty(views.pageSelector.getPageAlias())) {
                    views.pageSelector.openPagePicker();
                }
            }
            else if (value.equals("LINK")) {
                if (StringUtils.getText(views.linkInput) == null) {
                    StringUtils.setText(views.linkInput, "https://");
                }
            }
        }
    }

    /**
     * Read from the launching intent's EXTRA_LINKER_TYPE, 0 when absent; used only to pick the
     * starting type for a new item.
     */
    private int linkerType;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getActivity can be null when the fragment is detached, and linkerType then keeps its
        // default of 0.
        if (getActivity() != null)
            linkerType = getActivity().getIntent().getIntExtra("EXTRA_LINKER_TYPE", 0);

        // The keyboard opens only for a new item on first creation, not on edit or restore.
        if (!isEdit && savedInstanceState == null)
            StringUtils.showKeyboard(getActivity());
    }

    @Override
    public AppCompatActivity getHostActivity() { return (AppCompatActivity) getActivity(); }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {

        final View v = i.inflate(R.layout.fragment_page_item_linker, c, false);

        setupToolbar(v, R.string.link_button);

        views = new ViewHolder(v);
        // Tapping the icon starts the base class icon picker with this image view.
        views.iconImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickIcon(getContext(), views.iconImage); } });
        // Each selection the spinner reports re-runs updateVisibility, which swaps the click-type
        // containers.
        views.iconPicker.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateVisibility(); }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Starts with the plain icon look; for an edited item the stored isIconAvatar flag
        // overrides it below.
        setAvatarMode(false);

        // Registered before any check call, so the initial check, from stored data or linkerType,
        // already reveals the right container. Button shows button styling and hides link styling;
        // link does the reverse.
        views.typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                final boolean addButton = checkedId == R.id.type_button;
                views.buttonContainer.setVisibility(addButton ? View.VISIBLE : View.GONE);
                views.linkTypeContainer.setVisibility(addButton ? View.GONE : View.VISIBLE);
            }
        });

        // The page control receives the fragment and its disposables; its picker results come back
        // through onActivityResult below.
        views.pageSelector.setFragment(this);
        views.pageSelector.setDisposables(getDisposables());

        if (isEdit) {
            StringUtils.setText(views.titleInput, pageItem.getDataJson().optString("title", ""));

            // Missing names fall back to an empty string. iconData falls back to null, so loadIcon
            // gets null rather than an empty value.
            final String iconFolder = pageItem.getDataJson().optString("iconFolder", "");
            final String icon = pageItem.getDataJson().optString("icon", "");
            final String iconData = pageItem.getDataJson().optString("iconData", null);

            // Items without isButton are treated as links, matching ItemJsonBuilder, which writes
            // the flag only when true.
            if (pageItem.getDataJson().optBoolean("isButton", false))
                views.typeGroup.check(R.id.type_button);
            else
                views.typeGroup.check(R.id.type_link);

            setAvatarMode(pageItem.getDataJson().optBoolean("isIconAvatar", false));
            loadIcon(iconFolder, icon, iconData);

            // A null clickType means no click action was stored; the spinner then keeps its
            // default and no inputs are filled.
            final String clickType = pageItem.getDataJson().optString("clickType", null);
            final JSONObject clickData = pageItem.getDataJson().optJSONObject("clickData");
            if (clickType != null) {
                views.iconPicker.setValue(clickType);

                if (clickData != null) {
                    // The keys read here mirror the writers used in saveItem: LinkJsonWriter for
                    // LINK and EMAIL, ValueJsonWriter for PHONE and PageRefJsonWriter for
                    // LINKPAGE. Absent flags read as unchecked.
                    switch (clickType) {
                        case "LINK":
                            StringUtils.setText(views.linkInput, clickData.optString("value"));
                            views.samePageCheck.setChecked(clickData.optBoolean("isLinkSamePage", false));
                            views.noFollowCheck.setChecked(clickData.optBoolean("isWebNoFollow", false));
                            break;
                        case "EMAIL":
                            StringUtils.setText(views.emailInput, clickData.optString("value"));
                            StringUtils.setText(views.emailSubjectInput, clickData.optString("emailSubject"));
                            StringUtils.setText(views.emailBodyInput, clickData.optString("emailBody"));
                            views.emailSamePageCheck.setChecked(clickData.optBoolean("isLinkSamePage", false));
                            break;
                        case "PHONE":
                            StringUtils.setText(views.phoneInput, clickData.optString("value"));
                            break;
                        case "LINKPAGE":
                            views.pageSelector.setPageAlias(clickData.optString("pageAlias"));
                            views.pageSelector.setSectionAlias(clickData.optString("sectionAlias"));
                            break;
                    }
                }
            }

            views.alignmentPicker.setValue(pageItem.getStyleJson().optString("alignment"));
            views.alignmentLayoutPicker.setValue(pageItem.getStyleJson().optString("alignment-layout"));
            // optInt gives 0 when no column was stored, which is exactly the value ItemJsonBuilder
            // leaves out, so a load-and-save round trip keeps it absent.
            views.itemStylePicker.setValue(pageItem.getStyleJson().optInt("column"));
            views.borderPicker.setValue(pageItem.getStyleMergeJson().optString("button-border"));
            views.cornerPicker.setValue(pageItem.getStyleMergeJson().optString("button-corner"));

            // null when no background color was stored.
            views.buttonColorPicker.setColor(pageItem.getStyleMergeJson().optString("button-background-color", null));
            // Each font attribute is null when absent, so only stored attributes override the
            // theme font given to the widget in ViewHolder.
            views.buttonFontPicker.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("button-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("button-font-style", null),
                    pageItem.getStyleMergeJson().optString("button-font-size", null),
                    pageItem.getStyleMergeJson().optString("button-font-color", null)
            ));
            views.linkFontPicker.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("link-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("link-font-style", null),
                    pageItem.getStyleMergeJson().optString("link-font-size", null),
                    pageItem.getStyleMergeJson().optString("link-font-color", null)
            ));
        }
        else {
            // Linker type 1 starts as a button, anything else as a link
            views.typeGroup.check(linkerType != 1 ? R.id.type_link : R.id.type_button);
        }

        return v;
    }

    /**
     * Lets the color widgets turn a color name into a color value from the session.
     */
    @Override
    public int resolveName(String name) {
        return AppSession.getInstance(getContext()).getColor(name);
    }

    /**
     * Returns early at the first validation failure, resetting setSaving to false. Otherwise it
     * starts a background save and finishes with the item without waiting for that task.
     */
    @Override
    public void saveItem(Context context) {

        setSaving(true);

        final String title = StringUtils.getText(views.titleInput);
        final boolean isButton = views.typeGroup.getCheckedRadioButtonId() == R.id.type_button;

        JSONObject clickData = null;
        // clickType must be non-null, since equals is called on it directly. A type outside the
        // four branches leaves clickData null, and putOpt then omits it.
        String clickType = views.iconPicker.getValue(false);

        if (clickType.equals("LINKPAGE")) {
            if (StringUtils.isEmpty(views.pageSelector.getPageAlias())) {
                Toast.makeText(getContext(), R.string.page_not_informed, Toast.LENGTH_SHORT).show();
                setSaving(false);
                return;
            }

            clickData = new JSONObject();
            // Only the page alias is required; the section alias is written as given, and put
            // drops it when null.
            PageRefJsonWriter.putPageRef(clickData, views.pageSelector.getPageAlias(), views.pageSelector.getSectionAlias());
        }
        else if (clickType.equals("LINK")) {
            final String url = StringUtils.getText(views.linkInput);
            // Empty and malformed URLs are rejected separately, so the field shows either the
            // required message or the protocol error.
            if (StringUtils.isEmpty(url)) {
                views.linkInput.setError(getResources().getString(R.string.required));
                views.linkInput.requestFocus();
                setSaving(false);
                return;
            }

            if (!StringUtils.isValidUrl(url)) {
                views.linkInput.setError(getResources().getString(R.string.invalid_url_protocol));
                views.linkInput.requestFocus();
                setSaving(false);
                return;
            }

            clickData = new JSONObject();
            LinkJsonWriter.putUrlLink(clickData, url, views.samePageCheck.isChecked(), views.noFollowCheck.isChecked());
        }
        else if (clickType.equals("EMAIL")) {
            final String email = StringUtils.getText(views.emailInput);
            // Same two-step check as for URLs: first emptiness, then format.
            if (StringUtils.isEmpty(email)) {
                views.emailInput.setError(getResources().getString(R.string.required));
                views.emailInput.requestFocus();
                setSaving(false);
                return;
            }

            if (!StringUtils.isValidEmail(email)) {
                views.emailInput.setError(getResources().getString(R.string.email_invalid));
                views.emailInput.requestFocus();
                setSaving(false);
                return;
            }

            clickData = new JSONObject();
            LinkJsonWriter.putEmailLink(clickData, email,
                    views.emailSamePageCheck.isChecked(),
                    StringUtils.getText(views.emailSubjectInput),
                    StringUtils.getText(views.emailBodyInput)
            );
        }

        else if (clickType.equals("PHONE")) {
            final String phone = StringUtils.getText(views.phoneInput);
            // Phone numbers are checked only for emptiness, with no format validation.
            if (StringUtils.isEmpty(phone)) {
                views.phoneInput.setError(getResources().getString(R.string.required));
                views.phoneInput.requestFocus();
                setSaving(false);
                return;
            }

            clickData = new JSONObject();
            ValueJsonWriter.putValue(clickData, phone);
        }

        // Style values are read whatever the button/link choice, so controls in the hidden
        // container still add their current values to the JSON.
        final String alignment = views.alignmentPicker.getValue();
        final String alignmentLayout = views.alignmentLayoutPicker.getValue();
        final int column = views.itemStylePicker.getValue();

        final String borderName = views.borderPicker.getValue();
        final String cornerName = views.cornerPicker.getValue();
        final String bgColor = views.buttonColorPicker.getColor();
        final FontStyle fontStyle = views.buttonFontPicker.getOverrideFont();
        final FontStyle linkFontStyle = views.linkFontPicker.getOverrideFont();

        // iconFolder, iconName, iconData and iconAvatar are inherited fields, not declared in this
        // class.
        final String json = ItemJsonBuilder.buildItemJson(title, iconFolder, iconName, iconData, iconAvatar,
                isButton, clickType, clickData,
                alignment, alignmentLayout, column,
                borderName, cornerName, bgColor,
                fontStyle,
                linkFontStyle
        );

        // A null JSON means building failed; the save ends here and processing is cleared.
        if (StringUtils.isEmpty(json)) {
            setSaving(false);
            return;
        }

        // On edit, the id, creation date, timestamp, type, parent, order, visibility, ref and
        // state are kept and only the JSON is replaced. A new item is built by PageHelper.newPage
        // with "ITEM_LINKER" and the parent, order, visibility, ref and state of the pageItem
        // passed in.
        PageEntry savedItem = null;
        if (isEdit) {
            savedItem = new PageEntry(pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type, pageItem.parent, pageItem.order, pageItem.visibility, json, pageItem.ref, pageItem.state);
        }
        else {
            savedItem = PageHelper.newPage("ITEM_LINKER", pageItem.parent, pageItem.order, pageItem.visibility, json, pageItem.ref, pageItem.state);
        }

        // The write runs asynchronously and is tracked as a disposable; the result intent below is
        // sent without waiting for it.
        if (isEdit)
            addDisposable(FontTaskFactory.savePageAsync(context, savedItem));
        else
            addDisposable(FontTaskFactory.insertItemAsync(context, savedItem));

        final Intent intent = new Intent();
        // The caller receives the built PageEntry under EXTRA_PAGE_ITEM.
        intent.putExtra("EXTRA_PAGE_ITEM", savedItem);

        finishWithResult(intent);
    }

    @Override
    protected void setAvatarMode(boolean avatarShown) {

        super.setAvatarMode(avatarShown);

        if (avatarShown) {
            views.iconImage.setBackgroundResource(R.drawable.avatar);
            views.iconImage.setClipToOutline(true);
        }
        else {
            views.iconImage.setBackground(null);
            views.iconImage.setClipToOutline(false);
        }
    }

    @Override
    protected void loadIcon(String folder, String name, String iconData) {

        super.loadIcon(folder, name, iconData);

        if (name == null || name.isEmpty())
            views.iconImage.setImageResource(R.drawable.ic_image_grey600_48dp);
        else {
            addDisposable(ImageLoader.loadImage(getContext(), folder, name, iconData, views.iconImage));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        views.pageSelector.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inner rather than static, because it reads getContext(), theme and
     * PageItemLinkerFragment.this while building controls.
     */
    private class ViewHolder {
        final TextInputLayout titleInput;
        final ImageView iconImage;
        final RadioGroupControl alignmentPicker, alignmentLayoutPicker;
        final CustomColumnControl itemStylePicker;
        final SpinnerControl iconPicker;
        final LinkPageControl pageSelector;
        final LinearLayout pageLinkContainer;
        final LinearLayout linkContainer;
        final LinearLayout emailContainer;
        final LinearLayout phoneContainer;
        final TextInputLayout linkInput;
        final CheckBox noFollowCheck;
        final CheckBox samePageCheck;
        final TextInputLayout emailInput;
        final CheckBox emailSamePageCheck;
        final TextInputLayout emailSubjectInput;
        final TextInputLayout emailBodyInput;
        final TextInputLayout phoneInput;
        final RadioGroup typeGroup;
        final LinearLayout buttonContainer;
        final LinearLayout linkTypeContainer;
        final ColorWidget buttonColorPicker;
        final FontWidget buttonFontPicker;
        final RadioGroupControl borderPicker;
        final RadioGroupControl cornerPicker;
        final FontWidget linkFontPicker;

        ViewHolder(View v) {
            titleInput = v.findViewById(R.id.edtTitle);
            iconImage = v.findViewById(R.id.imgIcon);
            alignmentPicker = ControlFactory.createAlignControl(v);
            alignmentLayoutPicker = ControlFactory.createAlignmentLayoutControl(v, 0);
            itemStylePicker = new CustomColumnControl(v);
            iconPicker = ControlFactory.createImageClickButtonSpinner(getContext(), v);

            // All four click containers start hidden; updateVisibility reveals one when the
            // spinner reports a selection.
            pageLinkContainer = v.findViewById(R.id.divClickLinkPage);
            pageLinkContainer.setVisibility(View.GONE);
            pageSelector = new LinkPageControl(pageLinkContainer);

            linkContainer = v.findViewById(R.id.divClickLink);
            linkContainer.setVisibility(View.GONE);
            linkInput = v.findViewById(R.id.edtLinkValue);
            noFollowCheck = v.findViewById(R.id.chkWebNoFollow);
            // Checkboxes start unchecked, so a new item stores no flags unless the user ticks
            // them.
            noFollowCheck.setChecked(false);
            samePageCheck = v.findViewById(R.id.chkLinkSamePage);
            samePageCheck.setChecked(false);

            emailContainer = v.findViewById(R.id.divClickEmail);
            emailContainer.setVisibility(View.GONE);
            emailInput = v.findViewById(R.id.edtEmailValue);
            emailSamePageCheck = v.findViewById(R.id.chkEmailSamePage);
            emailSamePageCheck.setChecked(false);

            emailSubjectInput = v.findViewById(R.id.edtEmailSubject);
            emailBodyInput = v.findViewById(R.id.edtEmailBody);

            phoneContainer = v.findViewById(R.id.divClickPhone);
            phoneContainer.setVisibility(View.GONE);
            phoneInput = v.findViewById(R.id.edtPhoneValue);

            typeGroup = v.findViewById(R.id.rdType);

            // Both type containers start hidden until the radio group check in onCreateView shows
            // one.
            buttonContainer = v.findViewById(R.id.divButton);
            buttonContainer.setVisibility(View.GONE);

            linkTypeContainer = v.findViewById(R.id.divLink);
            linkTypeContainer.setVisibility(View.GONE);

            // The theme's button background style value, 0 when not found, becomes the color
            // widget's default.
            final int buttonBg = AppSession.getInstance(getContext()).getStyleValue(ColorStyles.getButtonBackgroundColor(theme), 0);

            buttonColorPicker = new ColorWidget(v.findViewById(R.id.widgetButtonBackgroundColor), R.string.background_color, buttonBg, true, new ColorWidget.ColorLabels(R.string.parent, R.string.custom), PageItemLinkerFragment.this);

            final FontStyle buttonFontStyle = ButtonFontDefaults.getFont(theme);
            buttonFontPicker = new FontWidget(v.findViewById(R.id.widgetButtonFont), R.string.font, buttonFontStyle, PageItemLinkerFragment.this);

            // Looks up the theme's default border name in borderNames and preselects its index. A
            // null or unmatched name falls back to index 0; a default equal to borderNames[2]
            // preselects 2.
            final String borderValue = BorderDefaults.getBorder(theme);
            int borderIndex = 0;
            if (borderValue != null) {
                for (int idx = 0; idx < BorderCornerOptions.borderNames.length; idx++) {
                    if (borderValue.equals(BorderCornerOptions.borderNames[idx])) {
                        borderIndex = idx;
                        break;
                    }
                }
            }
            borderPicker = new RadioGroupControl(v, R.id.rdBorder, BorderCornerOptions.borderNames, BorderCornerOptions.borderIds, borderIndex);

            // Same lookup for the corner default against cornerNames, again 0 when absent or
            // unmatched.
            final String cornerValue = CornerDefaults.getCorner(theme);
            int cornerIndex = 0;
            if (cornerValue != null) {
                for (int idx = 0; idx < BorderCornerOptions.cornerNames.length; idx++) {
                    if (cornerValue.equals(BorderCornerOptions.cornerNames[idx])) {
                        cornerIndex = idx;
                        break;
                    }
                }
            }
            cornerPicker = new RadioGroupControl(v, R.id.rdCorner, BorderCornerOptions.cornerNames, BorderCornerOptions.cornerIds, cornerIndex);

            // The link font default comes from the theme; stored overrides are applied over it in
            // onCreateView.
            final FontStyle linkFontStyle = ColorResolver.getLinkFont(theme);
            linkFontPicker = new FontWidget(v.findViewById(R.id.widgetLinkFont), R.string.font, linkFontStyle, PageItemLinkerFragment.this);
        }
    }
}
