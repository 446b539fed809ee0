/*
 * Shows one message from a string resource id, with a menu button that asks the host to open its
 * drawer. The id travels in the fragment arguments, so it survives recreation, and onCreate falls
 * back to R.string.error when there are no arguments. The host is looked up in onResume and
 * dropped in onPause, so clicks reach it only while the fragment is resumed. A host that isn't a
 * MainNavigator fails on that cast.
 */
package com.solnetix.builder.page.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnetix.wb.R;

public class MessageFragment extends Fragment {

    private MainNavigator listener;
    private int msgResId;

    public MessageFragment() {

    }

    public static MessageFragment newInstance(int msgResId) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_MSG", msgResId);

        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            msgResId = bundle.getInt("EXTRA_MSG");
        } else {
            msgResId = R.string.error;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_msg, container, false);
        TextView txtMsg = view.findViewById(R.id.txtMsg);
        txtMsg.setText(msgResId);
        view.findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null between onPause and onResume, when the click is ignored.
                if (listener != null) {
                    listener.openDrawer();
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener = (MainNavigator) getActivity();
    }
}
