/*
 * Optional column count: a checkbox shows or hides a number field with plus and minus buttons.
 * getValue returns 1 to 12 while checked and -1 otherwise, and setValue maps values below 1 to
 * unchecked and caps values above 12 at 12.
 */
package com.solnetix.builder.com;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import java.text.DecimalFormat;

public class CustomColumnControl {
    private final CheckBox customColumnCheck;
    private EditText customColumnEdit;
    private ImageButton btnPlus;
    private ImageButton btnMinus;

    public CustomColumnControl(View v) {
        customColumnCheck = (CheckBox) v.findViewById(R.id.customColumnCheck);
        // The listener refers to the field and buttons assigned below; nothing changes the check
        // state before the constructor finishes assigning them.
        customColumnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    customColumnEdit.setVisibility(View.VISIBLE);
                    btnPlus.setVisibility(View.VISIBLE);
                    btnMinus.setVisibility(View.VISIBLE);
                    // Showing an empty field fills in 1 so it starts with a valid count.
                    if (customColumnEdit.getText().toString().isEmpty()) {
                        customColumnEdit.setText("1");
                    }
                } else {
                    customColumnEdit.setVisibility(View.GONE);
                    btnPlus.setVisibility(View.GONE);
                    btnMinus.setVisibility(View.GONE);
                }
            }
        });
        customColumnEdit = (EditText) v.findViewById(R.id.customColumnEdit);
        customColumnEdit.setVisibility(View.GONE);
        // "##" prints the number with no decimal part, e.g. 5.0 becomes "5".
        final DecimalFormat format = new DecimalFormat("##");
        btnPlus = (ImageButton) v.findViewById(R.id.btnSizePlus);
        btnPlus.setVisibility(View.GONE);
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unparseable text falls back to 16, which plus cannot raise (17 > 12); "11"
                // becomes "12", and "12" stays unchanged.
                Float value = StringUtils.parseFloat(StringUtils.getText(customColumnEdit), 16f);
                if (value+1f<=12f) {
                    customColumnEdit.setText(format.format(value + 1f));
                }
            }
        });
        btnMinus = (ImageButton) v.findViewById(R.id.btnSizeMinus);
        btnMinus.setVisibility(View.GONE);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamps at 1: "5" becomes "4", "2" and "1" both become "1"; unparseable text
                // falls back to 16 and becomes "15".
                Float value = StringUtils.parseFloat(StringUtils.getText(customColumnEdit), 16f);
                if (value-1f>1f) {
                    customColumnEdit.setText(format.format(value-1f));
                } else {
                    customColumnEdit.setText(format.format(1));
                }
            }
        });
    }

    /**
     * Zero, negative, empty or non-numeric text, or an unchecked box, all give -1; "20" gives 12.
     */
    public int getValue() {
        if (customColumnCheck.isChecked()) {
            try {
                int value = Integer.parseInt(customColumnEdit.getText().toString());
                if (value>0 && value<=12) {
                    return value;
                } else if (value>12) {
                    return 12;
                }
            } catch (NumberFormatException e) { }
        }
        return -1;
    }

    /**
     * Checking the box runs the listener, which may write "1" into an empty field; the setText
     * below then overwrites it.
     */
    public void setValue(int value) {
        if (value<1) {
            customColumnCheck.setChecked(false);
        } else {
            customColumnCheck.setChecked(true);
            if (value<=12) {
                customColumnEdit.setText(String.valueOf(value));
            } else {
                customColumnEdit.setText(String.valueOf(12));
            }
        }
    }
}
