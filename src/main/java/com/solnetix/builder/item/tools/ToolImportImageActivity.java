/*
 * Declares an activity with no members, so it behaves exactly as AppCompatActivity.
 */
package com.solnetix.builder.item.tools;

import androidx.appcompat.app.AppCompatActivity;

public class ToolImportImageActivity extends AppCompatActivity {
}
