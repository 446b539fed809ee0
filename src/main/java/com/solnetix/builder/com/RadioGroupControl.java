/*
 * Maps the buttons of a radio group to string values through parallel ids and values arrays. The
 * default index reads back as null, so a default choice is not stored; setValue with null or empty
 * selects the default, and an unknown value selects index 0. For example, with default 0,
 * "ALIGN_CENTER" reads back as is and "ALIGN_LEFT" as null.
 */
package com.solnetix.builder.com;

import android.view.View;
import android.widget.RadioGroup;

public class RadioGroupControl {
    public final RadioGroup radioGroup;
    private final String[] values;
    private final int[] ids;
    private final int defaultIndex;

    public RadioGroupControl(View view, int radioGroupId, String[] values, int[] ids, int defaultIndex) {
        radioGroup = (RadioGroup) view.findViewById(radioGroupId);
        this.defaultIndex = defaultIndex;
        this.values = values;
        this.ids = ids;
        radioGroup.check(ids[defaultIndex]);
    }

    public String getValue() {
        int retIndex = 0;
        int id = radioGroup.getCheckedRadioButtonId();
        // With no button checked the id matches nothing and index 0 is used.
        for (int index=0; index<ids.length; index++) {
            if (ids[index] == id) {
                retIndex = index;
                break;
            }
        }
        return retIndex == defaultIndex ? null : values[retIndex];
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
        radioGroup.check(ids[retIndex]);
    }
}
