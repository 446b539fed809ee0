/*
 * Renders one form block on a page. onBind styles the header and submit button from the merged
 * style JSON, wires either edit-mode or live-mode listeners, and restores the expanded or
 * collapsed state stored in the STATE_COLLAPSE attribute. Expanding fetches the form's child
 * entries on an IO thread and passes them to the nested FormList. That list also builds the JSON
 * that submit sends through PageSyncer. The reply comes back on the main thread to showResult,
 * which shows an error or a confirmation, or follows a confirmation link. The loading and
 * submitting flags are reset on each bind, so each bind does at most one child load and keeps at
 * most one submission in flight.
 */
package com.solnetix.builder.item.page.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.font.widget.BorderDefaults;
import com.solnetix.builder.font.widget.ButtonFontDefaults;
import com.solnetix.builder.font.widget.ColorStyles;
import com.solnetix.builder.font.widget.CornerDefaults;
import com.solnetix.builder.font.widget.PageFont;
import com.solnetix.builder.sync.PageSyncer;
import com.solnetix.builder.page.FormList;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page controller for a form block. It is also the PageList.Callback of its own nested FormList,
 * so that list's child views and style lookups go through this object.
 */
public class FormItem extends PageItemController implements PageList.Callback {
    private final FormHolder holder;
    /**
     * Set to true once child items have been requested during this bind. Nothing clears it when
     * the load finishes, so later expands only show the list again without fetching.
     */
    private boolean loading;
    /**
     * True from the start of a submission until showResult runs or the form JSON comes back null.
     * A second tap in that window only shows a toast.
     */
    private boolean submitting;
    /**
     * Style JSON built lazily and cached by getExtraJson; null means it has not been computed yet.
     */
    private JSONObject formData;

    public FormItem(Context context, PageList pageList, FormActions actions) {
        super(pageList, actions);
        // The layout is inflated with attachToRoot false so the list can add the view itself. The
        // holder looks up every child view once.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_form_list_item_form, pageList, false);
        this.holder = new FormHolder(view);
    }

