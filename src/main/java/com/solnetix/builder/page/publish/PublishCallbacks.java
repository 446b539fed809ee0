/*
 * Navigation and result actions that the publish fragments call on their host activity.
 */
package com.solnetix.builder.page.publish;

public interface PublishCallbacks {
    void cancelPublish();

    void openBilling();

    void finishPublish();

    void showStep(int step);
    void showAliasEditor(String appId, String alias);
    void showDomains();
    void showAddDomain(String appId);
}
