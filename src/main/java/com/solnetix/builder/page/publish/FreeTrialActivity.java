/*
 * Shows the free trial screen and reports acceptance to its caller: the sign action text and the
 * OK button share one listener that calls confirm, while the toolbar's navigation icon goes back
 * without setting a result.
 */
package com.solnetix.builder.page.publish;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.wb.R;

public class FreeTrialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_trial);

        if (savedInstanceState == null) {
            Toolbar bar = findViewById(R.id.toolbar_page);
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            };
            findViewById(R.id.txtSignAction).setOnClickListener(listener);
            findViewById(R.id.btnOk).setOnClickListener(listener);
        }
    }

    /**
     * Returns RESULT_OK to the starting activity and closes this screen.
     */
    public void confirm() {
        setResult(RESULT_OK);
        finish();
    }

}
