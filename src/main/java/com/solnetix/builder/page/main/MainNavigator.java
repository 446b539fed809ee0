package com.solnetix.builder.page.main;

/**
 * interface used to communicate between fragments and parent activity
 */
public interface MainNavigator {
    void openDrawer();

    void dismiss();

    void goHome();

    void openNewApp(boolean isInitialApp);

    /**
     * Opens the page menu over the current page.
     */
    void openPageFragment(boolean isPageSelected, String parentAlias, String itemAlias, String query);

    void restartActivity();

    void openPublish();

    void closeDrawer(boolean animate);

    /**
     * Restarts the activity when the mode changes.
     */
    void setPreviewMode(boolean previewMode);

    void openToolbar();

    void openColorMenu();

    void openPages();

    void showPage(String alias, String selectedSectionId, int selectedElementId);

    /**
     * Called by a page fragment when it attaches to the activity.
     */
    void onFragmentAttached();
}
