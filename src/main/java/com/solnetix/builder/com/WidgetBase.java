/*
 * Base for widgets that open dialogs through a WidgetHost, which supplies the activity and
 * resolves colour names.
 */
package com.solnetix.builder.com;

import com.solnetix.builder.common.ColorPalettes;

public class WidgetBase {

    protected final WidgetHost    host;

    WidgetBase(WidgetHost host) {
        this.host = host;
    }

    /**
     * Uses the built-in palette value, and asks the host only when that lookup returns null.
     */
    int resolveColor(String name, int defaultColor) {
        Integer builtIn = ColorPalettes.colorOrDefault(name, defaultColor);
        return (builtIn != null) ? builtIn : host.resolveName(name);
    }

    public interface WidgetHost {
        androidx.appcompat.app.AppCompatActivity getHostActivity();
        int resolveName(String name);
    }
}
