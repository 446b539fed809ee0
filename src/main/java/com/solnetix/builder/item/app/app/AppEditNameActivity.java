/*
 * Edits a website's name and description, prefilled from the caller's extras. The toolbar
 * navigation icon validates the input and, on success, returns both as RESULT_OK extras.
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

public class AppEditNameActivity extends AppCompatActivity {

    private TextInputLayout nameLayout;
    private TextInputLayout descriptionLayout;

    /**
     * The name must be non-empty and no longer than the app_max_chars_name integer resource. On
     * failure, the error shows on the name field, focus moves there and the screen stays open. The
     * description is not checked.
     */
    private void validateAndReturn() {
        String name = StringUtils.getText(nameLayout);
        if (StringUtils.isEmpty(name)) {
            nameLayout.setError(getResources().getString(R.string.required));
            nameLayout.requestFocus();
            return;
        }

        int maxChars = getResources().getInteger(R.integer.app_max_chars_name);
        if (name.length() > maxChars) {
            nameLayout.setError(getResources().getString(R.string.text_too_long));
            nameLayout.requestFocus();
            return;
        }

        String description = StringUtils.getText(descriptionLayout);

        Intent data = new Intent();
        data.putExtra("name", name);
        data.putExtra("description", description);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_edit_name);

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        String description = intent.getStringExtra("description");

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_page);
        // The toolbar navigation closes the screen only when validation passes, so an invalid name
        // keeps the user here.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndReturn();
            }
        });

        // Inputs

        nameLayout = (TextInputLayout) findViewById(R.id.edtName);
        StringUtils.setText(nameLayout, name);

        descriptionLayout = (TextInputLayout) findViewById(R.id.edtDescription);
        StringUtils.setText(descriptionLayout, description);
    }
}
