/*
 * Edits a menu link entry, or creates one, through a form. The form covers the title, icon,
 * display type (link or button), click action (another page, a URL, an email or a phone number),
 * alignment, border, corner, background colour and font. onCreate reads the requested display type
 * from the launching intent. onCreateView builds the Views holder, wires the listeners and, in
 * edit mode, fills every control from pageItem's data, style and merged-style JSON. saveItem
 * checks the chosen click action, serialises the form through LinkJsonBuilder and the writer
 * helpers, stores the entry asynchronously and returns it to the caller in the result intent.
 */
package com.solnetix.builder.item.menu.linker;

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
import com.solnetix.builder.common.BorderCornerOptions;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.ImageLoader;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.com.LinkPageControl;
import com.solnetix.builder.com.RadioGroupControl;
import com.solnetix.builder.com.SpinnerControl;
import com.solnetix.builder.com.WidgetBase;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.FontStyleResolver;
import com.solnetix.builder.item.page.linker.LinkJsonWriter;
import com.solnetix.builder.item.page.linker.PageRefJsonWriter;
import com.solnetix.builder.item.page.linker.ValueJsonWriter;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * Acts as the WidgetHost for the colour and font widgets it creates, which is why it exposes the
 * host activity and a colour-name lookup.
 */
public class LinkerFragment extends BaseItemFragment implements WidgetBase.WidgetHost {

    /**
     * Holds every control of the inflated layout; it is null until onCreateView runs, so the
     * helpers that use it must not be called before then.
     */
    private Views v;

    /**
     * Display type requested by the caller; only the value 1 selects the button type, and a
     * missing extra reads as 0, which means a plain link.
     */
    private int mLinkerType;

