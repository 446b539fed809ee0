/*
 * Text field that refuses drags whose local state is a DragHandler.DragPayload. Returning false on
 * ACTION_DRAG_STARTED means the view receives no further events for that drag; other drags get the
 * default handling.
 */
package com.solnetix.builder.com;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.solnetix.builder.page.DragHandler;

public class FormAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public FormAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            if (event.getLocalState() instanceof DragHandler.DragPayload) {
                return false;
            }
        }
        return super.onDragEvent(event);
    }
}
