/*
 * Drag shadow builder without a source view that reports a one-by-one pixel shadow touched at its
 * top-left corner.
 */
package com.solnetix.builder.com;

import android.graphics.Point;
import android.view.View;

public class MinimalDragShadowBuilder extends View.DragShadowBuilder {

    public MinimalDragShadowBuilder() {
        super();
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

        outShadowSize.set(1, 1);
        outShadowTouchPoint.set(0, 0);

    }
}
