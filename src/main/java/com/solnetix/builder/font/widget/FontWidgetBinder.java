/*
 * Connects a FontWidget to page styling and resolves font fields from page JSON. The static
 * helpers read each font field through a fallback chain: the page's merged style JSON first, then
 * the props JSON, then PageFont defaults. putFontJson writes the four fields back under the same
 * keys. An instance is built with create; inflateInto adds the widget view, setListener sets where
 * font changes are forwarded, and observe registers it with a PageFont model whose updates push a
 * new font into the widget. In every path the source's styleJson values take priority over the
 * font they are merged with.
 */
package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class FontWidgetBinder implements Observer {

    /**
     * Stays null until inflateInto succeeds; update writes to it, so observe should only follow a
     * successful inflateInto.
     */
    private FontWidget fontWidget;

    private final PageContext source;
    private FontWidget.FontChangeListener fontListener;

    private FontWidgetBinder(PageContext source) {
        this.source = source;
    }

    /**
     * Writes all four fields under the text-p-font keys. With org.json on Android a null field
     * removes that key instead of storing null. A JSONException would skip the writes after it,
     * leaving those keys unwritten.
     */
    public static void putFontJson(JSONObject json, FontStyle font) {
        try {
            json.put("text-p-font-typeface", font.typeface);
            json.put("text-p-font-style", font.style);
            json.put("text-p-font-size", font.size);
            json.put("text-p-font-color", font.color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static FontWidgetBinder create(PageContext source) {
        return new FontWidgetBinder(source);
    }

    /**
     * Each field is resolved independently, so the result can mix values from the merged style,
     * the props JSON and the defaults.
     */
    public static FontStyle fontFromConfig(PageEntry page, JSONObject props){
        return new FontStyle(
                typefaceFromConfig(page,props),
                styleFromConfig(page, props),
                sizeFromConfig(page, props),
                colorFromConfig(page, props)
        );
    }

    /**
     * Uses the page's merged style value first and falls back to props only when that key is
     * absent. For example, a merged style without a color and props with "text-p-font-color" set
     * returns the props value; with neither set, PageFont.defaultColor(props) decides.
     */
    public static String colorFromConfig(PageEntry page, JSONObject props){
        JSONObject mergedStyle = page.getStyleMergeJson();
        String color = mergedStyle.optString("text-p-font-color", null);
        if (color != null) return color;

        return colorFromJson(props);
    }

    public static FontStyle fontFromJson(JSONObject page){
        return new FontStyle(
                typefaceFromJson(page),
                styleFromJson(page),
                sizeFromJson(page),
                colorFromJson(page)
        );
    }

    /**
     * StringUtils.optString is given a one-key array, and when it yields null,
     * PageFont.defaultColor computes the fallback from the same JSON; the size, style and typeface
     * readers below work the same way.
     */
    public static String colorFromJson(JSONObject page){
        String ret = StringUtils.optString(page, new String[]{"text-p-font-color"}, null);
        return ret == null ? PageFont.defaultColor(page) : ret;
    }

    public static String sizeFromJson(JSONObject page){
        String ret = StringUtils.optString(page, new String[]{"text-p-font-size"}, null);
        return ret == null ? PageFont.defaultSize(page) : ret;
    }

    public static String styleFromJson(JSONObject page){
        String ret = StringUtils.optString(page, new String[]{"text-p-font-style"}, null);
        return ret == null ? PageFont.defaultStyle(page) : ret;
    }

    public static String typefaceFromJson(JSONObject page){
        String ret = StringUtils.optString(page, new String[]{"text-p-font-typeface"}, null);
        return ret == null ? PageFont.defaultTypeface(page) : ret;
    }

	/**
	 * Each key present in source.styleJson overrides the matching field of linked, and a missing
	 * key keeps linked's value. For example, a styleJson with only a size of "18" over a linked
	 * size of "14" gives size "18" with linked's other three fields. linked must be non-null.
	 */
	private FontStyle mergeWithSource(FontStyle linked) {
        return new FontStyle(
                source.styleJson.optString("text-p-font-typeface", linked.typeface),
                source.styleJson.optString("text-p-font-style", linked.style),
                source.styleJson.optString("text-p-font-size", linked.size),
                source.styleJson.optString("text-p-font-color", linked.color));
	}

	/**
	 * Uses the same precedence as colorFromConfig, applied to the size key.
	 */
	public static String sizeFromConfig(PageEntry page, JSONObject props) {
        JSONObject mergedStyle = page.getStyleMergeJson();
        String size = mergedStyle.optString("text-p-font-size", null);
        if (size != null) return size;

        return sizeFromJson(props);
    }

    public static String styleFromConfig(PageEntry page, JSONObject props) {
        JSONObject mergedStyle = page.getStyleMergeJson();
        String style = mergedStyle.optString("text-p-font-style", null);
        if (style != null) return style;

        return styleFromJson(props);
    }

    public static String typefaceFromConfig(PageEntry page, JSONObject props) {
        JSONObject mergedStyle = page.getStyleMergeJson();
        String typeface = mergedStyle.optString("text-p-font-typeface", null);
        if (typeface != null) return typeface;

        return typefaceFromJson(props);
    }

    public FontWidgetBinder inflateInto(ViewGroup container, FontStyle compared){

        AppCompatActivity activity = source.host.getHostActivity();
        // When the host has no activity, this returns without inflating, leaving fontWidget null.
        if (activity==null) return this;

        ViewGroup fontItemW = (ViewGroup) LayoutInflater
                .from(activity)
                .inflate(R.layout.widget_font, container, false);
        container.addView(fontItemW);

        // Fields saved on the page itself, with null for each missing key, become the widget's
        // overrides, while the base font is compared merged with the source style.
        FontStyle savedFont = new FontStyle(
                source.pageJson.optString("text-p-font-typeface", null),
                source.pageJson.optString("text-p-font-style", null),
                source.pageJson.optString("text-p-font-size", null),
                source.pageJson.optString("text-p-font-color", null));


        fontWidget = new FontWidget(fontItemW, R.string.normal, mergeWithSource(compared), source.host);
        fontWidget.setOverrides(savedFont);

        // The wrapper reads fontListener when a change happens, so a listener set after
        // inflateInto still receives changes, and nothing is forwarded while it is null.
        fontWidget.setListener(new FontWidget.FontChangeListener() {
				@Override
				public void onFontChanged(FontStyle font) {
					if (fontListener != null) {
						fontListener.onFontChanged(font);
					}

				}
			});
        return this;
    }

    public FontWidgetBinder setListener(FontWidget.FontChangeListener listener) {
        this.fontListener = listener;
        return this;
    }

    /**
     * Registers with a java.util.Observable, so update runs only when that observable marks itself
     * changed and notifies its observers.
     */
    public FontWidgetBinder observe(Observable green) {
        green.addObserver(this);
        return this;
    }

	@Override
	public void update(Observable observable, Object arg) {

        // The cast assumes the observable is a PageFont, so any other Observable passed to observe
        // throws ClassCastException here. The model's font is merged with the source style as in
        // inflateInto, so source values keep priority over model changes.
        PageFont model = (PageFont) observable;

        fontWidget.setFont(mergeWithSource(model.getFont()));

	}
}
