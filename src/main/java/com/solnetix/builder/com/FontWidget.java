/*
 * Shows a font summary row and edits it as overrides on top of a base FontStyle. font holds the
 * base, and overrides holds only the fields that differ from it. Each getter returns the override
 * when one is set, else the base, and overridden fields are drawn in blue. Tapping the row opens
 * FontPickerDialog, and tapping the colour swatch opens ColorPickerDialogFragment; both paths end
 * in setOverrides followed by notifyChanged. The listener receives getOverrideFont, the
 * differences from the base, not the effective font.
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

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class FontWidget extends WidgetBase implements FontPickerDialog.FontPickerListener {

    private FontChangeListener  listener;
    private final TextView      typefaceView, weightView, italicView, sizeView;
    private final FrameLayout   colorSwatch;
    private final String[]      weightNames;
    /**
     * Base style; setFont replaces it without clearing overrides.
     */
    private FontStyle           font;
    /**
     * Never null after construction; a null field means that part follows font. style carries both
     * weight and italic, so the two are overridden together.
     */
    private FontStyle           overrides;

    public interface FontChangeListener {

        void onFontChanged(FontStyle style);
    }

    /**
     * font must be non-null, because the getters and setOverrides read its fields directly.
     */
    public FontWidget(ViewGroup fontContainer, int titleId, FontStyle font, WidgetHost host) {
        super(host);

        this.font = font;
        this.overrides = new FontStyle();

        TextView txtTitle = (TextView) fontContainer.findViewById(R.id.widgetFontTxtTitle);
        typefaceView = (TextView) fontContainer.findViewById(R.id.widgetFontTxtTypeface);
        weightView = (TextView) fontContainer.findViewById(R.id.widgetFontTxtWeight);
        italicView = (TextView) fontContainer.findViewById(R.id.widgetFontTxtItalic);
        sizeView = (TextView) fontContainer.findViewById(R.id.widgetFontTxtSize);
        colorSwatch = (FrameLayout) fontContainer.findViewById(R.id.widgetFontImgColor);

        final FontWidget widget = this;
        fontContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host == null)
                    return;

                androidx.fragment.app.FragmentActivity activity = host.getHostActivity();
                if (activity == null)
                    return;

                // The picker starts from the effective font, meaning the base merged with the
                // overrides.
                FontPickerDialog.newInstance(widget, getFont()).show(activity.getSupportFragmentManager(), "FONT_PICKER");
            }
        });

        ViewGroup colorSwatchButton = (ViewGroup) fontContainer.findViewById(R.id.btnColor);
        colorSwatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host == null)
                    return;

                androidx.fragment.app.FragmentActivity activity = host.getHostActivity();
                if (activity == null)
                    return;

                ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(new ColorPickerDialogFragment.ColorPickerListener() {
                    @Override
                    public void onColorSelected(String color) {
                        // Each colour callback starts from the current overrides, changes only the
                        // colour and sets them back, so the other overrides survive.
                        FontStyle newFont = getOverrideFont();
                        newFont.color = color;
                        setOverrides(newFont);
                        notifyChanged();
                    }

                    @Override
                    public void onDefaultClick() {
                        FontStyle newFont = getOverrideFont();
                        newFont.color = null;
                        setOverrides(newFont);
                        notifyChanged();
                    }

                    @Override
                    public void onCustomClick() {
                        // Starts the custom picker from the effective colour, with black as the
                        // fallback passed to resolveColor.
                        showColorPicker(resolveColor(getColor(), Color.BLACK));
                    }
                }, getColor(), true);

                dialog.setRetainInstance(true);
                dialog.show(activity.getSupportFragmentManager(), "COLOR_PICKER");
            }
        });

        // weightNames is loaded before the final setOverrides(null), because that call redraws
        // through refreshViews, which reads it.
        weightNames = fontContainer.getResources().getStringArray(R.array.font_weight);

        txtTitle.setText(titleId);
        setOverrides(null);
    }

    private void notifyChanged() {
        if (listener != null)
            listener.onFontChanged(getOverrideFont());
    }

    /**
     * Works like ColorWidget's picker, but a chosen colour is stored without comparing it to the
     * current one; setOverrides still drops it when it matches the base.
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
                FontStyle newFont = getOverrideFont();
                newFont.color = hex;
                setOverrides(newFont);
                notifyChanged();
            }

            @Override
            public void onDialogDismissed(int dialogId) {

            }
        });

        androidx.fragment.app.FragmentActivity activity = host.getHostActivity();
        if (activity == null)
            return;

        dialog.setRetainInstance(true);
        dialog.show(activity.getSupportFragmentManager(), "color-picker-dialog");
    }

    private void refreshViews() {
        // overridden values are shown in blue
        typefaceView.setText(getTypeface());
        typefaceView.setTextColor((overrides.typeface == null) ? Color.DKGRAY : Color.BLUE);
        weightView.setText(FontStyle.pickVariant(weightNames, getWeightValue()));
        weightView.setTextColor((overrides.style == null) ? Color.DKGRAY : Color.BLUE);
        // Italic is shown only when set, and it is coloured like the weight because both come from
        // style.
        if (isItalic()) {
            italicView.setVisibility(View.VISIBLE);
            italicView.setTextColor((overrides.style == null) ? Color.DKGRAY : Color.BLUE);
        }
        else
            italicView.setVisibility(View.GONE);
        sizeView.setText(getSize());
        sizeView.setTextColor((overrides.size == null) ? Color.DKGRAY : Color.BLUE);
        LayerDrawable colorShapes = (LayerDrawable) colorSwatch.getBackground();
        Drawable colorShape = colorShapes.findDrawableByLayerId(R.id.widget_color_id);
        // The swatch falls back to black when resolveColor is given no colour.
        int color = resolveColor(getColor(), Color.BLACK);
        colorShape.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onReset() {
        // Skips the reset and the notification when FontStyle.isEmpty reports the effective font
        // as already empty.
        if (!FontStyle.isEmpty(getFont())) {
            setOverrides(null);
            notifyChanged();
        }
    }

    @Override
    public void onFontChosen(FontStyle style) {
        // A style that sameFont finds equal to the effective font changes nothing and notifies no
        // one.
        if (!FontStyle.sameFont(getFont(), style)) {
            setOverrides(style);
            notifyChanged();
        }
    }

    public void setFont(FontStyle font) {
        this.font = font;
        refreshViews();
    }

    /**
     * Each effective getter prefers the override field; for example, base size "14" with override
     * "16" returns "16".
     */
    public String getTypeface() {
        return (overrides.typeface == null) ? font.typeface : overrides.typeface;
    }

    public String getStyle() {
        return (overrides.style == null) ? font.style : overrides.style;
    }

    public String getSize() {
        return (overrides.size == null) ? font.size : overrides.size;
    }

    public String getColor() {
        return (overrides.color == null) ? font.color : overrides.color;
    }

    /**
     * Weight and italic are read from one source, chosen by whether style is overridden.
     */
    public String getWeightValue() {
        FontStyle source = (overrides.style == null) ? font : overrides;
        return source.getWeight();
    }

    public boolean isItalic() {
        FontStyle source = (overrides.style == null) ? font : overrides;
        return source.isItalic();
    }

    /**
     * The override getters return null when an override equals the base, which matters after
     * setFont moves the base onto an existing override.
     */
    public String getOverrideTypeface() {
        return (StringUtils.areEqual(overrides.typeface, font.typeface)) ? null : overrides.typeface;
    }

    public String getOverrideStyle() {
        return (StringUtils.areEqual(overrides.style, font.style)) ? null : overrides.style;
    }

    public String getOverrideSize() {
        return (StringUtils.areEqual(overrides.size, font.size)) ? null : overrides.size;
    }

    public String getOverrideColor() {
        return (StringUtils.areEqual(overrides.color, font.color)) ? null : overrides.color;
    }

    /**
     * Builds a fresh object on each call, so callers may change it, as the colour callbacks do.
     */
    public FontStyle getFont() {
        return new FontStyle(getTypeface(), getStyle(), getSize(), getColor());
    }

    public FontStyle getOverrideFont() {
        return new FontStyle(getOverrideTypeface(), getOverrideStyle(), getOverrideSize(), getOverrideColor());
    }

    /**
     * Stores each field only if it is non-null and differs from the base. For example, base size
     * "14" with "14" stores null, and with "16" stores "16". A null argument drops every override.
     * Fields are written into the existing object before the views redraw.
     */
    public void setOverrides(FontStyle fonts) {
        if (fonts != null) {
            overrides.typeface = ((fonts.typeface != null) && !fonts.typeface.equals(font.typeface)) ? fonts.typeface : null;
            overrides.style = ((fonts.style != null) && !fonts.style.equals(font.style)) ? fonts.style : null;
            overrides.size = ((fonts.size != null) && !fonts.size.equals(font.size)) ? fonts.size : null;
            overrides.color = ((fonts.color != null) && !fonts.color.equals(font.color)) ? fonts.color : null;
        }
        else
            overrides = new FontStyle();

        refreshViews();
    }

    public void setListener(FontChangeListener listener) {
        this.listener = listener;
    }
}
