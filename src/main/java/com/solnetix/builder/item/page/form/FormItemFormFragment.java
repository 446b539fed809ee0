/*
 * Edits a form page item. onCreateView wraps the layout in a FormViews holder and, when editing,
 * loads the item's data and style JSON into the name, email target, confirmation type, button and
 * message texts, and three font overrides. The confirmation type spinner decides which of three
 * panels updateConfirmationVisibility shows: a message, an external link or a link to a page.
 * saveItem validates fields in a fixed order and stops at the first failure. It then hands the
 * values to FormItemJson.buildJson and, for an existing item, saves a PageEntry and finishes with
 * it as the result. Deletion goes through a confirmation dialog and returns a delete intent
 * instead.
 */
package com.solnetix.builder.item.page.form;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ControlFactory;
import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.com.LinkPageControl;
import com.solnetix.builder.com.SpinnerControl;
import com.solnetix.builder.com.WidgetBase.WidgetHost;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageFlags;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.builder.font.widget.ColorFactory;
import com.solnetix.builder.font.widget.ErrorStyle;
import com.solnetix.builder.font.widget.LabelStyle;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * Fragment to edit a form item
 *
 */
public class FormItemFormFragment extends BaseItemFragment implements WidgetHost {

    /**
     * This is part of WidgetHost. The cast expects the host activity to be an AppCompatActivity.
     */
    @Override
    public AppCompatActivity getHostActivity() {
        return (AppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard opens only when creating a new item for the first time, not on
        // edit or after recreation.
        if (!isEdit && savedInstanceState == null)
            StringUtils.showKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int visibilityStringRsrc = R.string.form;

        View rootView = inflater.inflate(R.layout.fragment_form_item_form, container, false);
        // This enables deletion for this fragment, and onDelete below supplies the behavior.
        showDelete = true;
        setupToolbar(rootView, visibilityStringRsrc);

        // views stays null until this point, so saveItem, updateConfirmationVisibility and
        // onActivityResult all depend on the view having been created.
        views = new FormViews(rootView);

        // The private box mirrors the page flags' default bit, and saveItem writes it back with
        // setDefault.
        views.privateCheckBox.setChecked(pageItem.getPageFlags().isDefault());
        // The picker gets this fragment and its disposables; results it waits for are routed back
        // to it through onActivityResult below.
        views.pageLinkPicker.setFragment(this);
        views.pageLinkPicker.setDisposables(getDisposables());

        // bind controls
        if (isEdit) {
            // Fields are filled only for an existing item. A new item starts from the layout and
            // the hidden panels set up in FormViews.
            StringUtils.setText(views.nameLayout, pageItem.getDataJson().optString("name", ""));

            // A present emailTo key is what marks email sending as enabled, matching saveItem, which
            // passes null when the box is unchecked.
            String emailToStr = pageItem.getDataJson().optString("emailTo", null);
            if (emailToStr != null) {
                // Checking the box fires the FormViews listener, which shows the email field and
                // may prefill the session's user email. The stored value is written over it next,
                // so a stored empty emailTo leaves the field empty.
                views.sendEmailCheckBox.setChecked(true);
                StringUtils.setText(views.emailToLayout, emailToStr);
            } else {
                views.sendEmailCheckBox.setChecked(false);
            }

            // The visible panel is re-evaluated whenever the confirmation type selection changes.
            views.visibilityWidget.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateConfirmationVisibility();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Items saved without a type default to "message". Any unrecognized type also takes
            // the default branch here, in saveItem and in updateConfirmationVisibility.
            String type = pageItem.getDataJson().optString("confirmationType", "message");
            views.visibilityWidget.setValue(type);
            switch (type) {
                case "link":
                    StringUtils.setText(views.linkValueLayout, pageItem.getDataJson().optString("confirmationLinkValue"));
                    // The message field gets the default text so that switching back to the
                    // message type finds a non-empty value.
                    StringUtils.setTextRes(views.messageValueLayout, R.string.confirmation_default_message);
                    break;
                case "linkpage":
                    // The aliases come from a nested object that FormItemJson writes only when an
                    // alias was set; without it the picker stays empty.
                    JSONObject page = pageItem.getDataJson().optJSONObject("confirmationLinkPage");
                    if (page != null) {
                        views.pageLinkPicker.setPageAlias(page.optString("pageAlias"));
                        views.pageLinkPicker.setSectionAlias(page.optString("sectionAlias"));
                    }
                    StringUtils.setTextRes(views.messageValueLayout, R.string.confirmation_default_message);
                    break;
                default:
                    StringUtils.setText(views.messageValueLayout, pageItem.getDataJson().optString("confirmationMessageValue"));
                    break;
            }
            // This is called directly so the panels match the loaded type at once. For "linkpage"
            // with no stored alias, it also opens the page picker.
            updateConfirmationVisibility();

            // Missing texts load as empty, and saveItem rejects any of these four fields left
            // empty.
            StringUtils.setText(views.buttonLabelLayout, pageItem.getDataJson().optString("btnLabel", ""));
            StringUtils.setText(views.requiredMessageLayout, pageItem.getDataJson().optString("msgRequired", ""));
            StringUtils.setText(views.invalidMessageLayout, pageItem.getDataJson().optString("msgInvalid", ""));
            StringUtils.setText(views.errorMessageLayout, pageItem.getDataJson().optString("msgError", ""));

            // These style keys are the same ones FormItemJson writes into styleMerge, and each
            // missing key is passed to FontStyle as null.
            views.labelFontWidget.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("form-label-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("form-label-font-style", null),
                    pageItem.getStyleMergeJson().optString("form-label-font-size", null),
                    pageItem.getStyleMergeJson().optString("form-label-font-color", null)));
            views.fieldFontWidget.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("form-field-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("form-field-font-style", null),
                    pageItem.getStyleMergeJson().optString("form-field-font-size", null),
                    pageItem.getStyleMergeJson().optString("form-field-font-color", null)));
            views.instructionsFontWidget.setOverrides(new FontStyle(
                    pageItem.getStyleMergeJson().optString("form-instructions-font-typeface", null),
                    pageItem.getStyleMergeJson().optString("form-instructions-font-style", null),
                    pageItem.getStyleMergeJson().optString("form-instructions-font-size", null),
                    pageItem.getStyleMergeJson().optString("form-instructions-font-color", null)));
        }
        return rootView;
    }

    @Override
    protected void onDelete() {

        // Without a context the dialog cannot be built, so the request is dropped.
        if (getContext() == null)
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(R.string.delete_form);
        Resources resources = getContext().getResources();

        alertDialog.setMessage(resources.getString(R.string.delete_caution));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSaving(true);

                        // The delete is started and registered with the fragment's disposables.
                        // The fragment then finishes at once with the delete intent.
                        addDisposable(FontTaskFactory.deleteEntryAsync(getContext(), pageItem.pageId));

                        // This result carries the ACTION_DELETE action and the page id, unlike the
                        // save result, which carries the whole PageEntry under EXTRA_PAGE_ITEM and
                        // has no action.
                        Intent intent = new Intent("ACTION_DELETE");
                        intent.putExtra("EXTRA_PAGE_ID", pageItem.pageId);
                        finishWithResult(intent);
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        alertDialog.show();
    }

    /**
     * On failure these checks show the error, clear the busy state set by saveItem and focus the
     * field; callers must return immediately on false.
     */
    private boolean requireField(TextInputLayout inputLayout, String value) {

        if (StringUtils.isEmpty(value)) {
            inputLayout.setError(getResources().getString(R.string.required));
            setSaving(false);
            inputLayout.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Emptiness is checked before format, so a blank field gets the not-informed message rather
     * than the invalid one. Failure handling matches requireField.
     */
    private boolean requireEmail(TextInputLayout inputLayout, String value) {

        if (StringUtils.isEmpty(value)) {
            inputLayout.setError(getResources().getString(R.string.email_not_informed));
            setSaving(false);
            inputLayout.requestFocus();
            return false;
        }
        if (!StringUtils.isValidEmail(value)) {
            inputLayout.setError(getResources().getString(R.string.email_invalid));
            setSaving(false);
            inputLayout.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Only the URL format is checked here. saveItem runs requireField first, so an empty link
     * reports "required" instead.
     */
    private boolean requireUrl(TextInputLayout inputLayout, String value) {
        if (!StringUtils.isValidUrl(value)) {
            inputLayout.setError(getResources().getString(R.string.invalid_url_protocol));
            setSaving(false);
            inputLayout.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Validate the inputs and save the form item.
     *
     * @param context context
     */
    @Override
    public void saveItem(Context context) {
        // The busy state is set up front, and each failing check below turns it back off before
        // saveItem returns.
        setSaving(true);

        String name = StringUtils.getText(views.nameLayout);
        // Checks run in this order: name, email, confirmation value, button label, then the three
        // messages. Only the first invalid field gets an error and focus.
        if (!requireField(views.nameLayout, name))
            return;

        // sendTo stays null when the box is unchecked, so no emailTo key is written and the next
        // edit loads the box unchecked.
        String sendTo = null;
        if (views.sendEmailCheckBox.isChecked()) {
            sendTo = StringUtils.getText(views.emailToLayout);
            if (!requireEmail(views.emailToLayout, sendTo))
                return;
        }

        // Only the variables for the chosen type get values; the rest stay null and are left out
        // of the JSON. For example, type "message" with text "Thanks" writes
        // confirmationMessageValue only, with no confirmationLinkValue or confirmationLinkPage.
        String confirmationType = views.visibilityWidget.getValue(false);
        String message = null;
        String link = null;
        String pageAlias = null;
        String sectionAlias = null;
        switch (confirmationType) {
            case "link":
                link = StringUtils.getText(views.linkValueLayout);
                if (!requireField(views.linkValueLayout, link))
                    return;
                if (!requireUrl(views.linkValueLayout, link))
                    return;
                break;
            case "linkpage":
                // The page picker has no text layout to mark, so a missing page is reported with a
                // toast. The section alias is not checked.
                if (StringUtils.isEmpty(views.pageLinkPicker.getPageAlias())) {
                    android.widget.Toast.makeText(context, R.string.page_not_informed, Toast.LENGTH_SHORT).show();
                    setSaving(false);
                    return;
                }
                pageAlias = views.pageLinkPicker.getPageAlias();
                sectionAlias = views.pageLinkPicker.getSectionAlias();
                break;
            default:
                message = StringUtils.getText(views.messageValueLayout);
                if (!requireField(views.messageValueLayout, message))
                    return;
                break;
        }

        String buttonLabel = StringUtils.getText(views.buttonLabelLayout);
        if (!requireField(views.buttonLabelLayout, buttonLabel))
            return;
        String msgRequired = StringUtils.getText(views.requiredMessageLayout);
        if (!requireField(views.requiredMessageLayout, msgRequired))
            return;
        String msgInvalid = StringUtils.getText(views.invalidMessageLayout);
        if (!requireField(views.invalidMessageLayout, msgInvalid))
            return;
        String msgError = StringUtils.getText(views.errorMessageLayout);
        if (!requireField(views.errorMessageLayout, msgError))
            return;

        // Flags start from the item's current visibility bits. The default bit is replaced by the
        // private box, and the shared bit is always set.
        PageFlags pageFlags = new PageFlags(pageItem.visibility);
        pageFlags.setDefault(views.privateCheckBox.isChecked());
        pageFlags.setShared(true);

        String jsonData = FormItemJson.buildJson(name, sendTo,
                confirmationType, message, link, pageAlias, sectionAlias,
                buttonLabel, msgRequired, msgInvalid, msgError,
                views.labelFontWidget.getOverrideFont(),
                views.fieldFontWidget.getOverrideFont(),
                views.instructionsFontWidget.getOverrideFont());
        // buildJson returns null on a JSON error, and saving then stops without writing anything.
        if (StringUtils.isEmpty(jsonData))
            return;

        if (isEdit) {
            // Every other field is copied from the loaded item; only the flags and the data JSON
            // are replaced.
            PageEntry pageEntry = new PageEntry(pageItem.pageId, pageItem.createDate, pageItem.timestamp, pageItem.type,
                    pageItem.parent, pageItem.order, pageFlags.getFlags(), jsonData, pageItem.ref, pageItem.state);

            // The save is started and registered with the disposables, and the fragment finishes
            // with the new entry straight away.
            addDisposable(FontTaskFactory.savePageAsync(context, pageEntry));
            Intent intent = new Intent();
            intent.putExtra("EXTRA_PAGE_ITEM", pageEntry);
            finishWithResult(intent);
        }
    }

    /**
     * Forwards the result to the page link picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        views.pageLinkPicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is a WidgetHost callback. It resolves a color by its resource name through the
     * AppSession instance.
     */
    @Override
    public int resolveName(String resourceName) {
        return AppSession.getInstance(getContext()).getColor(resourceName);
    }

    /**
     * Update confirmation type controls visibility.
     */
    private void updateConfirmationVisibility() {

        String type = views.visibilityWidget.getValue(false);

        // All three panels are hidden first, so exactly one is visible afterward whatever was
        // shown before.
        views.confirmationMessageDiv.setVisibility(View.GONE);
        views.confirmationLinkDiv.setVisibility(View.GONE);
        views.clickLinkPageDiv.setVisibility(View.GONE);

        switch (type) {
            case "link":
                views.confirmationLinkDiv.setVisibility(View.VISIBLE);
                if (StringUtils.getText(views.linkValueLayout) == null)
                    StringUtils.setText(views.linkValueLayout, "https://");
                break;
            case "linkpage":
                views.clickLinkPageDiv.setVisibility(View.VISIBLE);
                // When no page is chosen yet, selecting this type opens the picker immediately.
                if (StringUtils.isEmpty(views.pageLinkPicker.getPageAlias())) {
                    // open the page picker
                    views.pageLinkPicker.openPagePicker();
                }
                break;
            default:
                views.confirmationMessageDiv.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * This is created in onCreateView and is null before the view exists.
     */
    private FormViews views;

    /**
     * Looks up the layout's views and sets their starting state. The email field and all three
     * confirmation panels begin hidden.
     */
    private class FormViews {

        final TextInputLayout nameLayout;
        final CheckBox sendEmailCheckBox;
        final TextInputLayout emailToLayout;
        final CheckBox privateCheckBox;
        final SpinnerControl visibilityWidget;
        final LinearLayout confirmationMessageDiv;
        final LinearLayout confirmationLinkDiv;
        final LinearLayout clickLinkPageDiv;
        final TextInputLayout messageValueLayout;
        final TextInputLayout linkValueLayout;
        final LinkPageControl pageLinkPicker;

        final TextInputLayout buttonLabelLayout;
        final TextInputLayout requiredMessageLayout;
        final TextInputLayout invalidMessageLayout;
        final TextInputLayout errorMessageLayout;
        final FontWidget labelFontWidget;
        final FontWidget fieldFontWidget;
        final FontWidget instructionsFontWidget;

        FormViews(View rootView) {

            nameLayout = rootView.findViewById(R.id.edtName);

            sendEmailCheckBox = rootView.findViewById(R.id.chkSendEmail);
            // When checked, the email field appears and, if it is empty and the session has a user
            // email, is prefilled with it. Unchecking only hides the field and keeps its text.
            sendEmailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        emailToLayout.setVisibility(View.VISIBLE);
                        String emailTo = StringUtils.getText(emailToLayout);
                        if (StringUtils.isEmpty(emailTo)) {
                            // try to add default
                            AppSession accessStore = AppSession.getInstance(getContext());
                            String email = accessStore.getUserEmail();
                            if (email != null) {
                                StringUtils.setText(emailToLayout, email);
                            }
                        }
                    } else {
                        emailToLayout.setVisibility(View.GONE);
                    }
                }
            });
            sendEmailCheckBox.setChecked(false);
            emailToLayout = rootView.findViewById(R.id.edtEmailTo);
            emailToLayout.setVisibility(View.GONE);

            privateCheckBox = rootView.findViewById(R.id.chkVisibilityPrivate);
            // The confirmation type spinner; its value selects among the "link", "linkpage" and
            // default branches in onCreateView, saveItem and updateConfirmationVisibility.
            visibilityWidget = ControlFactory.createConfirmationSpinner(getContext(), rootView);

            // message confirmation - default

            confirmationMessageDiv = rootView.findViewById(R.id.divConfirmationMessage);
            confirmationMessageDiv.setVisibility(View.GONE);

            // link confirmation

            confirmationLinkDiv = rootView.findViewById(R.id.divConfirmationLink);
            confirmationLinkDiv.setVisibility(View.GONE);

            // link to page confirmation

            clickLinkPageDiv = rootView.findViewById(R.id.divClickLinkPage);
            clickLinkPageDiv.setVisibility(View.GONE);

            // ==

            messageValueLayout = rootView.findViewById(R.id.edtMessageValue);
            linkValueLayout = rootView.findViewById(R.id.edtLinkValue);
            // The picker is built on the page-link panel.
            pageLinkPicker = new LinkPageControl(clickLinkPageDiv);

            buttonLabelLayout = rootView.findViewById(R.id.edtBtnLabel);

            requiredMessageLayout = rootView.findViewById(R.id.edtMsgRequired);
            invalidMessageLayout = rootView.findViewById(R.id.edtMsgInvalid);
            errorMessageLayout = rootView.findViewById(R.id.edtMsgError);

            // fonts

            labelFontWidget = new FontWidget((ViewGroup) rootView.findViewById(R.id.widgetFormLabelFont),
                    R.string.label, LabelStyle.defaultFont(theme), FormItemFormFragment.this);
            // Each font widget gets a theme-based default font and this fragment as host.
            // onCreateView loads overrides into them, and saveItem reads them back with
            // getOverrideFont.
            fieldFontWidget = new FontWidget((ViewGroup) rootView.findViewById(R.id.widgetFormFieldFont),
                    R.string.field, ColorFactory.defaultFont(theme), FormItemFormFragment.this);
            instructionsFontWidget = new FontWidget((ViewGroup) rootView.findViewById(R.id.widgetFormInstructionsFont),
                    R.string.instructions, ErrorStyle.defaultFont(theme), FormItemFormFragment.this);
        }
    }

}
