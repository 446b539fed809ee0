/*
 * Dialog that offers ten palette swatches, five primary and five secondary, plus a "custom" button
 * and an optional "use default" button. Each swatch is tinted with the session's color for its
 * palette name and reports that name, not a color value, to the listener. A check mark marks the
 * swatch whose name equals the color passed in. The listener gets exactly one callback per choice:
 * a swatch click, the custom button or the default button.
 */
package com.solnetix.builder.com;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solnetix.builder.AppSession;
import com.solnetix.wb.R;

/**
 * A dialog fragment for picking a color from the predefined palette.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    /**
     * Callbacks receive palette names such as "paletteP1"; custom and default carry no value, so
     * the caller decides what they mean.
     */
    public interface ColorPickerListener {
        void onColorSelected(String color);
        void onCustomClick();
        void onDefaultClick();
    }

    /**
     * Compared against palette names in bindSwatch, so only a palette name passed to newInstance
     * produces a check mark.
     */
    private String selectedColor;
    /**
     * Assigned only in newInstance, not stored in the arguments, so a fragment built any other way
     * has a null listener; every callback checks for that and then only dismisses.
     */
    private ColorPickerListener listener;

    /**
     * Color and the default-button flag go into the arguments bundle, which onCreateDialog reads
     * back.
     */
    public static ColorPickerDialogFragment newInstance(ColorPickerListener listener, String color, boolean showDefaultButton) {
        Bundle args = new Bundle();
        args.putString("EXTRA_COLOR", color);
        args.putBoolean("EXTRA_SHOW_DEFAULT", showDefaultButton);

        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Clicking reports the swatch's name and dismisses the dialog; the background must be a
     * LayerDrawable holding a layer with id widget_color_id, which is multiplied by the palette
     * color.
     */
    private void bindSwatch(ImageView imgSwatch, final String colorName) {
        int color = AppSession.getInstance(getContext()).getColor(colorName);
        imgSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onColorSelected(colorName);
                dismiss();
            }
        });
        // A color value of 0 is treated as unset: the swatch is drawn white and its tag cleared,
        // but the click still reports the name.
        if (color != 0) {
            imgSwatch.setTag(colorName);
        } else {
            color = 0xFFFFFFFF;
            imgSwatch.setTag(null);
        }
        if (selectedColor != null && selectedColor.equals(colorName)) {
            imgSwatch.setImageResource(R.drawable.ic_check_white_24dp);
        }
        LayerDrawable layers = (LayerDrawable) imgSwatch.getBackground();
        Drawable widget = layers.findDrawableByLayerId(R.id.widget_color_id);
        // MULTIPLY keeps the layer's shape and shading while taking on the color; white
        // (0xFFFFFFFF) leaves the layer unchanged.
        widget.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an activity there is no inflater, so a plain empty dialog is returned.
        if (getActivity() == null) return super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_color_picker_dialog, null);

        // These values apply only when the arguments bundle is missing; with arguments, a missing
        // flag key defaults to true instead.
        selectedColor = "#FFFFFFFF";
        boolean showDefaultButton = false;

        Bundle args = getArguments();
        if (args != null) {
            selectedColor = args.getString("EXTRA_COLOR");
            showDefaultButton = args.getBoolean("EXTRA_SHOW_DEFAULT", true);
        }

        bindSwatch((ImageView) v.findViewById(R.id.imgPrimary1), "paletteP1");
        bindSwatch((ImageView) v.findViewById(R.id.imgPrimary2), "paletteP2");
        bindSwatch((ImageView) v.findViewById(R.id.imgPrimary3), "paletteP3");
        bindSwatch((ImageView) v.findViewById(R.id.imgPrimary4), "paletteP4");
        bindSwatch((ImageView) v.findViewById(R.id.imgPrimary5), "paletteP5");

        bindSwatch((ImageView) v.findViewById(R.id.imgSecondary1), "paletteS1");
        bindSwatch((ImageView) v.findViewById(R.id.imgSecondary2), "paletteS2");
        bindSwatch((ImageView) v.findViewById(R.id.imgSecondary3), "paletteS3");
        bindSwatch((ImageView) v.findViewById(R.id.imgSecondary4), "paletteS4");
        bindSwatch((ImageView) v.findViewById(R.id.imgSecondary5), "paletteS5");

        builder.setView(v);
        builder.setTitle(R.string.select_color);
        // AlertDialog buttons close the dialog themselves, so this callback needs no dismiss call.
        builder.setPositiveButton(R.string.custom, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) listener.onCustomClick();
            }
        });
        // With the flag false there is no negative button, and onDefaultClick can never fire.
        if (showDefaultButton) {
            builder.setNegativeButton(R.string.use_default, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (listener != null) listener.onDefaultClick();
                }
            });
        }

        return builder.create();
    }
}
