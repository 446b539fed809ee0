/*
 * Fills a spinner from a string-array resource and maps positions to a parallel values array. The
 * default position reads back as null unless skipDefault is false; setValue with null or empty
 * selects the default, and an unknown value selects index 0.
 */
package com.solnetix.builder.com;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class SpinnerControl {
    public final Spinner spinner;
    private final String[] values;
    private final int defaultIndex;

    public SpinnerControl(Context context, View view, int spnId, int arrayId, String[] values, int defaultIndex) {
        spinner = (Spinner) view.findViewById(spnId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
            arrayId,
            android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        this.values = values;
        this.defaultIndex = defaultIndex;

        // Passing false sets the position without an animation.
        spinner.setSelection(defaultIndex, false);
    }

    public String getValue() {
        return getValue(true);
    }

    /**
     * Pass false to get the real value even at the default, e.g. "ALWAYS" instead of null.
     */
    public String getValue(boolean skipDefault) {
        int retIndex = spinner.getSelectedItemPosition();
        return (skipDefault && retIndex==defaultIndex) ? null : values[retIndex];
    }

    public void setValue(String value) {
        int retIndex = defaultIndex;
        if (value != null && !value.isEmpty()) {
            retIndex = 0;
            for (int index=0; index<values.length; index++) {
                if (values[index].equals(value)) {
                    retIndex = index;
                    break;
                }
            }
        }
        spinner.setSelection(retIndex, false);
    }
}
