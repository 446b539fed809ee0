/*
 * Renders a stored text field as a live form row: a label marked with an asterisk when required,
 * an edit box with optional hint, optional help text and an icon. onBind restyles the row from the
 * item's JSON and the page's global style and clears any typed value. getValue returns the trimmed
 * input, and validate shows the required error. In interactive mode, the edit box does not take
 * focus, and taps and long presses on it or the container go to the row listener.
 */
package com.solnetix.builder.item.form.text;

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

public class FormTextListPage extends FormItem {

    private final FormTextListHolder holder;

    public FormTextListPage(Context context, PageList pageList, PageItemController.PageItemListener listener){
        // The plain text row uses the text list layout; subclasses pass their own layout through
        // the protected constructor.
        this(context, pageList, listener, R.layout.fragment_form_text_list);
    }

    /**
     * For the phone and number rows, which differ from the text row only in their layout's input
     * type.
     */
    protected FormTextListPage(Context context, PageList pageList, PageItemController.PageItemListener listener, int layoutId){
        super(pageList, listener);
        View itemView = LayoutInflater.from(context).inflate(layoutId, pageList, false);
        holder = new FormTextListHolder(itemView);
    }

    private void bindListeners(boolean interactive){
        // bind listeners
        if (!interactive){
            // Non-interactive mode strips the click and long-click listeners from both the edit
            // box and the container.
            holder.editText.setOnClickListener(null);
            holder.container.setOnClickListener(null);
            holder.editText.setOnLongClickListener(null);
            holder.container.setOnLongClickListener(null);
            holder.container.setOnLongClickListener(null);
        } else {
            // Interactive mode installs listeners only when a listener exists.
            if (getListener() == null) return;
            View.OnClickListener itemClick = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // A tap asks the listener whether this item may be acted on, passing null as
                    // the third argument.
                    getListener().isItemAllowed(pageList, item, null);
                }
            };
            holder.container.setOnClickListener(itemClick);
            // The same handlers go on the edit box because it does not take focus in this mode, so
            // its taps would not otherwise reach the row.
            holder.editText.setOnClickListener(itemClick);

            View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press starts a drag of the row tagged with the item type and consumes
                    // the event.
                    PageDragListener.startLinkedSectionDrag(holder.container, item.type);
                    return true;
                }
            };
            holder.container.setOnLongClickListener(itemLongClick);
            holder.editText.setOnLongClickListener(itemLongClick);
        }
    }

    @Override
    public void onBind(Context context, boolean interactive) {
        JSONObject globalStyle = pageList.getCallback().getExtraJson();
        // The required flag and label go into the FormItem fields that validate and the base class
        // read.
        required = item.getDataJson().optBoolean("isRequired", false);
        FontStyle labelStyle = LabelStyle.resolve(item, globalStyle);
        FontStyle editStyle = ColorFactory.resolve(item, globalStyle);
        FontStyle msgStyle = ErrorStyle.resolve(item, globalStyle);
        int labelColor = getInt(labelStyle.color);
        int editColor = getInt(editStyle.color);
        label = item.getDataJson().optString("label", "");
        // The label view is always shown here, even when the label is empty and only " *" or
        // nothing remains.
        String labelText = label + (required ? " *" : "");
        String help = item.getDataJson().optString("help");
        String hint = item.getDataJson().optString("hint");

        // set initial value
        holder.labelView.setText(labelText);
        notifyTextBound(context, labelStyle, holder.labelView);
        ColorStateList color = ColorStateList.valueOf(editColor);
        ViewCompat.setBackgroundTintList(holder.editText, color);
        notifyTextBound(context, editStyle, holder.editText);
        // Clearing the text on each bind keeps a reused row from showing an earlier value.
        holder.editText.setText(null);
        // Outside interactive mode, the box can take focus on touch so the user can type;
        // interactive mode removes focus so taps go to the row handlers.
        if (!interactive){
            holder.editText.setFocusableInTouchMode(true);
        } else {
            holder.editText.setFocusable(false);
        }
        // handle hint
        if (!StringUtils.isEmpty(hint)){
            // A stored hint replaces the layout's hint, and a missing one clears it.
            holder.editText.setHint(hint);
        } else {
            holder.editText.setHint(null);
        }

        // handle help message
        if (!StringUtils.isEmpty(help)){
            holder.helpView.setVisibility(View.VISIBLE);
            holder.helpView.setText(help);
            notifyTextBound(context, msgStyle, holder.helpView);
        } else {
            holder.helpView.setVisibility(View.GONE);
        }

        // get icon
        pageList.addDisposable(ImageLoader.bindIconObject(context, item.getDataJson(), holder.iconView, labelColor));

        // bind listeners
        bindListeners(interactive);
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }

    @Override
    protected void onRefresh() {
        // A refresh empties the box, so getValue then returns an empty string.
        holder.editText.setText(null);
    }

    @Override
    protected String getValue() {
        // Trimming means input of only spaces counts as empty, so a required field with "   "
        // fails validate.
        return holder.editText.getText().toString().trim();
    }

    @Override
    protected boolean validate(String errReq, String errInvalid) {
        // A required field with empty or blank input shows errReq and fails; an optional field
        // always passes.
        if (required && StringUtils.isEmpty(getValue())){
            holder.msgView.setVisibility(View.VISIBLE);
            holder.msgView.setText(errReq);
            return false;
        }
        return true;
    }

    private class FormTextListHolder extends Holder{
        final FormEditText editText;

        FormTextListHolder(View itemView) {
            super(itemView);
            editText = (FormEditText) itemView.findViewById(R.id.edtValue);
            // Typing hides a validation message that is showing. holder here is the outer field,
            // which is set when this constructor returns, before any text can change.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (holder.msgView != null && holder.msgView.getVisibility()==View.VISIBLE){
                        holder.msgView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
}
