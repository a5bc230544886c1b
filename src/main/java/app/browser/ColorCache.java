/*
 * Gives out one SWT Color per RGB triple. Each color is created on the default display on first
 * request and kept in a static map; this class never disposes them.
 */
package app.browser;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class ColorCache {
	private static final Map<RGB, Color> colors;
	
    static {
        colors = new HashMap<RGB, Color>();
    }
    
    public static Color getColor(final int r, final int g, final int b) {
        // RGB compares by value, so two calls to getColor(255, 0, 0) return the same Color.
        final RGB key = new RGB(r, g, b);
        Color color = ColorCache.colors.get(key);
        if (color == null) {
            color = new Color(Display.getDefault(), key);
            ColorCache.colors.put(key, color);
        }
        return color;
    }
}
