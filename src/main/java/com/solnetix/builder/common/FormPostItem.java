/*
 * Immutable value holder. The constructor copies its six arguments into public final fields and
 * neither checks nor changes them.
 */
package com.solnetix.builder.common;

/**
 * One received form submission as listed in the inbox: a list id, the post time and the
 * submitted texts, values being the JSON array of label/value rows.
 */
public class FormPostItem {
    public final int id;
    public final long timestamp;
    public final String formName;
    public final String name;
    public final String body;
    /**
     * Kept as raw JSON text; nothing here parses or validates it.
     */
    public final String values;

    public FormPostItem(int id, long timestamp, String formName, String name, String body, String values) {
        this.id = id;
        this.timestamp = timestamp;
        this.formName = formName;
        this.name = name;
        this.body = body;
        this.values = values;
    }
}
