/*
 * Shows a link field as a row in a page list. The constructor inflates the row and its holder.
 * onBind reads the item JSON and the list's global style config to set the label, hint, help text,
 * colors and icon, then wires or clears the click and drag listeners according to selectable mode.
 * getValue and validate serve form submission, and the required error hides again as soon as the
 * user types.
 */
package com.solnetix.builder.item.form.link;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.com.FormEditText;
import com.solnetix.builder.font.widget.ColorFactory;
import com.solnetix.builder.font.widget.ErrorStyle;
import com.solnetix.builder.font.widget.LabelStyle;
import com.solnetix.builder.page.FormItem;
import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.builder.page.image.ImageLoader;
import com.solnetix.wb.R;

import org.json.JSONObject;

public class FormLinkPage extends FormItem {

    /**
     * Created once in the constructor and reused on every bind, so onBind resets the text, hint
     * and help visibility it sets.
     */
    private final FormLinkPage.ValueHolder holder;

    public FormLinkPage(Context context, PageList pageList, PageItemController.PageItemListener listener) {
        super(pageList, listener);
        View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_form_link_list, pageList, false);
        holder = new FormLinkPage.ValueHolder(itemView);
    }

    private void setListenersEnabled(boolean enabled) {
        // Disabling clears the click and long-click listeners on both the container and the input.
        if (!enabled) {
            holder.valueInput.setOnClickListener(null);
            holder.container.setOnClickListener(null);
            holder.valueInput.setOnLongClickListener(null);
            holder.container.setOnLongClickListener(null);
            holder.container.setOnLongClickListener(null);
        } else {
            // With no listener nothing is wired; handlers set by an earlier bind are left as they
            // were.
            if (getListener() == null) return;
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap asks the listener whether the item may be selected, passing the list
                    // and the item with null as the third argument.
                    getListener().isItemAllowed(pageList, item, null);
                }
            };
            holder.container.setOnClickListener(clickListener);
            holder.valueInput.setOnClickListener(clickListener);

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press starts a drag of the whole container tagged with the item type,
                    // and returning true consumes the event.
                    PageDragListener.startLinkedSectionDrag(holder.container, item.type);
                    return true;
                }
            };

            holder.container.setOnLongClickListener(longClickListener);
            holder.valueInput.setOnLongClickListener(longClickListener);
        }
    }

    @Override
    public void onBind(Context context, boolean selectable) {
        JSONObject globalConfig = pageList.getCallback().getExtraJson();
        // required is read fresh on each bind and used later by validate.
        required = item.getDataJson().optBoolean("isRequired", false);

        FontStyle labelFont = LabelStyle.resolve(item, globalConfig);
        FontStyle valueFont = ColorFactory.resolve(item, globalConfig);
        FontStyle messageFont = ErrorStyle.resolve(item, globalConfig);

        // The label color is kept for tinting the icon below; the value color tints the input.
        int labelTextColor = getInt(labelFont.color);
        int valueTextColor = getInt(valueFont.color);

        label = item.getDataJson().optString("label", "");
        // The asterisk marks a required field; for example label "Website" with isRequired true
        // shows "Website *".
        String labelText = label + (required ? " *" : "");
        // optString without a default returns an empty string for a missing key, which the isEmpty
        // checks below treat as no hint or no help.
        String help = item.getDataJson().optString("help");
        String hint = item.getDataJson().optString("hint");

        holder.labelView.setText(labelText);
        notifyTextBound(context, labelFont, holder.labelView);

        // tint the input with the value color
        ColorStateList colorStateList = ColorStateList.valueOf(valueTextColor);
        ViewCompat.setBackgroundTintList(holder.valueInput, colorStateList);
        notifyTextBound(context, valueFont, holder.valueInput);

        // Clears any text typed into the reused input during an earlier bind.
        holder.valueInput.setText(null);
        // In non-selectable mode the input takes focus on touch so the user can type; in
        // selectable mode it is not focusable, and taps go through the click listeners set below.
        if (!selectable) {
            holder.valueInput.setFocusableInTouchMode(true);
        } else {
            holder.valueInput.setFocusable(false);
        }

        // Clearing the hint when it is absent keeps an earlier item's hint from staying on the
        // reused view.
        if (!StringUtils.isEmpty(hint)) {
            holder.valueInput.setHint(hint);
        } else {
            holder.valueInput.setHint(null);
        }

        // Help text is shown and styled only when present; otherwise GONE removes the view from
        // the layout.
        if (!StringUtils.isEmpty(help)) {
            holder.helpView.setVisibility(View.VISIBLE);
            holder.helpView.setText(help);
            notifyTextBound(context, messageFont, holder.helpView);
        } else {
            holder.helpView.setVisibility(View.GONE);
        }

        // The icon comes from the item JSON, tinted with the label color, and the page list tracks
        // its load as a disposable.
        pageList.addDisposable(ImageLoader.bindIconObject(context, item.getDataJson(), holder.iconView, labelTextColor));
        setListenersEnabled(selectable);

    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    @Override
    protected String getValue() {
        // The value is trimmed, so an input of only spaces counts as empty during validation.
        return holder.valueInput.getText().toString().trim();
    }

    @Override
    protected boolean validate(String requiredMsg, String wrongEntryMsg) {
        // Only a required field with an empty value fails: the message view shows requiredMsg and
        // false is returned.
        if (required && StringUtils.isEmpty(getValue())) {
            holder.msgView.setVisibility(View.VISIBLE);
            holder.msgView.setText(requiredMsg);
            return false;
        }
        return true;
    }

    /**
     * Extends the shared form holder with the value input and its error-hiding watcher.
     */
    private class ValueHolder extends FormItem.Holder {

        final FormEditText valueInput;

        ValueHolder(View view) {
            super(view);

            valueInput = view.findViewById(R.id.edtValue);
            valueInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // holder here is the outer field, which is assigned only after this
                    // constructor returns; the watcher reads it later, when the text changes.
                    if (holder.msgView != null && holder.msgView.getVisibility() == View.VISIBLE) {
                        holder.msgView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });

        }

    }

}
