/*
 * Shows a grid of toolbar items that can be dragged into a page. A tap only shows a hint toast,
 * while a long press dismisses the menu through the host's MenuListener and then starts a drag
 * carrying the pressed view's tag. Tapping the dismiss area also closes the menu. The host is cast
 * to MenuListener in onAttach and cleared in onDetach.
 */
package com.solnetix.builder.page.g;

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

public class ToolbarMenuFragment extends Fragment {

    private MenuListener listener;

    private final View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getContext(), R.string.toolbar_hold, Toast.LENGTH_SHORT).show();
        }
    };

    private final View.OnLongClickListener longPressListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The menu is dismissed before the drag starts. The tag is cast to String, so each
            // grid child's tag must be a String or null, and returning true consumes the long
            // press.
            listener.dismiss();
            PageDragListener.startItemDrag(v, (String) v.getTag());

            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_toolbar_menu_main, container, false);

        View divDismiss = rootView.findViewById(R.id.divDismiss);
        divDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.dismiss();
                }
            }
        });

        GridLayout menuList = rootView.findViewById(R.id.grid);
        if (menuList != null) {
            // Only direct children of the grid get the two listeners; views nested deeper are not
            // wired.
            for (int i = 0; i < menuList.getChildCount(); i++) {
                menuList.getChildAt(i).setOnClickListener(tapListener);
                menuList.getChildAt(i).setOnLongClickListener(longPressListener);
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement MenuListener, or this cast throws ClassCastException.
        listener = (MenuListener) context;
    }
}
