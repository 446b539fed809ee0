/*
 * Holds a list row inflated from its own layout without attaching it to the list, and has no
 * listener; binding may resize the row and clear its background.
 */
package com.solnetix.builder.page;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.solnetix.wb.R;

public class NewItemController extends PageItemController {

    private final View inflatedView;

    public NewItemController(Context context, PageList pageList) {
        super(pageList, null);
        inflatedView = LayoutInflater.from(context).inflate(R.layout.fragment_page_list_new_item, pageList, false);
    }

    @Override
    protected void onBind(Context context, boolean isDragging) {
        // syncState is used as a pixel height, and PageDragListener sets it to the snapshot height
        // on its move placeholder so the gap matches the dragged row; zero or less keeps the
        // layout's height.
        if (item.syncState > 0) {
            inflatedView.getLayoutParams().height = item.syncState;
            inflatedView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View getItemView() {
        return inflatedView;
    }
}
