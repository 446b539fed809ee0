/*
 * Records page actions in two forms at once: a list of action-name and page-id pairs, and a JSON
 * array of action objects built up as text. Each add method appends its pair to actions and,
 * except the no-sync delete, opens an object, writes comma-separated key/value pairs and closes
 * it. build then closes the array and empties the text buffer.
 */
package com.solnetix.builder.common;

import java.util.ArrayList;

public class PageActionBuilder
{
    /**
     * Holds one {action, pageId} pair per add call, in call order, including DELETE_NOSYNC entries
     * that never reach the JSON; build does not clear it.
     */
    public final ArrayList<String[]> actions;
    /**
     * True until the first object is opened, so openObject knows whether to start the array with
     * "[" or to separate objects with ",".
     */
    private boolean firstAction;
    private final StringBuilder builder;

    public PageActionBuilder() {
        this.actions = new ArrayList<String[]>();
        this.firstAction = true;
        this.builder = new StringBuilder();
    }

    private PageActionBuilder putFloat(final String key, final float value) {
        this.builder.append("\"").append(key).append("\": ").append(value);
        return this;
    }

    private PageActionBuilder putInt(final String key, final int value) {
        this.builder.append("\"").append(key).append("\": ").append(value);
        return this;
    }

    private PageActionBuilder putLong(final String key, final long value) {
        this.builder.append("\"").append(key).append("\": ").append(value);
        return this;
    }

    private PageActionBuilder putString(final String key, final String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b\c becomes a\"b\\c. A null value throws NullPointerException here.
        final String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        this.builder.append("\"").append(key).append("\": ").append("\"").append(escaped).append("\"");
        return this;
    }

    private void closeObject() {
        this.builder.append("}");
    }

    /**
     * The first object gives "[{" and each later one ",{"; two deletes give [{...},{...} before
     * build adds the closing bracket.
     */
    private PageActionBuilder openObject() {
        if (this.firstAction) {
            this.builder.append("[");
            this.firstAction = false;
        }
        else {
            this.builder.append(",");
        }
        this.builder.append("{");
        return this;
    }

    private PageActionBuilder addComma() {
        this.builder.append(",");
        return this;
    }

    public void addDelete(final String pageId) {
        this.actions.add(new String[] { "DELETE", pageId });
        this.openObject();
        this.putString("action", "DELETE");
        this.addComma();
        this.putString("page_id", pageId);
        this.closeObject();
    }

    public void addDeleteNoSync(final String pageId) {
        this.actions.add(new String[] { "DELETE_NOSYNC", pageId });
    }

    /**
     * Every string field of the page goes through putString, so type, parent, data, ref and state
     * must be non-null.
     */
    public void addSave(final PageEntry page) {
        this.actions.add(new String[] { "SAVE", page.pageId });
        this.openObject();
        this.putString("action", "SAVE");
        this.addComma();
        this.putString("page_id", page.pageId);
        this.addComma();
        this.putLong("create_date", page.createDate);
        this.addComma();
        this.putString("type", page.type);
        this.addComma();
        this.putString("parent", page.parent);
        this.addComma();
        this.putFloat("order", page.order);
        this.addComma();
        this.putInt("visibility", page.visibility);
        this.addComma();
        this.putString("data", page.data);
        this.addComma();
        this.putString("ref", page.ref);
        this.addComma();
        this.putString("state", page.state);
        this.closeObject();
    }

    public void addUpdateTimestamp(final String pageId) {
        this.actions.add(new String[] { "UPDATE_TIMESTAMP", pageId });
        this.openObject();
        this.putString("action", "UPDATE_TIMESTAMP");
        this.addComma();
        this.putString("page_id", pageId);
        this.closeObject();
    }

    /**
     * With no objects added (only DELETE_NOSYNC actions pending) this returns "[]"; the
     * buffer is cleared but firstAction is not, so a second array built later lacks its "[".
     */
    public String build() {
        if (this.firstAction) {
            this.builder.append("[");
        }
        this.builder.append("]");
        final String result = this.builder.toString();
        this.builder.setLength(0);
        return result;
    }
}
