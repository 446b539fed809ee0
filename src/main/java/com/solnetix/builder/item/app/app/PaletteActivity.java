/*
 * Shows one row of color swatches for each palette from ColorPalettes and returns the index of the
 * tapped palette to the caller. The chosen index goes back under EXTRA_IDX_PALETTE with RESULT_OK,
 * and the screen closes at once. Leaving without a tap sets no result data.
 */
package com.solnetix.builder.item.app.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.common.ColorPalettes;

public class PaletteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.solnetix.wb.R.layout.activity_palette);
        populatePalettes();
    }

    private void populatePalettes() {
        LayoutInflater inflater = getLayoutInflater();
        if (inflater == null) return;

        ViewGroup divPalette = (ViewGroup) findViewById(com.solnetix.wb.R.id.divPalette);
        int paletteCount = ColorPalettes.paletteCount();

        for (int i = 0; i < paletteCount; i++) {
            ViewGroup item = (ViewGroup) inflater.inflate(com.solnetix.wb.R.layout.activity_palette_item, divPalette, false);
            // The number of swatches per row comes from the item layout, so
            // ColorPalettes.getColor(i, j) must cover that many colors for every palette i.
            int childCount = item.getChildCount();
            for (int j = 0; j < childCount; j++) {
                item.getChildAt(j).setBackgroundColor(ColorPalettes.getColor(i, j));
            }
            // The palette index is stored as the row's tag so the click listener can read it back
            // from the clicked view.
            item.setTag(Integer.valueOf(i));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnPaletteIndex((Integer) v.getTag());
                }
            });
            divPalette.addView(item);
        }
    }

    private void returnPaletteIndex(int index) {
        Intent data = new Intent();
        data.putExtra("EXTRA_IDX_PALETTE", index);
        // The activity finishes right after setting the result, so one tap makes the selection.
        setResult(RESULT_OK, data);
        finish();
    }
}
