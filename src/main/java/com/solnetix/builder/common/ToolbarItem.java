/*
 * Immutable holder of the seven values one toolbar tile needs. The constructor assigns them
 * unchanged and performs no checks.
 */
package com.solnetix.builder.common;

/**
 * One tile of the add-item toolbar: a section template (pageId of its page) or a built-in entry,
 * with its title and icon.
 */
public class ToolbarItem {
    /**
     * Holds the same three-part icon description that BaseItemFragment keeps in iconFolder,
     * iconName and iconData.
     */
    public final String iconFolder;
    public final String icon;
    public final String iconData;
    public final boolean isIconAvatar;
    public final String title;
    public final String pageId;
    /**
     * Marks a built-in entry rather than a section template.
     */
    public final boolean isBuiltin;

    public ToolbarItem(String iconFolder, String icon, String iconData, boolean isIconAvatar, String title, String pageId, boolean isBuiltin) {
        this.iconFolder = iconFolder;
        this.icon = icon;
        this.iconData = iconData;
        this.isIconAvatar = isIconAvatar;
        this.title = title;
        this.pageId = pageId;
        this.isBuiltin = isBuiltin;
    }
}
