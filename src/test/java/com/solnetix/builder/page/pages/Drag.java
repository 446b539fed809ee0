/*
 * Plays the system's side of a drag for Robolectric. It reads the local state that the source's
 * long click started a drag with, then dispatches the drag event sequence, with that state
 * attached, to the target view.
 */
package com.solnetix.builder.page.pages;

import android.view.DragEvent;
import android.view.View;

import org.robolectric.shadows.DragEventBuilder;

import java.lang.reflect.Field;

/**
 * Plays the system's part of a drag and drop: the local state a view's drag started with (kept by
 * its window) goes with every drag event delivered to the drop target.
 */
public final class Drag {

    private Drag() {
    }

    /** Drags the item whose drag the source started over the target through the y positions (target coordinates) and drops it. */
    public static void dragTo(View source, View target, float... ys) throws Exception {
        // The root view's parent is the window's view root, whose private field mLocalDragState
        // holds the state given when the drag began.
        Object root = source.getRootView().getParent();
        Field field = root.getClass().getDeclaredField("mLocalDragState");
        field.setAccessible(true);
        Object localState = field.get(root);
        // A long click on the source must start the drag before this call.
        if (localState == null) throw new AssertionError("no drag started");
        send(target, localState, DragEvent.ACTION_DRAG_STARTED, 0);
        for (float y : ys) send(target, localState, DragEvent.ACTION_DRAG_LOCATION, y);
        // The drop lands at the last y, so ys must hold at least one value.
        send(target, localState, DragEvent.ACTION_DROP, ys[ys.length - 1]);
        send(target, localState, DragEvent.ACTION_DRAG_ENDED, 0);
        // Clearing the state makes a later call fail unless a new drag has been started.
        field.set(root, null);
    }

    private static void send(View target, Object localState, int action, float y) {
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(10).setY(y)
                .setLocalState(localState).build());
    }
}