    @Override
    public void onBind(Context context, boolean isEditMode) {
        // Clearing both flags lets a rebind fetch children again and accept a new submission.
        loading = false;
        submitting = false;

        // Each style read takes the item together with the merged JSON from getExtraJson.
        int colorPrimary = getInt(PageFont.readColor(item, getExtraJson()));
        int colorSecondary = getInt(ColorStyles.readBackgroundColor(item, getExtraJson()));
        FontStyle fontValue = ButtonFontDefaults.readFontStyle(item, getExtraJson());
        String borderValue = BorderDefaults.readBorder(item, getExtraJson());
        String cornerValue = CornerDefaults.readCorner(item, getExtraJson());

        // The button font color also serves as the border stroke color below.
        int colorColorPrimary = getInt(fontValue.color);

        // "1" or no saved state means expanded
        boolean isExpanded = getAttribute("STATE_COLLAPSE") == null || getAttribute("STATE_COLLAPSE").equals("1");

        // Resets visibility left from an earlier result, since a shown confirmation hides both the
        // list and the button.
        holder.formList.setVisibility(View.VISIBLE);
        holder.submitButton.setVisibility(View.VISIBLE);
        holder.confirmationText.setVisibility(View.GONE);
        holder.errorText.setVisibility(View.GONE);

        holder.formList.setCallback(this);
        holder.formList.setDisposables(pageList.getDisposables());
        holder.formList.setPageItem(item);
        holder.formList.setEditMode(isEditMode);

        // In edit mode the header row shows the form's name, and tapping it toggles expand and
        // collapse. Outside edit mode the header is hidden, so no tap toggles the form.
        if (isEditMode) {
            holder.buttonContainer.setVisibility(View.VISIBLE);
            String name = item.getDataJson().optString("name", "");
            holder.formList.setTag(name);
            holder.nameText.setText(name);
            holder.nameText.setTextColor(colorPrimary);
            holder.subtitleText.setTextColor(colorPrimary);
            holder.image.setColorFilter(colorPrimary);
            holder.expandIcon.setImageResource(R.drawable.ic_expand_less_black_18dp);
            holder.buttonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FormItem.this.toggle(view.getContext(), isEditMode);
                }
            });
        } else {
            holder.buttonContainer.setVisibility(View.GONE);
        }

        // Non-empty page flags show the content; empty flags hide it and show the private icon
        // instead. expand and collapse later set contentContainer again.
        if (!item.getPageFlags().isEmpty()) {
            holder.contentContainer.setVisibility(View.VISIBLE);
        } else {
            holder.contentContainer.setVisibility(View.GONE);
        }

        if (item.getPageFlags().isEmpty()) {
            holder.privateIcon.setVisibility(View.VISIBLE);
            holder.privateIcon.setColorFilter(colorPrimary);
        } else {
            holder.privateIcon.setVisibility(View.GONE);
        }


        // In edit mode, setupActions gives the submit button an edit action, and the non-edit
        // branch below leaves that listener in place.
        setupActions(isEditMode);

        holder.progressBar.setVisibility(View.GONE);
        holder.submitButton.setVisibility(View.VISIBLE);

        // When this view gains focus, the soft keyboard is hidden.
        holder.tabStopper.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    StringUtils.hideKeyboard(view.getContext(), view);
            }
        });

        String btnLabel = item.getDataJson().optString("btnLabel", ">");
        holder.submitButton.setText(btnLabel);

        if (!isEditMode) {
            holder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FormItem.this.submit(view.getContext());
                }
            });
        }

        float density = context.getResources().getDisplayMetrics().density;
        notifyTextBound(context, fontValue, holder.submitButton);

        // mutate is called first so the color, stroke and radius changes stay on this button and
        // do not reach other views that use btn_page.
        Drawable background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.btn_page);
        if (background != null) {
            background = background.mutate();
            GradientDrawable drawable;
            // The resource must be a GradientDrawable, or a RippleDrawable whose first layer is
            // one; any other type fails the cast.
            if (background instanceof RippleDrawable) {
                drawable = (GradientDrawable) ((RippleDrawable) background).getDrawable(0);
            } else {
                drawable = (GradientDrawable) background;
            }
            drawable.setColor(colorSecondary);

            // Border sizes are in dp and scaled by density; an unknown value keeps a zero-width
            // stroke. Example: BORDER_MEDIUM at density 2.0 gives (int)(3 * 2.0) = 6 px.
            float borderWidth = 0;
            switch (borderValue) {
                case "BORDER_SMALL":
                    borderWidth = 1.5f;
                    break;
                case "BORDER_MEDIUM":
                    borderWidth = 3;
                    break;
                case "BORDER_LARGE":
                    borderWidth = 5;
                    break;
            }
            drawable.setStroke((int) (borderWidth * density), colorColorPrimary);

            // Corner radii are also in dp. CORNER_ROUNDED_SMALL at density 2.75 gives 13.75, which
            // is truncated to 13 px; an unknown value gives square corners.
            float cornerRadius = 0;
            switch (cornerValue) {
                case "CORNER_ROUNDED_SMALL":
                    cornerRadius = 5;
                    break;
                case "CORNER_ROUNDED_MEDIUM":
                    cornerRadius = 15;
                    break;
                case "CORNER_ROUNDED_LARGE":
                    cornerRadius = 150;
                    break;
            }
            drawable.setCornerRadius((int) (cornerRadius * density));

            holder.submitButton.setBackground(background);
        }
        // Padding is 12 dp top and bottom and 16 dp at the sides, which is 36 and 48 px at density
        // 3.
        int buttonPaddingTB = (int) (12 * density);
        int buttonPaddingRtL = (int) (16 * density);
        holder.submitButton.setPadding(buttonPaddingRtL, buttonPaddingTB, buttonPaddingRtL, buttonPaddingTB);
        holder.expandIcon.setVisibility(View.VISIBLE);
        holder.expandIcon.setColorFilter(colorPrimary);

        // Restores the saved state; expanding also starts the child load.
        if (isExpanded) {
            expand(context, isEditMode);
        } else {
            collapse();
        }


        // Message text uses the primary color, and both messages start hidden.
        holder.confirmationText.setVisibility(View.GONE);
        holder.confirmationText.setTextColor(colorPrimary);


        holder.errorText.setVisibility(View.GONE);
    }

    /**
     * Sends the form. buildFormJson gets the item's own required and invalid messages, or the app
     * strings when those are absent. A null result sends nothing and clears submitting so the user
     * can try again.
     */
    private void submit(final Context context) {
        if (submitting) {
            Toast.makeText(context, R.string.processing, Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        holder.confirmationText.setVisibility(View.GONE);
        holder.errorText.setVisibility(View.GONE);

        final String msgRequired = item.getDataJson().optString("msgRequired", context.getResources().getString(R.string.required));
        final String msgInvalid = item.getDataJson().optString("msgInvalid", context.getResources().getString(R.string.invalid));
        final String formJson = holder.formList.buildFormJson(msgRequired, msgInvalid);

        // Background work uses the application context, while the result callback still uses the
        // given context to show messages.
        final Context appContext = context.getApplicationContext();
        if (formJson != null) {
            holder.progressBar.setVisibility(View.VISIBLE);
            pageList.addDisposable(Single.create(new SingleOnSubscribe<String>() {
                @Override
                public void subscribe(SingleEmitter<String> emitter) {
                    try {
                        // A network IOException becomes the result "error_network", which
                        // showResult handles like any other reply that is not OK.
                        emitter.onSuccess(PageSyncer.submitForm(appContext, item.pageId, formJson));
                    } catch (IOException ex) {
                        emitter.onSuccess("error_network");
                        ex.printStackTrace();
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String htmlResponse) {
                            // Runs on the main thread because of observeOn.
                            FormItem.this.showResult(context, htmlResponse);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Other failures are logged and shown as an error, which also hides
                            // the progress bar and clears submitting.
                            Crashlytics.logException(throwable);
                            FormItem.this.showResult(context, "error");
                        }
                    })
            );
        } else {
            submitting = false;
        }

    }

    /**
     * Applies a submission reply. "OK" means success; any other string shows msgError, or the
     * app's error string when msgError is empty; null shows nothing. In every case the progress
     * bar is hidden and submitting is cleared at the end.
     */
    private void showResult(Context context, String htmlResponse) {
        holder.errorText.setVisibility(View.GONE);
        holder.confirmationText.setVisibility(View.GONE);

        if (htmlResponse == null) {
            // NOOP
        } else if (!htmlResponse.equals("OK")) {
            String msgError = item.getDataJson().optString("msgError");
            if (msgError == null || msgError.isEmpty())
                msgError = context.getResources().getString(R.string.error);
            holder.errorText.setText(msgError);
            holder.errorText.setVisibility(View.VISIBLE);
        } else {
            // On success the fields are refreshed before the confirmation is chosen.
            holder.formList.refreshItems();

            String confirmationType = item.getDataJson().optString("confirmationType", "");
            // An empty or unknown confirmationType falls through to the message branch, which
            // hides the form and button until the next bind. The link branches leave the form
            // visible.
            switch (confirmationType) {
                case "link":
                    String confirmationLinkValue = item.getDataJson().optString("confirmationLinkValue");
                    // An empty link opens nothing.
                    if (!StringUtils.isEmpty(confirmationLinkValue)) {
                        StringUtils.openUrl(context, confirmationLinkValue);
                    }
                    break;
                case "linkpage":
                    // optJSONObject returns null when the key is missing or is not an object, and
                    // in that case no page is opened.
                    JSONObject confirmationLinkPage = item.getDataJson().optJSONObject("confirmationLinkPage");
                    if (getListener() != null && confirmationLinkPage != null) {
                        // The page and section aliases go to the listener; a missing alias is
                        // passed as null.
                        getListener().onAttributeChanged(confirmationLinkPage.optString("pageAlias", null), confirmationLinkPage.optString("sectionAlias", null));
                    }
                    break;
                default:
                    holder.formList.setVisibility(View.GONE);
                    holder.submitButton.setVisibility(View.GONE);

                    String msgValue = item.getDataJson().optString("confirmationMessageValue");
                    if (msgValue == null || msgValue.isEmpty())
                        msgValue = context.getResources().getString(R.string.confirmation_default_message);
                    holder.confirmationText.setText(msgValue);

                    holder.confirmationText.setVisibility(View.VISIBLE);
                    break;
            }
        }

        holder.progressBar.setVisibility(View.GONE);
        submitting = false;
    }

    /**
     * Shows the form, hides the name label, saves "1" and calls load. load does nothing if
     * children were already requested during this bind.
     */
    private void expand(Context context, boolean isEditMode) {
        holder.formList.setVisibility(View.VISIBLE);
        holder.contentContainer.setVisibility(View.VISIBLE);
        holder.nameText.setVisibility(View.GONE);
        holder.expandIcon.setImageResource(R.drawable.ic_expand_less_black_18dp);
        putAttribute("STATE_COLLAPSE", "1");
        load(context, isEditMode);
    }

    /**
     * Decides from contentContainer's visibility, not from the saved attribute.
     */
    private void toggle(final Context context, final boolean isEditMode) {
        if (holder.contentContainer.getVisibility() == View.GONE) {
            expand(context, isEditMode);
        } else {
            collapse();
        }
    }

    /**
     * Saves "0" so the next bind restores the collapsed state; children already loaded stay in the
     * hidden list.
     */
    private void collapse() {
        holder.formList.setVisibility(View.GONE);
        holder.contentContainer.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);
        holder.expandIcon.setImageResource(R.drawable.ic_expand_more_black_18dp);
        putAttribute("STATE_COLLAPSE", "0");
    }

    private void load(Context context, boolean isEditMode) {
        if (loading) return;
        loading = true;
        loadChildItems(context, item, isEditMode);
    }

    /**
     * Fetches child entries through the listener on an IO thread, using an empty list when there
     * is no listener, and hands them to the form list on the main thread. A null list is ignored
     * and errors are only logged, so in those cases the form stays empty.
     */
    private void loadChildItems(final Context context, final PageEntry pageItem, final boolean isEditMode) {
        final Context appContext = context.getApplicationContext();
        pageList.addDisposable(Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<PageEntry>> emitter) {
                // getListener is read on the IO thread when the Single is subscribed.
                if (getListener() != null) {
                    emitter.onSuccess(getListener().getChildItems(appContext, pageItem, isEditMode));
                } else {
                    emitter.onSuccess(new ArrayList<PageEntry>());
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<PageEntry>>() {
                    @Override
                    public void accept(ArrayList<PageEntry> childItems) {
                        if (childItems == null) {
                            // NOOP
                        } else {
                            if (holder != null && holder.formList != null)
                                holder.formList.setItems(childItems, true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                })
        );
    }

    /**
     * Child views of the form are created by the outer page list's callback, in the same way as
     * top-level items.
     */
    @Override
    public PageItemController createItemView(final PageList context, final String type) {
        return pageList.getCallback().createItemView(context, type);
    }

    /**
     * Wires the edit-mode controls. Outside edit mode it hides the controls and clears their
     * listeners. In edit mode with no listener it returns and leaves the controls as they were.
     */
    private void setupActions(boolean isEditMode) {
        if (!isEditMode) {
            // Hide the edit controls outside edit mode
            holder.editButton.setVisibility(View.GONE);
            holder.editButton.setOnClickListener(null);
            holder.addFieldButton.setVisibility(View.GONE);
            holder.addFieldButton.setOnClickListener(null);

            holder.buttonContainer.setOnLongClickListener(null);

            return;
        }
        if (getListener() == null) return;


        holder.editButton.setVisibility(View.VISIBLE);
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit taps and submit taps both go to isItemAllowed with a null third argument.
                getListener().isItemAllowed(pageList, item, null);
            }
        });

        holder.addFieldButton.setVisibility(View.VISIBLE);
        holder.addFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FormActions) FormItem.this.getListener()).addField();
            }
        });

        // In edit mode the submit button does not send the form.
        holder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().isItemAllowed(pageList, item, null);
            }
        });


        // Set item drag action
        holder.buttonContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press on the header starts a drag for this item's type; returning true
                // consumes the press.
                PageDragListener.startItemDragDefaultColor(view, item.type);
                return true;
            }
        });
    }

    /**
     * Returns the nested list only while it is visible, so a collapsed form or a shown
     * confirmation exposes no list.
     */
    @Override
    public PageList getPageList() {
        return this.holder.formList.getVisibility() == View.VISIBLE ? this.holder.formList : null;
    }

    /**
     * Adds the form list's own top to the offset computed between the item view and the list.
     */
    @Override
    public int getExtraHeight() {
        return computeOffsetTop(holder.itemView, holder.formList) + holder.formList.getTop();
    }

    /**
     * Cached after the first call. With no non-empty style merge JSON, the parent's object itself
     * is returned. Otherwise the parent's object is copied through a string round trip so the
     * merge leaves it untouched. If parsing throws, the parent's object stays cached.
     */
    @Override
    public JSONObject getExtraJson() {
        if (formData == null) {
            formData = pageList.getCallback().getExtraJson();
            JSONObject styleMergeJson = this.item.getStyleMergeJson();
            if (styleMergeJson != null && styleMergeJson.length() > 0) {
                try {
                    // Merge the item's own style into a copy of the parent's
                    formData = new JSONObject(this.formData.toString());
                    StringUtils.mergeJson(formData, styleMergeJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return formData;
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    /**
     * Listener type passed to the constructor; addField is called when the add-field button is
     * tapped in edit mode.
     */
    public interface FormActions extends PageItemListener {
        void addField();
    }

    /**
     * Looks up each child view once; the edit and add-field buttons start hidden until
     * setupActions shows them.
     */
    private class FormHolder extends ItemViewHolder {
        final ImageView editButton;
        final TextView addFieldButton;
        final ImageView privateIcon;
        final LinearLayout contentContainer;
        final LinearLayout buttonContainer;
        final TextView nameText;
        final TextView subtitleText;
        final ImageView image;
        final ImageView expandIcon;
        final TextView confirmationText;
        final TextView errorText;
        final AppCompatButton submitButton;
        final ProgressBar progressBar;
        final View tabStopper;
        final FormList formList;

        FormHolder(View itemView) {
            super(itemView);
            editButton = (ImageView) itemView.findViewById(R.id.btnItemEdit);
            editButton.setVisibility(View.GONE);
            addFieldButton = (TextView) itemView.findViewById(R.id.btnAddField);
            addFieldButton.setVisibility(View.GONE);
            privateIcon = (ImageView) itemView.findViewById(R.id.imgPrivate);
            contentContainer = (LinearLayout) itemView.findViewById(R.id.divContent);
            buttonContainer = (LinearLayout) itemView.findViewById(R.id.divButton);
            nameText = (TextView) itemView.findViewById(R.id.txtName);
            subtitleText = (TextView) itemView.findViewById(R.id.txtSubtitle);
            image = (ImageView) itemView.findViewById(R.id.img);
            expandIcon = (ImageView) itemView.findViewById(R.id.imgExpand);
            confirmationText = (TextView) itemView.findViewById(R.id.txtMsgConfirmation);
            errorText = (TextView) itemView.findViewById(R.id.txtMsgError);
            submitButton = (AppCompatButton) itemView.findViewById(R.id.btnSubmit);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            tabStopper = itemView.findViewById(R.id.tabStopper);
            formList = (FormList) itemView.findViewById(R.id.formList);
        }
    }
}
