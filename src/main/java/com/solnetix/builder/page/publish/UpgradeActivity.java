/*
 * Shows the upgrade screen. The OK button calls confirm, and the toolbar's navigation icon goes
 * back without setting a result, so the caller can tell a confirmation from a plain back press.
 */
package com.solnetix.builder.page.publish;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.wb.R;

public class UpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        if (savedInstanceState == null) {
            Toolbar bar = findViewById(R.id.toolbar_page);
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
        }
    }

    /**
     * Reports RESULT_OK to the activity that started this screen, then closes it.
     */
    public void confirm() {
        setResult(RESULT_OK);
        finish();
    }

}
