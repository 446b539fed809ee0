/*
 * Shows the two image source buttons and forwards each tap to the host through
 * ImageSourceListener. The listener is taken from the context in onAttach, only when the host
 * implements that interface, and is dropped in onDetach.
 */
package com.solnetix.builder.page.image;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnetix.wb.R;

public class ImageMenuFragment extends Fragment {

    private ImageSourceListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_image_menu, container, false);

        TextView capture = rootView.findViewById(R.id.capture);
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCameraRequested();
            }
        });

        TextView phoneGal = rootView.findViewById(R.id.phone_gallery);
        phoneGal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGalleryRequested();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a host it has left.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ImageSourceListener) {
            listener = (ImageSourceListener) context;
        }
    }
}
