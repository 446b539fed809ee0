/*
 * Contract that the host activity of the menu fragments implements, so the fragments can ask it to
 * close, add, dismiss, open an editor or supply colors.
 */
package com.solnetix.builder.page.g;

/**
 * Listener for generic menu
 */
public interface MenuListener {

    void onCloseClick();

    void onAddClick();

    int getColor(String key);

    void dismiss();

    void openPageEditor(String loadEditor, String viewType);
}
