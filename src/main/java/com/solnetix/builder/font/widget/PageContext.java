/*
 * Groups the page's own JSON, the inherited style JSON and the widget host, which the editors here
 * read their values and activity from.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.com.WidgetBase;

import org.json.JSONObject;

public class PageContext {
    public final JSONObject pageJson;
    public final JSONObject styleJson;
    public final WidgetBase.WidgetHost host;

    public PageContext(JSONObject pageJson, JSONObject styleJson, WidgetBase.WidgetHost host) {
        this.pageJson = pageJson;
        this.styleJson = styleJson;
        this.host = host;
    }
}
