/*
 * Reuses the text form row for phone items by giving the text row's constructor a different
 * layout. All binding and listeners come from FormTextListPage.
 */
package com.solnetix.builder.item.form.phone;

import android.content.Context;

import com.solnetix.builder.item.form.text.FormTextListPage;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;

/**
 * List row of a phone form item: the text row with a phone number input.
 */
public class FormPhoneListItem extends FormTextListPage {

    public FormPhoneListItem(Context context, PageList pageList, PageItemController.PageItemListener listener){
        super(context, pageList, listener, R.layout.fragment_form_phone_list);
    }
}
