/*
 * Explains why publishing needs an upgrade and offers a single button. newInstance stores an
 * upgrade type in the arguments, and onCreateView picks the info text from it: 0 (also used when
 * there are no arguments), 1 or 2. The button goes through the PublishCallbacks host that onAttach
 * casts and onDetach clears.
 */
package com.solnetix.builder.page.publish;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnetix.builder.AppSession;
import com.solnetix.wb.R;

public class UpgradeFragment extends Fragment {

    private static final String EXTRA_UPGRADE_TYPE = "EXTRA_UPGRADE_TYPE";

    private PublishCallbacks listener;

    public static UpgradeFragment newInstance(int upgradeType) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_UPGRADE_TYPE, upgradeType);
        UpgradeFragment fragment = new UpgradeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A null user id from AppSession cancels publishing; any user id opens billing instead.
     */
    private void onUpgradeClicked() {
        AppSession session = AppSession.getInstance(getContext());
        if (session.getUserId() == null) {
            if (listener != null) {
                listener.cancelPublish();
            }
        } else {
            if (listener != null) {
                listener.openBilling();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish_upgrade, container, false);

        int upgradeType = 0;
        if (getArguments() != null) {
            upgradeType = getArguments().getInt(EXTRA_UPGRADE_TYPE);
        }
        TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
        // Any type other than 0, 1 or 2 keeps the layout's own text.
        if (upgradeType == 0) {
            txtInfo.setText(R.string.publish_info_no);
        } else if (upgradeType == 1) {
            txtInfo.setText(R.string.publish_info_limit);
        } else if (upgradeType == 2) {
            txtInfo.setText(R.string.free_trial_ended);
        }

        Button btnUpgrade = (Button) view.findViewById(R.id.btnAction);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeClicked();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement PublishCallbacks.
        listener = (PublishCallbacks) context;
    }

}
