/*
 * Calls the step fragments make on their host to share the name and move the flow on.
 */
package com.solnetix.builder.item.app.appNew;

interface AppNewListener
{
    void setAppName(String name);
    String getAppName();
    void onNameConfirmed();
    void onTemplateSelected(String templateName, int color);
    void onSignIn();
    void onSignOut();
};
