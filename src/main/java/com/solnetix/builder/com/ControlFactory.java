/*
 * Static builders that bind one spinner or radio group in a given layout to a fixed list of stored
 * values. Each values array is ordered to match the labels in its string-array resource or its
 * radio button ids, because controls translate positions into values by index. The last argument
 * is the default index, whose value the controls report as null, so a default setting is not
 * written out.
 */
package com.solnetix.builder.com;

import android.content.Context;
import android.view.View;

import com.solnetix.wb.R;

public class ControlFactory {

    public static SpinnerControl createWidthSpinner(Context context, View view) {
        // Index 0 ("100%") is the default, so full width reads back as null.
        return new SpinnerControl(context, view, R.id.spnWidth, R.array.width_array, new String[] {"100%", "75%", "50%", "25%"}, 0);
    }

    public static SpinnerControl createAlignItemsSpinner(Context context, View view) {
        return new SpinnerControl(context, view,
            R.id.spnAlignItems,
            R.array.align_vertical_array,
            new String[] {"ALIGN_STRETCH", "ALIGN_TOP", "ALIGN_CENTER", "ALIGN_BOTTOM"}, 0);
    }

    public static RadioGroupControl createAlignControl(View view) {
        // Left alignment, index 0, is the default that reads back as null.
        return createAlignControlAt(view, 0);
    }

    public static RadioGroupControl createAlignControlAt(View view, int defaultIndex) {
        return new RadioGroupControl(view, R.id.rdAlign,
            new String[] {"ALIGN_LEFT", "ALIGN_CENTER", "ALIGN_RIGHT"},
            new int[] {R.id.align_left, R.id.align_center, R.id.align_right},
            defaultIndex);
    }

    /**
     * Same values as createAlignControlAt but bound to the rdAlignBtn group and its own button
     * ids.
     */
    public static RadioGroupControl createAlignmentLayoutControl(View view, int defaultIndex) {
        return new RadioGroupControl(view, R.id.rdAlignBtn,
            new String[] {"ALIGN_LEFT", "ALIGN_CENTER", "ALIGN_RIGHT"},
            new int[] {R.id.align_btn_left, R.id.align_btn_center, R.id.align_btn_right},
            defaultIndex);
    }

    public static SpinnerControl createShowSpinner(Context context, View view) {
        return new SpinnerControl(context, view, R.id.spnShow, R.array.show_array,
            new String[] {"ALWAYS", "MOBILE", "DESKTOP"}, 0);
    }

    public static SpinnerControl createConfirmationSpinner(Context context, View view) {
        return new SpinnerControl(context, view, R.id.spnConfirmation, R.array.confirmation_array,
            new String[] {"message", "link", "linkpage"}, 0);
    }

    public static SpinnerControl createBackImageTypeSpinner(Context context, View view) {
        return new SpinnerControl(context, view, R.id.spnType, R.array.back_img_type_array,
            new String[] {"COVER", "REPEAT", "CONTAIN"}, 0);
    }

    public static SpinnerControl createImageClickButtonSpinner(Context context, View view) {
        // Default index 4 ("NO"), so an image button with no click action reads back as null while
        // "LINKPAGE" at index 0 is reported.
        return new SpinnerControl(context, view, R.id.spnClick, R.array.image_click_button_array,
            new String[] {"LINKPAGE", "LINK", "EMAIL", "PHONE", "NO"}, 4);
    }

    /**
     * Binds the same spinner id as createImageClickButtonSpinner with a different label array and
     * values, so the layout's labels must match the builder used.
     */
    public static SpinnerControl createImageClickSpinner(Context context, View view) {
        return new SpinnerControl(context, view, R.id.spnClick, R.array.image_click_array,
            new String[] {"ZOOM", "LINK", "LINKPAGE"}, 0);
    }
}
