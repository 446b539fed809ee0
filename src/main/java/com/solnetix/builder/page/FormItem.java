/*
 * Base controller for form fields. FormList calls validate, getValue and onRefresh on each enabled
 * item, and the defaults here are invalid, no value and no-op, so any enabled field that doesn't
 * override validate makes buildFormJson return null.
 */
package com.solnetix.builder.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solnetix.wb.R;

public class FormItem extends PageItemController  {

    public String label;
    //  Controls if this view is required
    public boolean required = false;

    public FormItem(PageList parent, PageItemController.PageItemListener pageListener) {
        super(parent, pageListener);

    }

    protected boolean validate(@Nullable String errorColor, @Nullable String errorMsg) {
        return false;
    }

    protected String getValue() {
        return null;
    }

    protected void onRefresh()  {}


    /**
     * Inner, non-static holder, so it needs an enclosing FormItem; the layout must contain txtMsg,
     * since msgView is used at once and a missing one throws NullPointerException.
     */
    public class Holder extends PageItemController.ItemViewHolder {

        public final LinearLayout container;
        public final TextView labelView;
        public final TextView helpView;
        public final ImageView iconView;
        public final TextView msgView;

        public Holder(View v)
        {
            super(v);
            this.container = (LinearLayout)v.findViewById(R.id.container);
            this.labelView = (TextView)v.findViewById(R.id.txtLabel);
            this.helpView = (TextView) v.findViewById(R.id.txtHelp);
            this.iconView = (ImageView)v.findViewById(R.id.imgIcon);
            this.msgView = (TextView)v.findViewById(R.id.txtMsg);

            this.msgView.setVisibility(View.GONE);

        }


    }
}
