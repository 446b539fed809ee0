/*
 * Renders a stored radio field as a live form row: one radio button per line of the items text, a
 * label marked with an asterisk when required, optional help text and an icon. onBind rebuilds the
 * row from the item's JSON and the page's global style. getValue maps the checked button id back
 * to its option text, and validate shows the required error. In interactive mode, taps and long
 * presses go to the row's container listeners rather than to the buttons.
 */
package com.solnetix.builder.item.form.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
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

public class FormRadioListPage extends FormItem {

    /**
     * Options from the latest onBind; getValue indexes it by button id.
     */
    private String[] items;
    private final FormRadioListHolder holder;

    public FormRadioListPage(Context context, PageList pageList, PageItemController.PageItemListener listener){
        super(pageList, listener);
        View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_form_radio_list, pageList, false);
        holder = new FormRadioListHolder(itemView);
    }

    /**
     * Non-interactive mode clears the container's listeners; interactive mode installs them only
     * when a listener exists.
     */
    private void bindListeners(boolean interactive){
        if (!interactive){
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
            holder.container.setOnLongClickListener(null);
        } else {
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
        }
    }

    @Override
    public void onBind(Context context, boolean interactive) {
        JSONObject globalStyle = pageList.getCallback().getExtraJson();
        // The required flag and label are stored in the FormItem fields so that validate and the
        // base class can read them.
        required = item.getDataJson().optBoolean("isRequired", false);
        FontStyle labelStyle = LabelStyle.resolve(item, globalStyle);
        FontStyle editStyle = ColorFactory.resolve(item, globalStyle);
        FontStyle msgStyle = ErrorStyle.resolve(item, globalStyle);
        int labelColor = getInt(labelStyle.color);
        int editColor = getInt(editStyle.color);
        label = item.getDataJson().optString("label", "");
        // The label text is never empty when the field is required, so the label view is hidden
        // only for an unlabelled, optional field.
        String labelText = label + (required ? " *" : "");
        String help = item.getDataJson().optString("help");
        // Missing items give an empty string, which splits into one empty option; trailing
        // newlines are dropped, so A, newline, B, newline gives two options.
        items = item.getDataJson().optString("items").split("\n");

        ColorStateList color = ColorStateList.valueOf(editColor);
        // Old buttons are removed and the listener is detached while the buttons are rebuilt, then
        // reattached below.
        holder.radioGroup.removeAllViews();
        holder.radioGroup.setOnCheckedChangeListener(null);
        for (int i=0; i < items.length; i++){
            RadioButton radioButton = new AppCompatRadioButton(context);
            // The id equals the option's index, which is how getValue finds the text: checking
            // button 2 returns items[2].
            radioButton.setId(i);
            radioButton.setText(items[i]);
            notifyTextBound(context, editStyle, radioButton);
            // Interactive rows make the buttons unclickable, leaving taps to the container
            // listeners.
            if (!interactive){
                radioButton.setClickable(true);
            } else {
                radioButton.setClickable(false);
            }
            CompoundButtonCompat.setButtonTintList(radioButton, color);
            holder.radioGroup.addView(radioButton);
        }
        // Any change of selection hides a validation message that is showing.
        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (holder.msgView != null && holder.msgView.getVisibility() == View.VISIBLE){
                    holder.msgView.setVisibility(View.GONE);
                }
            }
        });

        if (!labelText.isEmpty()){
            holder.labelView.setVisibility(View.VISIBLE);
            holder.labelView.setText(labelText);
            notifyTextBound(context, labelStyle, holder.labelView);
        } else {
            holder.labelView.setVisibility(View.GONE);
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
        // A refresh selects the first option (id 0), so getValue then returns items[0].
        holder.radioGroup.check(0);
    }

    @Override
    protected String getValue() {
        // The id is -1 when nothing is checked; the length check also rejects an id left over from
        // a longer earlier option list.
        int id = holder.radioGroup.getCheckedRadioButtonId();
        if (items!=null && id!=-1 && id < items.length){
            return items[id];
        }
        return null;
    }

    @Override
    protected boolean validate(String errReq, String errInvalid) {
        // A required field with no selection shows errReq and fails; an optional field always
        // passes.
        if (required && StringUtils.isEmpty(getValue())){
            holder.msgView.setVisibility(View.VISIBLE);
            holder.msgView.setText(errReq);
            return false;
        }
        return true;
    }

    private class FormRadioListHolder extends Holder{

        final RadioGroup radioGroup;

        FormRadioListHolder(View itemView) {
            super(itemView);
            // The other views used by onBind come from the FormItem Holder base class.
            radioGroup = (RadioGroup) itemView.findViewById(R.id.rdItems);
        }
    }
}
