/*
 * Drag-and-drop support for page items. startDrag records the source view and a background color
 * in static fields and starts a system drag that carries the widget id, and each DragHandler
 * answers drag events by showing a bitmap copy of that source in its own ImageView. On drag start
 * the snapshot is drawn and kept hidden, moveSnapshot shows and positions it as the drag moves,
 * and drag end hides it again. The source view and the snapshot ImageView are both held weakly, so
 * either can be collected and is then skipped.
 */
package com.solnetix.builder.page;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import com.solnetix.builder.com.MinimalDragShadowBuilder;

import java.lang.ref.WeakReference;

public class DragHandler implements View.OnDragListener {

    //  Temporary copy's of dragged item
    static WeakReference<View> dragSource;
    //  Reference here controls Visibility of View
    private final WeakReference<ImageView> imageRef;
    /**
     * Static like dragSource, so the last startDrag call sets it for every handler.
     */
    private static  int dragBgColor;
    /**
     * True between ACTION_DRAG_STARTED and ACTION_DRAG_ENDED.
     */
    private boolean dragging;
    private int snapshotWidth;
    private int snapshotHeight;


    DragHandler(ImageView img)
    {

        this.imageRef = new WeakReference<>(img);
        this.dragging = false;

    }

    /**
     *  Draggable views are tagged with
     *  their PageList and index
     */
    static class DragOrigin {
        final PageList list;
        final int index;
        final int position;

        DragOrigin(PageList list, int index, int position)
        {
            this.list = list;
            this.index = index;
            this.position = position;
        }

    }

    public static class DragPayload {
        final int kind;
        final int origin;
        String tag;

        DragPayload(int kind, int origin, String tag)
        {
            this.kind = kind;
            this.origin = origin;

            this.tag = tag;

        }

    }

    static void startDrag(View sourceView, int bgColor, Object widgetId)
    {
        //  WeakReference target view
        dragSource = new WeakReference<>(sourceView);
        dragBgColor = bgColor;

        // Empty clip data: the item is identified by the local state (widgetId), which Android
        // delivers only within the same activity.
        ClipData dragData = ClipData.newPlainText("", "");
        // Instantiates the drag shadow builder.
        MinimalDragShadowBuilder dragShadowBuilder = new MinimalDragShadowBuilder();

        // Starts the drag, passing the widget id as local state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Flags 0 leaves out DRAG_FLAG_GLOBAL, so the drag stays inside this app.
            sourceView.startDragAndDrop(
                    dragData,
                    dragShadowBuilder,
                    widgetId,
                    0
            );

        } else {
            sourceView.startDrag(
                    dragData,
                    dragShadowBuilder,
                    widgetId,
                    0
            );

        }
    }

    void captureSnapshot()
    {

        // Skips the snapshot when either weak reference has been cleared or no drag was started
        // yet.
        if (this.imageRef.get() == null || dragSource == null || dragSource.get() == null)
            return;

        ImageView drawView = this.imageRef.get();
        View v = dragSource.get();

        //  Get width and height of DragView
        int width = v.getWidth();
        int height = v.getHeight();
        // Caps the height at 400: a 1000-high source gives a 400-high bitmap holding only its top
        // 400 pixels, since drawing starts at the canvas origin.
        height = (height > 400) ? 400 : height;


        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        //  Draw default background color for transparent pages
        c.drawColor(dragBgColor);

        v.draw(c);

        //  Hide snapShot already created
        drawView.setVisibility(View.GONE);
        drawView.setImageBitmap(bitmap);

        //  Save for updating touch moves
        this.snapshotHeight = height;
        this.snapshotWidth = width;

    }

    /**
     * Zero until captureSnapshot has run.
     */
    int getSnapshotHeight() {
        return this.snapshotHeight;
    }

    int getSnapshotWidth() {
        return this.snapshotWidth;
    }


    void hideSnapshot() {
        ImageView drawView = this.imageRef.get();
        if (drawView != null)
            drawView.setVisibility(View.GONE);
    }


    public boolean isDragging() {
        return dragging;
    }

    protected void setDragging(boolean val) {
        this.dragging = val;
    }


    void moveSnapshot(float x, float y)
    {
        ImageView img = this.imageRef.get();
        if (img != null) {

            // The first move after captureSnapshot shows the hidden snapshot; x and y place its
            // top-left corner in the parent's coordinates.
            if (img.getVisibility() == View.GONE) {
                img.setVisibility(View.VISIBLE);
            }
            img.setX(x);
            img.setY(y);
        }

    }


    @Override
    public boolean onDrag(View v, DragEvent event)
    {

        boolean handled = false;

        // Handles each of the expected events
        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:

                this.setDragging(true);

                // Each view with this listener receives DRAG_STARTED, so each handler redraws its
                // own snapshot from the shared source.
                this.captureSnapshot();

                v.invalidate();

                // Return true to continue receiving events
                handled = true;

                break;

            case DragEvent.ACTION_DRAG_ENTERED:

                v.invalidate();

                handled = true;

                break;

            case DragEvent.ACTION_DRAG_LOCATION:

                handled = true;

                break;

            case DragEvent.ACTION_DRAG_EXITED:

                handled = true;

                break;

            case DragEvent.ACTION_DRAG_ENDED:

                // DRAG_ENDED arrives after either a drop or a cancelled drag, so the snapshot is
                // hidden in both cases.
                this.setDragging(false);

                //  Hide Dragged View
                this.hideSnapshot();

                handled = true;
                break;

            case DragEvent.ACTION_DROP:

                // The drop is accepted but not acted on here; returning true reports a successful
                // drop to the drag source.
                handled = true;
                break;

            default:
                // Ignore other events
                break;
        }

        return handled;


    }
}
