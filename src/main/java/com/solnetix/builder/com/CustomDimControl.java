/*
 * Optional pixel dimension inside a container view: a checkbox labeled with the given string
 * resource shows or hides a number field and unit label. getValue returns 1 to 10000 while checked
 * and -1 otherwise; setValue maps values below 1 to unchecked and caps values above 10000.
 */
package com.solnetix.builder.com;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.solnetix.wb.R;

public class CustomDimControl {
    private final CheckBox customDimCheck;
    private EditText customDimEdit;
    private TextView customDimUnit;
    private final ViewGroup container;

    /**
     * Views are looked up inside the container, so one layout can hold several of these, each with
     * its own containerId.
     */
    public CustomDimControl(View v, int containerId, int textId) {
        container = (ViewGroup) v.findViewById(containerId);
        customDimCheck = (CheckBox) container.findViewById(R.id.customDimCheck);
        customDimCheck.setText(textId);
        customDimCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    customDimEdit.setVisibility(View.VISIBLE);
                    customDimUnit.setVisibility(View.VISIBLE);
                    // An empty field gets 600 when shown, so checking the box gives a usable size
                    // at once.
                    if (customDimEdit.getText().toString().isEmpty()) {
                        customDimEdit.setText(String.valueOf(600));
                    }
                } else {
                    customDimEdit.setVisibility(View.GONE);
                    customDimUnit.setVisibility(View.GONE);
                }
            }
        });
        customDimEdit = (EditText) container.findViewById(R.id.customDimEdit);
        customDimEdit.setVisibility(View.GONE);
        customDimUnit = (TextView) container.findViewById(R.id.customDimPx);
        customDimUnit.setVisibility(View.GONE);
    }

    /**
     * Unchecked, empty, non-numeric or non-positive input gives -1; "25000" gives 10000.
     */
    public int getValue() {
        if (customDimCheck.isChecked()) {
            try {
                int value = Integer.parseInt(customDimEdit.getText().toString());
                if (value>0 && value<=10000) {
                    return value;
                } else if (value>10000) {
                    return 10000;
                }
            } catch (NumberFormatException e) { }
        }
        return -1;
    }

    public void setValue(int value) {
        if (value<1) {
            customDimCheck.setChecked(false);
        } else {
            // setChecked runs the listener first, which may write "600"; the text set next
            // replaces it.
            customDimCheck.setChecked(true);
            if (value<=10000) {
                customDimEdit.setText(String.valueOf(value));
            } else {
                customDimEdit.setText(String.valueOf(10000));
            }
        }
    }

    /**
     * Hides or shows the checkbox, field and unit together.
     */
    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }
}
