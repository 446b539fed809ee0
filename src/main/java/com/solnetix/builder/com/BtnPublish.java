/*
 * Displays the publish status as an icon with four states: hidden when idle, a pending-changes
 * icon, an animated progress icon and an error icon. Each show method returns early when its state
 * is already current, so repeated calls neither reset the image nor restart the animation.
 */
package com.solnetix.builder.com;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.solnetix.wb.R;

public class BtnPublish extends AppCompatImageView {
    /**
     * Codes: 0 idle, 1 changes, 2 progress, 3 attention; -1 matches none of them, so the first
     * show call of any kind always applies.
     */
    private int state = -1;

    public BtnPublish(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showAttention() {
        if (state == 3) return;
        setImageResource(R.drawable.ic_upload_error);
        setVisibility(View.VISIBLE);
        state = 3;
    }

    public void showIdle() {
        if (state == 0) return;
        setVisibility(View.GONE);
        setImageResource(0);
        state = 0;
    }

    public void showChanges() {
        if (state == 1) return;
        setImageResource(R.drawable.ic_upload_pending);
        setVisibility(View.VISIBLE);
        state = 1;
    }

    public void showProgress() {
        if (state == 2) return;

        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_upload_animation);
        setImageDrawable(drawable);
        // create can return null, and then the view is still made visible, just with no image.
        if (drawable != null) drawable.start();
        setVisibility(View.VISIBLE);
        state = 2;
    }
}
