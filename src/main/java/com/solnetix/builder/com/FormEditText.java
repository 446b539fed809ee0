/*
 * Edit field that ignores every drag event carrying a DragHandler.DragPayload, not only the start
 * event, and passes other drags to the default handling.
 */
package com.solnetix.builder.com;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.solnetix.builder.page.DragHandler;

public class FormEditText extends AppCompatEditText {
    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (event.getLocalState() instanceof DragHandler.DragPayload) {
            return false;
        }
        return super.onDragEvent(event);
    }
}
