/*
 * Lets the pages fragment report a chosen page or ask its host to close.
 */
package com.solnetix.builder.page.pages;

public interface PagesCallback
{
    public void onPageChosen(String alias, String id);
    public void onClose();
}
