package unnamed;

import javax.microedition.lcdui.Font;

/**
 * How ScrollListCanvas draws one row: its text, icon index (-1 none), font style and color.
 */
public final class ItemStyle {
    public String text;
    public int iconIndex;
    public int fontStyle;
    public int color;

    public ItemStyle() {
        reset();
    }

    public final void reset() {
        text = null;
        iconIndex = -1;
        fontStyle = Font.STYLE_PLAIN;
        color = 0;
    }
}
