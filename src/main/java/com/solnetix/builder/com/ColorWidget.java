/*
 * Shows a tappable colour swatch with a title and an optional label, and lets the user pick a
 * colour through ColorPickerDialogFragment, whose callbacks arrive in onColorSelected,
 * onDefaultClick and onCustomClick. The current value is a string in color: null, a "#"-prefixed
 * hex value or a palette name. Every change goes through setColor, which turns empty into null and
 * redraws through refreshView. A custom pick opens the library ColorPickerDialog and converts its
 * int back to hex. The listener hears about a change only when the new value differs from the old
 * one.
 */
package com.solnetix.builder.com;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class ColorWidget extends WidgetBase implements ColorPickerDialogFragment.ColorPickerListener {

    private ColorChangeListener                 listener;
    private final ViewGroup                     container;
    /**
     * When null, the label text view is hidden; otherwise it supplies the string resources
     * paletteLabel uses for empty and custom values.
     */
    private final ColorLabels labels;
    /**
     * Null means no colour is chosen; drawing and the custom picker then rely on defaultColor
     * through resolveColor.
     */
    private String              color;
    /**
     * Fallback passed to resolveColor together with color, both when drawing the swatch and when
     * seeding the custom picker.
     */
    private int defaultColor;

    public static class ColorLabels {

        private final int emptyLabelId, customLabelId;

        public ColorLabels(int emptyResId, int customResId) {
            emptyLabelId = emptyResId;
            customLabelId = customResId;
        }
    }

    public interface ColorChangeListener {

        void onColorChanged(String color);
    }

    /**
     * labels, defaultColor and container must be assigned before setColor(null), because that call
     * redraws through refreshView, which reads all three. allowEmpty is captured for the picker
     * fragment, and the click does nothing while host or its activity is null.
     */
    public ColorWidget(final ViewGroup container, int titleId, int defaultColor, final boolean allowEmpty, ColorLabels labels, WidgetHost host) {
        super(host);

        this.container = container;
        this.defaultColor = defaultColor;
        this.labels = labels;
        setColor(null);

        TextView txtColor = (TextView) this.container.findViewById(R.id.txtWidgetColorTitle);
        txtColor.setText(titleId);

        final ColorWidget widget = this;
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (host == null)
                    return;

                androidx.fragment.app.FragmentActivity activity = host.getHostActivity();
                if (activity == null)
                    return;

                // The picker starts from the current string value and calls back into this widget;
                // setRetainInstance keeps the fragment instance across configuration changes.
                ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(widget, getColor(), allowEmpty);
                dialog.setRetainInstance(true);
                dialog.show(activity.getSupportFragmentManager(), "COLOR_PICKER");
            }
        });
    }

    /**
     * Maps the stored value to a label resource. Null or empty gives the empty label, and a "#"
     * value or an unknown name gives the custom label. Each of the ten palette names maps to its
     * own string, e.g. "paletteS3" gives palette_secondary_color_3 and "#FF0000" gives the custom
     * label. It is only called when labels is non-null.
     */
    private int paletteLabel(String value) {
        int labelId;
        if (StringUtils.isEmpty(value)) {
            labelId = labels.emptyLabelId;
        }
        else if (value.startsWith("#")) {
            labelId = labels.customLabelId;
        }
        else {
            switch (value) {
                case "paletteP1":   labelId = R.string.palette_primary_color_1;   break;
                case "paletteP2":   labelId = R.string.palette_primary_color_2;   break;
                case "paletteP3":   labelId = R.string.palette_primary_color_3;   break;
                case "paletteP4":   labelId = R.string.palette_primary_color_4;   break;
                case "paletteP5":   labelId = R.string.palette_primary_color_5;   break;
                case "paletteS1":   labelId = R.string.palette_secondary_color_1;   break;
                case "paletteS2":   labelId = R.string.palette_secondary_color_2;   break;
                case "paletteS3":   labelId = R.string.palette_secondary_color_3;   break;
                case "paletteS4":   labelId = R.string.palette_secondary_color_4;   break;
                case "paletteS5":   labelId = R.string.palette_secondary_color_5;   break;
                default:
                    labelId = labels.customLabelId;
            }
        }
        return labelId;
    }

    private void notifyListener() {
        if (listener != null)
            listener.onColorChanged(getColor());
    }

    /**
     * Opens the library picker with the alpha slider on and presets off. The chosen int is turned
     * into hex and stored only if it differs from the current string, so picking the same colour
     * fires no listener.
     */
    private void showColorPicker(int selectedColor) {
        com.jaredrummler.android.colorpicker.ColorPickerDialog.Builder builder = com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder();
        builder.setAllowPresets(false);
        builder.setDialogTitle(R.string.select_color);
        builder.setDialogType(0);
        builder.setShowAlphaSlider(true);
        builder.setColor(selectedColor);

        com.jaredrummler.android.colorpicker.ColorPickerDialog dialog = builder.create();
        dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int dialogId, int color) {
                String hex = StringUtils.colorToHex(color);
                if (!StringUtils.areEqual(getColor(), hex)) {
                    setColor(hex);
                    notifyListener();
                }
            }

            @Override
            public void onDialogDismissed(int dialogId) {

            }
        });

        // The dialog is built before the activity check, so with no activity it is simply dropped
        // without being shown.
        androidx.fragment.app.FragmentActivity activity = host.getHostActivity();
        if (activity == null)
            return;

        dialog.setRetainInstance(true);
        dialog.show(activity.getSupportFragmentManager(), "color-picker-dialog");
    }

    private void refreshView() {
        int colorValue = resolveColor(color, defaultColor);
        // a transparent color is shown as white
        if (colorValue == Color.TRANSPARENT)
            colorValue = Color.WHITE;

        FrameLayout frame = (FrameLayout) container.findViewById(R.id.btnWidgetColor);
        TextView txtLabel = (TextView) container.findViewById(R.id.txtWidgetColorLabel);

        // Assumes the frame's background is a LayerDrawable with a widget_color_id layer; MULTIPLY
        // mode tints that layer with the resolved colour.
        LayerDrawable shapes = (LayerDrawable) frame.getBackground();
        Drawable shape = shapes.findDrawableByLayerId(R.id.widget_color_id);
        shape.setColorFilter(colorValue, PorterDuff.Mode.MULTIPLY);

        // Without labels, as in the font picker, the text label is removed from the layout instead
        // of showing a palette name.
        if (labels != null) {
            txtLabel.setVisibility(View.VISIBLE);
            txtLabel.setText(paletteLabel(color));
        }
        else
            txtLabel.setVisibility(View.GONE);
    }

    @Override
    public void onCustomClick() {
        // Seeds the custom picker with the resolved current colour, using defaultColor as the
        // fallback.
        showColorPicker(resolveColor(color, defaultColor));
    }

    @Override
    public void onColorSelected(String color) {
        // Compares before storing, so choosing the value already held neither redraws nor
        // notifies.
        if (!StringUtils.areEqual(getColor(), color)) {
            setColor(color);
            notifyListener();
        }
    }

    @Override
    public void onDefaultClick() {
        // Clears only when a colour is set; an already null colour produces no notification.
        if (getColor() != null) {
            setColor(null);
            notifyListener();
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        // Empty strings collapse to null, so getColor, the equality checks and paletteLabel all
        // see a single "no colour" value.
        this.color = StringUtils.isEmpty(color) ? null : color;
        refreshView();
    }

    /**
     * Holds a single listener: setting another replaces it, and null stops notifications.
     */
    public void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }
}
