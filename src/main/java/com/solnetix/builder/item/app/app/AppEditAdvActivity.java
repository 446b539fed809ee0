/*
 * Edits two text values, lang and code, prefilled from the caller's extras. Pressing the toolbar
 * navigation icon returns both as RESULT_OK extras and finishes, so leaving that way always
 * submits the current text.
 */
package com.solnetix.builder.item.app.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

public class AppEditAdvActivity extends AppCompatActivity {

    private TextInputLayout langLayout;
    private TextInputLayout codeLayout;

    /**
     * Returns the field text as it is, empty or not, with no validation.
     */
    private void returnResult() {
        String language = StringUtils.getText(langLayout);
        String code = StringUtils.getText(codeLayout);

        Intent data = new Intent();
        data.putExtra("lang", language);
        data.putExtra("code", code);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_edit_adv);

        Intent intent = getIntent();
        String lang = intent.getStringExtra("lang");
        String code = intent.getStringExtra("code");

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_page);
        // The navigation icon submits rather than cancels; the system back key takes the default
        // path and returns no data.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        // Inputs

        langLayout = (TextInputLayout) findViewById(R.id.edtLang);
        StringUtils.setText(langLayout, lang);

        codeLayout = (TextInputLayout) findViewById(R.id.edtCodeFooter);
        StringUtils.setText(codeLayout, code);
    }
}
