/*
 * Builds a dismissible toolbar whose grid children are form-field buttons. A tap only shows a
 * toast telling the user to hold the button. A long press closes the toolbar through the host's
 * MainNavigator and starts a form-field drag carrying that child's tag. The navigator reference
 * exists only between onAttach and onDetach.
 */
package com.solnetix.builder.page.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.solnetix.builder.page.PageDragListener;
import com.solnetix.wb.R;

public class FormToolbarFragment extends Fragment {

    // manage call to dismiss toolbar
    private MainNavigator callback;

    /**
     * Shared by every grid child: a plain tap never starts a drag and only shows the hold hint.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getContext(), R.string.toolbar_hold, Toast.LENGTH_SHORT).show();
        }
    };

    private final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            // start dragging
            callback.dismiss();
            // The tag set on each grid child in the layout becomes the drag payload, so it must be
            // a String (or null) or the cast throws.
            PageDragListener.startFormFieldDrag(v, (String) v.getTag());

            // Returning true consumes the long press, so the click listener's toast does not also
            // fire when the finger lifts.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_toolbar_form_main, container, false);

        view.findViewById(R.id.divDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is cleared in onDetach, so a late tap on the dismiss area must not
                // dereference it.
                if ( callback != null ) {
                    callback.dismiss();
                }
            }
        });

        GridLayout templateGrid = view.findViewById(R.id.grid);

        // Only direct children of the grid get listeners, so a nested view is not draggable on its
        // own.
        if ( templateGrid != null ) {
            // setup component click listener
            for (int i = 0; i < templateGrid.getChildCount(); ++i) {
                templateGrid.getChildAt(i).setOnClickListener(itemClickListener);
                templateGrid.getChildAt(i).setOnLongClickListener(itemLongClickListener);
            }
        }

        return view;
    }




    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MainNavigator or attaching throws ClassCastException;
        // the reference is cleared in onDetach.
        callback = (MainNavigator) context;
    }
}
