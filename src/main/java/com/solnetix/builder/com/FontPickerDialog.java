/*
 * Dialog fragment for editing a FontStyle: typeface, weight, italic, size and colour. The starting
 * font travels in the arguments bundle, while the listener is stored only in a field set by
 * newInstance. Typeface names and their weights are parsed from the webfonts.json asset on an IO
 * thread and handed to applyFamilies on the main thread. Choosing a typeface then rebuilds the
 * weight spinner through applyWeights, which keeps weightValues parallel to weightAdapter. OK
 * builds a new FontStyle from the controls, Default asks the listener to reset, and Cancel only
 * dismisses. As a WidgetHost, the dialog gives its embedded ColorWidget an activity and named
 * colour lookups.
 */
package com.solnetix.builder.com;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.FontNameList;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontPickerDialog extends androidx.fragment.app.DialogFragment implements WidgetBase.WidgetHost {

    private FontPickerListener                  listener;
    private FontStyle                           font;
    /**
     * Set by applyFamilies; positions in the typeface spinner index into this list.
     */
    private ArrayList<FontNameList>             families;
    private Spinner                             typefaceSpinner, weightSpinner;
    private ArrayAdapter<String>                typefaceAdapter, weightAdapter;
    /**
     * Display names from the font_weight array; FontStyle.pickVariant chooses one for each weight
     * value.
     */
    private String[]                            weightNames;
    /**
     * Raw weight values such as "400" or "bold", held at the same positions as their display names
     * in weightAdapter; OK reads from here by spinner position.
     */
    private ArrayList<String>                   weightValues;
    private EditText                            sizeInput;
    private CheckBox                            italicCheckBox;
    private ColorWidget colorWidget;
    /**
     * Pending asset load, disposed in onDestroy.
     */
    private Disposable                          subscription;

    /**
     * Only the font goes into the arguments bundle; the listener is assigned directly on the new
     * instance.
     */
    public static FontPickerDialog newInstance(FontPickerListener listener, FontStyle font) {
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_FONT", font);
        FontPickerDialog fragment = new FontPickerDialog();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public androidx.appcompat.app.AppCompatActivity getHostActivity() {
        return (androidx.appcompat.app.AppCompatActivity) getActivity();
    }

    /**
     * Replaces the family list and the typeface names in the same order, then selects the entry
     * whose name equals the starting font's typeface. With no match, the spinner keeps its default
     * position. families is assigned before the adapter is filled because the spinner's selection
     * callback indexes it by position.
     */
    private void applyFamilies(ArrayList<FontNameList> families) {
        this.families = families;

        typefaceAdapter.clear();
        int selection = -1;
        for(int i=0; i<this.families.size(); i++) {
            FontNameList family = families.get(i);
            typefaceAdapter.add(family.name);

            if (font.typeface != null && font.typeface.equals(family.name))
                selection = i;
        }

        if (selection != -1)
            typefaceSpinner.setSelection(selection);
    }

    /**
     * Rebuilds the weight list for a newly chosen typeface while trying to keep the current
     * weight. A null list leaves the spinner as it was.
     */
    private void applyWeights(ArrayList<String> weights) {
        if (weights != null) {
            // get selected font weight (if none selected, get from original given font)
            String selectedWeight;
            // The weight to keep comes from the spinner's current position, else from the starting
            // font, else "400".
            if (weightSpinner.getSelectedItemPosition() != -1)
                selectedWeight = weightValues.get(weightSpinner.getSelectedItemPosition());
            else {
                selectedWeight = font.getWeight();
                if (selectedWeight == null)
                    selectedWeight = "400";
            }

            weightAdapter.clear();
            weightValues.clear();

            boolean containsRegularBold = false;
            for(String w : weights) {
                weightValues.add(w);
                weightAdapter.add(FontStyle.pickVariant(weightNames, w));
                if (w.equals("700"))
                    containsRegularBold = true;
            }
            // When the family has no "700", a "bold" entry is appended. For example, weights
            // ["300", "400"] give values ["300", "400", "bold"].
            if (!containsRegularBold) {
                weightValues.add("bold");
                weightAdapter.add(FontStyle.pickVariant(weightNames, "bold"));
            }

            // Reselects the kept weight, or "400" if that weight is gone. For example, a previous
            // "700" on a family without it falls back to "400"; if neither exists, the adapter's
            // default position remains.
            int position = weightValues.indexOf(selectedWeight);
            if (position != -1)
                weightSpinner.setSelection(position);
            else {
                position = weightValues.indexOf("400");
                if (position != -1)
                    weightSpinner.setSelection(position);
            }
        }
    }

    /**
     * The parsing runs on Schedulers.io(), and the result comes back on the main thread, where the
     * spinners are changed. The application context is captured for the background read.
     */
    private void loadFamilies() {
        final Context context = getContext().getApplicationContext();

        subscription = Single.create(new SingleOnSubscribe<ArrayList<FontNameList>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<FontNameList>> emitter) {
                ArrayList<FontNameList> families = new ArrayList<>();

                // An empty asset string yields an empty family list, which leaves the typeface
                // spinner empty.
                String webfonts = StringUtils.readAsset(context, "webfonts.json");
                if (!StringUtils.isEmpty(webfonts)) {
                    try {
                        JSONObject json = new JSONObject(webfonts);
                        JSONArray items = json.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null) {
                                String family = item.getString("family");
                                JSONArray variants = item.getJSONArray("variants");
                                ArrayList<String> weights = new ArrayList<>();
                                for (int j = 0; j < variants.length(); j++) {
                                    String variant = variants.getString(j);
                                    // Italic variants are skipped, leaving only weights, and
                                    // "regular" becomes "400". For example, ["regular", "italic",
                                    // "700"] gives ["400", "700"].
                                    if (!variant.contains("italic")) {
                                        if (variant.equals("regular"))
                                            variant = "400";
                                        weights.add(variant);
                                    }
                                }

                                FontNameList fontfamily = new FontNameList(family, weights);
                                families.add(fontfamily);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error ends the loop, but the families added before it are still
                        // emitted below.
                        e.printStackTrace();
                    }
                }
                // onSuccess is reached on both the parsed path and the failed path.
                emitter.onSuccess(families);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ArrayList<FontNameList>>() {

            @Override
            public void accept(ArrayList<FontNameList> families) {
                if (families != null)
                    applyFamilies(families);
            }
        }, new Consumer<Throwable>() {

            // Errors from the chain are ignored, so the spinners simply stay empty.
            @Override
            public void accept(Throwable throwable) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing keeps a pending load from calling applyFamilies after the dialog is destroyed.
        if (subscription != null)
            subscription.dispose();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        // Without a context or an inflater, the default dialog is returned and none of the fields
        // are set up.
        if (context == null)
            return super.onCreateDialog(savedInstanceState);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return super.onCreateDialog(savedInstanceState);

        // Inflate and set the layout for the dialog
        View view = inflater.inflate(R.layout.fragment_font_picker_dialog, null);

        Bundle args = getArguments();
        // A missing argument falls back to an empty FontStyle, so the later reads of font need no
        // null checks.
        font = (args != null) ? (FontStyle) args.getParcelable("EXTRA_FONT") : null;
        if (font == null)
            font = new FontStyle();

        weightNames = getResources().getStringArray(R.array.font_weight);
        weightValues = new ArrayList<>();
        typefaceSpinner = (Spinner) view.findViewById(R.id.spnTypeface);
        typefaceAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        typefaceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typefaceSpinner.setAdapter(typefaceAdapter);
        // Each typeface selection, including the one applyFamilies makes, rebuilds the weights for
        // that family.
        typefaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FontNameList family = families.get(position);
                applyWeights(family.values);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        weightSpinner = (Spinner) view.findViewById(R.id.spnWeight);
        weightAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        weightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weightSpinner.setAdapter(weightAdapter);

        // Both adapters and the selection listener are in place before the load starts, because
        // its result fills them.
        loadFamilies();

        italicCheckBox = (CheckBox) view.findViewById(R.id.chkItalic);
        italicCheckBox.setChecked(font.isItalic());

        // Sizes are shown with at most two decimals, e.g. 14.0 prints as "14" and 13.5 as "13.5".
        final DecimalFormat formatter = new DecimalFormat("#.##");
        sizeInput = (EditText) view.findViewById(R.id.edtSize);
        sizeInput.setText(font.size);

        ImageButton btnPlusSize = view.findViewById(R.id.btnSizePlus);
        btnPlusSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sizeText = StringUtils.getText(sizeInput);
                // Text that does not parse counts as 16, so an empty field becomes "17".
                Float size = StringUtils.parseFloat(sizeText, 16.0F);
                sizeInput.setText(formatter.format(size + 1));
            }
        });
        ImageButton btnMinusSize = view.findViewById(R.id.btnSizeMinus);
        btnMinusSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sizeText = StringUtils.getText(sizeInput);
                // Decrements stop at zero, e.g. "0.5" becomes "0" rather than a negative size.
                Float size = StringUtils.parseFloat(sizeText, 16.0F) - 1;
                if (size > 0.0f)
                    sizeInput.setText(formatter.format(size));
                else
                    sizeInput.setText(formatter.format(0));
            }
        });

        // Passes default colour 0, no empty choice and null labels, so no label text is shown;
        // this dialog serves as the host.
        colorWidget = new ColorWidget((ViewGroup) view.findViewById(R.id.widgetFontColor), R.string.text_color, 0, false, null, this);
        colorWidget.setColor(font.color);

        final Button btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    String typeface = (String) typefaceSpinner.getSelectedItem();

                    boolean italic = italicCheckBox.isChecked();

                    // Weight falls back to "400" when nothing is selected, and an unparseable size
                    // is sent as null. Nothing happens while listener is null.
                    String weight = "400";
                    int index = weightSpinner.getSelectedItemPosition();
                    if (index != -1)
                        weight = weightValues.get(index);

                    String size = StringUtils.getText(sizeInput);
                    String color = colorWidget.getColor();

                    if (StringUtils.parseFloat(size, null) == null)
                        size = null;

                    // The new FontStyle goes to the listener before the dialog closes.
                    FontStyle font = new FontStyle(typeface, weight, italic, size, color);
                    listener.onFontChosen(font);
                    dismiss();
                }
            }
        });

        final Button btnDefault = view.findViewById(R.id.btnDefault);
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset is sent only when a listener exists, but the dialog closes either way.
                if (listener != null)
                    listener.onReset();
                dismiss();
            }
        });

        final Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        builder.setView(view);
        builder.setTitle(R.string.change_font);

        // Create the AlertDialog
        return builder.create();
    }

    @Override
    public int resolveName(String name) {
        // Called by WidgetBase.resolveColor when the palette lookup returns null; the name is
        // resolved through the AppSession colour table.
        return AppSession.getInstance(getContext()).getColor(name);
    }

    /**
     * FontWidget implements this: onFontChosen receives the style built on OK, and onReset is
     * called by the Default button.
     */
    public interface FontPickerListener {

        void onReset();
        void onFontChosen(FontStyle style);
    }
}
