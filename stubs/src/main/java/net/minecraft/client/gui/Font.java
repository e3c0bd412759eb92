// Stand-in for Minecraft's client font (the real game is not available here): text widths from a real
// java.awt font metric (a fixed 6-unit advance where no font can be loaded), and the text drawing
// GuiGraphics uses. One line is 9 GUI units high.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;

public class Font {
    private static final int FALLBACK_ADVANCE = 6;
    private static final FontRenderContext METRIC_CONTEXT = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;
    private final java.awt.Font awtFont;

    /** SansSerif, 8 GUI units; with no usable font, a fixed advance and nothing drawn. */
    public Font() {
        java.awt.Font usable = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
        try {
            usable.getStringBounds("A", METRIC_CONTEXT);
        } catch (RuntimeException | Error noFonts) {
            usable = null;
        }
        this.awtFont = usable;
    }

    /** Width of the text in GUI units. */
    public int width(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        if (awtFont == null) {
            return text.length() * FALLBACK_ADVANCE;
        }
        return (int) Math.ceil(awtFont.getStringBounds(text, METRIC_CONTEXT).getWidth());
    }

    /** Draws one line with its top-left at (x, y), in GUI units on g. */
    void draw(Graphics2D g, String text, int x, int y, int argb) {
        if (awtFont == null || text == null || text.isEmpty()) {
            return;
        }
        g.setFont(awtFont);
        g.setColor(new Color(argb, true));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.drawString(text, (float) x, (float) (y + 7));
    }
}