    /**
     * Shows only the panel that matches the selected click action and hides the other three, so a
     * null or unknown value hides them all.
     */
    private void updateClickTypeVisibility() {

        String value = v.iconPicker.getValue();

        v.pageClickLayout.setVisibility(value != null && value.equals("LINKPAGE") ? View.VISIBLE : View.GONE);
        v.linkClickLayout.setVisibility(value != null && value.equals("LINK") ? View.VISIBLE : View.GONE);
        v.emailClickLayout.setVisibility(value != null && value.equals("EMAIL") ? View.VISIBLE : View.GONE);
        v.phoneClickLayout.setVisibility(value != null && value.equals("PHONE") ? View.VISIBLE : View.GONE);

        // The follow-up steps act only on empty fields, so a page alias or link restored in edit
        // mode is left as it is.
        if (value != null) {
            if (value.equals("LINKPAGE")) {
                // Choosing "LINKPAGE" with no page set yet opens the page picker at once rather
                // than leaving an empty selector.
                if (StringUtils.isEmpty(v.pageSelector.getPageAlias())){
                    v.pageSelector.openPagePicker();
                }
            } else if (value.equals("LINK")) {
                String link = StringUtils.getText(v.linkInput);
                // Prefills the URL field with a protocol prefix when StringUtils.getText gives
                // null, which saves typing and helps the URL check in saveItem.
                if (link == null) {
                    StringUtils.setText(v.linkInput, "https://");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Missing extra gives 0, which onCreateView maps to the link type.
            mLinkerType = getActivity().getIntent().getIntExtra("EXTRA_LINKER_TYPE", 0);
        }

        if (!isEdit && savedInstanceState == null) {
            // The keyboard is hidden only for a fresh create screen, not when editing or restoring
            // from saved state.
            StringUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public AppCompatActivity getHostActivity() {
        return (AppCompatActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_page_menu_linker, container, false);

        setupToolbar(layout, R.string.link_button);

        v = new Views(layout);

        // Tapping the icon opens the icon chooser, which updates v.iconView.
        v.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickIcon(getContext(), v.iconView);
            }
        });

        // The listener runs for every selection change, including one set in code, and keeps the
        // click panels in sync with the picker.
        v.iconPicker.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateClickTypeVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Starts in non-avatar mode so the icon has no avatar background until edit data says
        // otherwise.
        setAvatarMode(false);

        // Registered before the check() calls below, so the initial check also runs this listener
        // and reveals one of the two layouts that Views starts hidden.
        v.typeGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        boolean buttonSelected = (checkedId == R.id.type_button);
                        v.buttonLayout.setVisibility(buttonSelected ? View.VISIBLE : View.GONE);
                        v.linkLayout.setVisibility(buttonSelected ? View.GONE : View.VISIBLE);
                    }
                });

        // The page selector needs this fragment to start its picker; the picker's result comes
        // back through onActivityResult, which forwards it.
        v.pageSelector.setFragment(this);
        v.pageSelector.setDisposables(getDisposables());

        if (isEdit) {

            StringUtils.setText(v.titleInput, pageItem.getDataJson().optString("title", ""));
            String iconFolder = pageItem.getDataJson().optString("iconFolder", "");
            String iconPath = pageItem.getDataJson().optString("icon", "");
            // A null default, unlike the empty-string defaults above, lets loadIcon tell that
            // inline icon data is absent.
            String iconInline = pageItem.getDataJson().optString("iconData", null);
            boolean isButton = pageItem.getDataJson().optBoolean("isButton", false);

            if (isButton) {
                v.typeGroup.check(R.id.type_button);
            } else {
                v.typeGroup.check(R.id.type_link);
            }

            // Carrega o ícone/avatar
            boolean isAvatar = pageItem.getDataJson().optBoolean("isIconAvatar", false);
            // Avatar mode is set before the icon loads, so the background and clipping are ready
            // when the image arrives.
            setAvatarMode(isAvatar);
            loadIcon(iconFolder, iconPath, iconInline);

            // Restaura o tipo de clique e dados
            String clickType = pageItem.getDataJson().optString("clickType", null);
            JSONObject clickData = pageItem.getDataJson().optJSONObject("clickData");

            // With no stored click type the picker keeps its default and no click data is read.
            if (clickType != null) {
                v.iconPicker.setValue(clickType);

                if (clickData != null) {

                    // Each case reads only the keys that its click type uses; an unknown type
                    // restores the picker value but no fields.
                    switch (clickType) {

                        case "LINK": {
                            StringUtils.setText(v.linkInput, clickData.optString("value"));
                            v.samePageLinkCheck.setChecked(clickData.optBoolean("isLinkSamePage", false));
                            v.noFollowCheck.setChecked(clickData.optBoolean("isWebNoFollow", false));
                            break;
                        }

                        case "EMAIL": {
                            StringUtils.setText(v.emailInput, clickData.optString("value"));
                            StringUtils.setText(v.emailSubjectInput, clickData.optString("emailSubject"));
                            StringUtils.setText(v.emailBodyInput, clickData.optString("emailBody"));
                            v.samePageEmailCheck.setChecked(clickData.optBoolean("isLinkSamePage", false));
                            break;
                        }

                        case "PHONE": {
                            StringUtils.setText(v.phoneInput, clickData.optString("value"));
                            break;
                        }

                        case "LINKPAGE": {
                            v.pageSelector.setPageAlias(clickData.optString("pageAlias"));
                            v.pageSelector.setSectionAlias(clickData.optString("sectionAlias"));
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }

            // Alignment, border and corner default to an empty string when absent, while the
            // background colour defaults to null.
            String align = pageItem.getStyleJson().optString("alignment");
            v.alignmentPicker.setValue(align);

            String border = pageItem.getStyleJson().optString("border");
            v.borderPicker.setValue(border);

            String corner = pageItem.getStyleJson().optString("corner");
            v.cornerPicker.setValue(corner);

            String backgroundColor = pageItem.getStyleJson().optString("background-color", null);
            v.backgroundColorPicker.setColor(backgroundColor);

            // Font overrides come from the merged style JSON under the "link-font-" keys; each
            // missing one is passed as null.
            v.fontPicker.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("link-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("link-font-style", null),
                    pageItem.getStyleMergeJson().optString("link-font-size", null),
                    pageItem.getStyleMergeJson().optString("link-font-color", null)
            ));

        } else {
            // Define o tipo de botão com base na extra
            int typeId = (mLinkerType != 1) ? R.id.type_link : R.id.type_button;
            v.typeGroup.check(typeId);
        }

        return layout;
    }

    @Override
    public int resolveName(String name) {
        // Lets the host widgets turn a named colour into its value through the app session.
        return AppSession.getInstance(getContext()).getColor(name);
    }

    @Override
    public void saveItem(final Context context) {
        // Every early return below must call setSaving(false) first, or the screen stays in the
        // loading state. The return on empty JSON does not call it.
        setSaving(true);

        // Salva o item
        String title = StringUtils.getText(v.titleInput);
        // Any checked id other than type_button, including none checked, saves the entry as a
        // link.
        boolean isButton = (v.typeGroup.getCheckedRadioButtonId() == R.id.type_button);

        String clickType = v.iconPicker.getValue(false);
        JSONObject clickData = new JSONObject();

        // Each branch checks its required field and, on failure, shows an error on that field,
        // focuses it and stops the save before any JSON is built.
        if (clickType.equals("LINKPAGE")) {
            if (StringUtils.isEmpty(v.pageSelector.getPageAlias())) {
                Toast.makeText(getContext(), R.string.page_not_informed, Toast.LENGTH_SHORT).show();
                setSaving(false);
                return;
            }

            // Stores both the page alias and the section alias of the chosen target in clickData.
            PageRefJsonWriter.putPageRef(clickData, v.pageSelector.getPageAlias(),v.pageSelector.getSectionAlias());

        } else if (clickType.equals("LINK")) {
            String link = StringUtils.getText(v.linkInput);
            if (StringUtils.isEmpty(link)) {
                v.linkInput.setError(getResources().getString(R.string.required));
                v.linkInput.requestFocus();
                setSaving(false);
                return;
            }

            // Runs only after the empty check, so an empty field reports "required" rather than an
            // invalid URL.
            if (!StringUtils.isValidUrl(link)) {
                v.linkInput.setError(getResources().getString(R.string.invalid_url_protocol));
                v.linkInput.requestFocus();
                setSaving(false);
                return;
            }

            boolean samePage = v.samePageLinkCheck.isChecked();
            boolean noFollow = v.noFollowCheck.isChecked();

            LinkJsonWriter.putUrlLink(clickData, link, samePage, noFollow);

        } else if (clickType.equals("EMAIL")) {
            String email = StringUtils.getText(v.emailInput);
            if (StringUtils.isEmpty(email)) {
                v.emailInput.setError(getResources().getString(R.string.required));
                v.emailInput.requestFocus();
                setSaving(false);
                return;
            }

            // A non-empty but malformed address gets its own message; the subject and body are
            // optional and never checked.
            if (!StringUtils.isValidEmail(email)) {
                v.emailInput.setError(getResources().getString(R.string.email_invalid));
                v.emailInput.requestFocus();
                setSaving(false);
                return;
            }

            boolean samePage = v.samePageEmailCheck.isChecked();
            String subject = StringUtils.getText(v.emailSubjectInput);
            String body = StringUtils.getText(v.emailBodyInput);

            LinkJsonWriter.putEmailLink(clickData, email, samePage, subject, body);

        } else if (clickType.equals("PHONE")) {
            String phone = StringUtils.getText(v.phoneInput);
            if (StringUtils.isEmpty(phone)) {
                v.phoneInput.setError(getResources().getString(R.string.required));
                v.phoneInput.requestFocus();
                setSaving(false);
                return;
            }

            ValueJsonWriter.putValue(clickData, phone);

        } else {
            // Any click type outside the four handled ones is saved with no click data.
            clickData = null;
        }

        String alignment = v.alignmentPicker.getValue();
        String border = v.borderPicker.getValue();
        String corner = v.cornerPicker.getValue();
        String backgroundColor = v.backgroundColorPicker.getColor();
        FontStyle fontOverrides = v.fontPicker.getOverrideFont();

        // The icon fields come from the base fragment, since none are declared here; all form
        // values are merged into one JSON string for the entry.
        String jsonData = LinkJsonBuilder.buildJson(title, iconFolder, iconName, iconData, iconAvatar, isButton, clickType, clickData,
                alignment, border, corner, backgroundColor, fontOverrides);

        if (StringUtils.isEmpty(jsonData)) {
            return;
        }

        PageEntry item = null;

        // Edit mode keeps the id, creation date, timestamp and type of the existing entry, and
        // replaces only the JSON content. Create mode makes a new "MENU_LINKER" entry and copies
        // the parent, order, visibility, ref and state from pageItem.
        if (isEdit) {

            // Edit mode reuses pageItem's id, dates and type, so pageItem must be set in both
            // modes, not only when editing.
            item = new PageEntry(
                    pageItem.pageId,
                    pageItem.createDate,
                    pageItem.timestamp,
                    pageItem.type,
                    pageItem.parent,
                    pageItem.order,
                    pageItem.visibility,
                    jsonData,
                    pageItem.ref,
                    pageItem.state);

        } else {

            // Create mode also reads parent, order, visibility, ref and state from pageItem, so
            // the caller must supply a pageItem that carries the new entry's placement.
            item = PageHelper.newPage(
                    "MENU_LINKER",
                    pageItem.parent,
                    pageItem.order,
                    pageItem.visibility,
                    jsonData,
                    pageItem.ref,
                    pageItem.state);
        }

        // The save or insert task is tracked as a disposable, like the other background work in
        // this fragment.
        if (isEdit) {
            addDisposable(FontTaskFactory.savePageAsync(context, item));
        } else {
            addDisposable(FontTaskFactory.insertItemAsync(context, item));
        }

        Intent data = new Intent();
        // Returns the built entry so the caller can show it without reading storage again.
        data.putExtra("EXTRA_PAGE_ITEM", item);

        finishWithResult(data);
    }

    @Override
    protected void setAvatarMode(boolean isAvatar) {
        super.setAvatarMode(isAvatar);
        // Avatar mode gives the icon the avatar drawable as background and clips the image to that
        // background's outline.
        if (isAvatar) {
            v.iconView.setBackgroundResource(R.drawable.avatar);
            v.iconView.setClipToOutline(true);
        } else {
            // Removing the background also removes the outline used for clipping, and clipping is
            // switched off to match.
            v.iconView.setBackground(null);
            v.iconView.setClipToOutline(false);
        }
    }

    @Override
    protected void loadIcon(String folder, String file, String inlineData) {
        super.loadIcon(folder, file, inlineData);

        // An icon counts as present only when a file name is given, so inline data alone still
        // shows the placeholder image.
        boolean hasIcon = file != null && !file.isEmpty();

        if (hasIcon) {
            // The image loads in the background; the disposable is tracked so the load is managed
            // with the fragment's other work.
            addDisposable(ImageLoader.loadImage(getContext(), folder, file, inlineData, v.iconView));
        } else {
            v.iconView.setImageResource(R.drawable.ic_image_grey600_48dp);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the page selector, so the page it picked reaches pageSelector.
        v.pageSelector.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up each control once and sets its starting state: all four click panels and both type
     * layouts hidden, and all checkboxes unchecked.
     */
    private class Views {

        final TextInputLayout titleInput;
        final ImageView iconView;
        final SpinnerControl iconPicker;
        final LinearLayout pageClickLayout;
        final LinkPageControl pageSelector;
        final LinearLayout linkClickLayout;
        final TextInputLayout linkInput;
        final CheckBox noFollowCheck;
        final CheckBox samePageLinkCheck;
        final LinearLayout emailClickLayout;
        final TextInputLayout emailInput;
        final CheckBox samePageEmailCheck;
        final TextInputLayout emailSubjectInput;
        final TextInputLayout emailBodyInput;
        final LinearLayout phoneClickLayout;
        final TextInputLayout phoneInput;
        final RadioGroup typeGroup;
        final LinearLayout buttonLayout;
        final LinearLayout linkLayout;
        final ColorWidget backgroundColorPicker;
        final RadioGroupControl alignmentPicker;
        final RadioGroupControl borderPicker;
        final RadioGroupControl cornerPicker;
        final FontWidget fontPicker;

        Views(View v) {
            titleInput = v.findViewById(R.id.edtTitle);

            iconView = v.findViewById(R.id.imgIcon);
            // The click-action picker is built by ControlFactory from the layout rather than found
            // by id.
            iconPicker = ControlFactory.createImageClickButtonSpinner(getContext(), v);

            pageClickLayout = v.findViewById(R.id.divClickLinkPage);
            pageClickLayout.setVisibility(View.GONE);
            // The page selector is built inside its own panel, so it shows and hides with that
            // panel.
            pageSelector = new LinkPageControl(pageClickLayout);

            linkClickLayout = v.findViewById(R.id.divClickLink);
            linkClickLayout.setVisibility(View.GONE);
            linkInput = v.findViewById(R.id.edtLinkValue);
            noFollowCheck = v.findViewById(R.id.chkWebNoFollow);
            noFollowCheck.setChecked(false);
            samePageLinkCheck = v.findViewById(R.id.chkLinkSamePage);
            samePageLinkCheck.setChecked(false);

            emailClickLayout = v.findViewById(R.id.divClickEmail);
            emailClickLayout.setVisibility(View.GONE);
            emailInput = v.findViewById(R.id.edtEmailValue);
            samePageEmailCheck = v.findViewById(R.id.chkEmailSamePage);
            samePageEmailCheck.setChecked(false);
            emailSubjectInput = v.findViewById(R.id.edtEmailSubject);
            emailBodyInput = v.findViewById(R.id.edtEmailBody);

            phoneClickLayout = v.findViewById(R.id.divClickPhone);
            phoneClickLayout.setVisibility(View.GONE);
            phoneInput = v.findViewById(R.id.edtPhoneValue);

            typeGroup = v.findViewById(R.id.rdType);

            buttonLayout = v.findViewById(R.id.divButton);
            buttonLayout.setVisibility(View.GONE);

            linkLayout = v.findViewById(R.id.divLink);
            linkLayout.setVisibility(View.GONE);

            ViewGroup backgroundColorPickerView = v.findViewById(R.id.widgetButtonBackgroundColor);
            // Passes this fragment as host so the colour widget can call resolveName and reach the
            // host activity.
            backgroundColorPicker = new ColorWidget(backgroundColorPickerView, R.string.background_color, 0, true, new ColorWidget.ColorLabels(R.string.parent, R.string.custom), LinkerFragment.this);

            // Alignment, border and corner pickers are radio groups; border and corner take their
            // labels and ids from BorderCornerOptions.
            alignmentPicker = ControlFactory.createAlignControlAt(v, 1);
            borderPicker = new RadioGroupControl(v, R.id.rdBorder, BorderCornerOptions.borderNames, BorderCornerOptions.borderIds, 1);
            cornerPicker = new RadioGroupControl(v, R.id.rdCorner, BorderCornerOptions.cornerNames, BorderCornerOptions.cornerIds, 2);

            // Reads theme while the view is being built, so the field must be set before
            // onCreateView runs.
            FontStyle parentFontStyle = FontStyleResolver.resolve(theme);
            ViewGroup fontPickerView = v.findViewById(R.id.widgetLinkFont);
            // The resolved parent font is what the widget starts from; overrides restored in edit
            // mode are applied on top of it later.
            fontPicker = new FontWidget(fontPickerView, R.string.font, parentFontStyle, LinkerFragment.this);
        }
    }
}
