/*
 * Renders a stored multi-line text field inside a page list. onBind reads the data JSON and the
 * resolved font styles to set the label, hint, help text, minimum line count and icon. It also
 * switches the input between builder editing and data entry. getValue, validate and onRefresh then
 * read, check and clear the entered text; validate uses the required flag that onBind sets.
 */
package com.solnetix.builder.item.form.textlong;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.solnetix.builder.com.FormEditText;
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

public class FormTextlongListItem extends FormItem {

    private final ListHolder holder;


    public FormTextlongListItem(Context context, PageList pageList, PageItemController.PageItemListener pageItemListener) {
        super(pageList, pageItemListener);
        // Inflated with pageList as the parent for layout parameters but not attached to it.
        View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_form_textlong_list, pageList, false);
        holder = new ListHolder(itemView);
    }


    /**
     * Outside edit mode all click and long-click listeners are removed, so the input works as
     * plain text entry. In edit mode with no listener, nothing is wired. Otherwise taps call
     * isItemAllowed, and long presses start a drag of the container tagged with the item type,
     * returning true to consume the press.
     */
    private void setListenersEnabled(boolean edit) {

        if(!edit){
            holder.valueInput.setOnClickListener(null);
            holder.container.setOnClickListener(null);
            holder.valueInput.setOnLongClickListener(null);
            holder.container.setOnLongClickListener(null);
        }
        else{

            if(getListener() == null)
                return;

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().isItemAllowed(pageList,item, null );

                }
            };

            holder.container.setOnClickListener(onClickListener);
            holder.valueInput.setOnClickListener(onClickListener);

            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PageDragListener.startLinkedSectionDrag(holder.container, item.type);
                    return true;
                }
            };
            holder.container.setOnLongClickListener(onLongClickListener);
            holder.valueInput.setOnLongClickListener(onLongClickListener);
        }

    }


    @Override
    public View getItemView() {
        return holder.itemView;
    }

    @Override
    public void onBind(final Context context, boolean isEdit) {
        // The callback's extra JSON is passed with the item to each style resolver.
        final JSONObject callbackJson = pageList.getCallback().getExtraJson();
        FontStyle fontStyleLabel,fontStyleValue, fontStyleMsg;

        // Stored in the inherited required field, which validate reads later.
        required = item.getDataJson().optBoolean("isRequired",false);

        fontStyleLabel = LabelStyle.resolve(item,callbackJson);
        fontStyleValue = ColorFactory.resolve(item,callbackJson);
        fontStyleMsg = ErrorStyle.resolve(item,callbackJson);

        int labelColor = getInt(fontStyleLabel.color);
        int valueColor  = getInt(fontStyleValue.color);

        //  LABEL
        label = item.getDataJson().optString("label","");
        // For example, label "Notes" on a required field shows as "Notes *".
        String labelText = label+(required?" *":"");

        String helpText = item.getDataJson().optString("help");
        String hintText = item.getDataJson().optString("hint");
        holder.labelView.setText(labelText);
        notifyTextBound(context,fontStyleLabel, holder.labelView);

        ColorStateList colorStateList = ColorStateList.valueOf(valueColor);
        ViewCompat.setBackgroundTintList(holder.valueInput,colorStateList);
        notifyTextBound(context,fontStyleValue, holder.valueInput);


        // Each bind clears earlier text, so a re-bound view starts empty.
        holder.valueInput.setText(null);

        // In edit mode the input cannot take focus, so taps reach the click listener; otherwise it
        // is focusable by touch for typing.
        if(!isEdit)
            holder.valueInput.setFocusableInTouchMode(true);
        else
            holder.valueInput.setFocusable(false);

        if(!StringUtils.isEmpty(hintText))
            holder.valueInput.setHint(hintText);
        else
            holder.valueInput.setHint(null);



        // Heights map to minimum lines: SMALL gives 2, LARGE gives 6, and anything else, including
        // a missing key, gives 4.
        String height = item.getDataJson().optString("height");
        switch (height){
            case "SMALL":
                holder.valueInput.setMinLines(2);
                break;
            case "LARGE":
                holder.valueInput.setMinLines(6);
                break;
            case "NORMAL":
            default:
                holder.valueInput.setMinLines(4);
                break;
        }


        // Help text shows only when it is non-empty; otherwise it is set to GONE and takes no
        // space.
        if(!StringUtils.isEmpty(helpText)){
            holder.helpView.setVisibility(View.VISIBLE);
            holder.helpView.setText(helpText) ;
            notifyTextBound(context,fontStyleMsg, holder.helpView);
        }
        else
            holder.helpView.setVisibility(View.GONE);


        //  ICON


        pageList.addDisposable(ImageLoader.bindIconObject(context,item.getDataJson(),  holder.iconView, labelColor));

        // Listener wiring follows the mode passed to onBind; see setListenersEnabled.
        setListenersEnabled(isEdit);

    }



    @Override
    protected void onRefresh() {
        // A refresh only clears the entered text.
        holder.valueInput.setText(null);
    }

    @Override
    protected String getValue() {
        // Trimmed, so input made only of whitespace counts as empty in validate.
        return holder.valueInput.getText().toString().trim();
    }

    @Override
    protected boolean validate(String message, String valueEmpty) {


        // Only a required field can fail: an empty trimmed value shows the message in msgView and
        // returns false; all other input passes.
        if(required && StringUtils.isEmpty(getValue()) ){
            holder.msgView.setVisibility(View.VISIBLE);
            holder.msgView.setText(message);
            return false;
        }



        return true;
    }


    private class ListHolder extends Holder{

        /**
         * The multi-line input whose text getValue reads and onRefresh clears.
         */
        final FormEditText valueInput;


        ListHolder(View itemView) {
            super(itemView);


            valueInput = itemView.findViewById(R.id.edtValue);

            valueInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                     // Typing hides a visible validation message, so the error clears on the first
                     // change after a failed validation.
                     if(msgView!=null && msgView.getVisibility() == View.VISIBLE)
                          msgView.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

        }


    }


}
