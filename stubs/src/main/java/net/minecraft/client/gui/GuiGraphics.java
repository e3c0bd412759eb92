// Stand-in for Minecraft's GuiGraphics (the real renderer is not available here): draws fills, lines,
// text and tooltips into a java.awt image the host can save as PNG. Coordinates are GUI units, one
// image pixel each. Scissor rectangles are real clips.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** What the image starts as: an opaque dark grey standing in for the world behind the GUI. */
    public static final int WORLD_BACKGROUND = 0xFF2B2F36;

    private final int guiWidth;
    private final int guiHeight;
    private final BufferedImage image;
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Runnable> deferredTooltips = new ArrayList<>();
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.image = new BufferedImage(guiWidth, guiHeight, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        g.setColor(new Color(WORLD_BACKGROUND, true));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /** Fills the rectangle between the corners (x2, y2 exclusive), blending by alpha. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int maxX = Math.max(x1, x2);
        int maxY = Math.max(y1, y2);
        if (minX == maxX || minY == maxY) {
            return;
        }
        g.setColor(new Color(argb, true));
        g.fillRect(minX, minY, maxX - minX, maxY - minY);
    }

    /** Horizontal line from x1 to x2, both ends included, one unit high. */
    public void hLine(int x1, int x2, int y, int argb) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, argb);
    }

    /** Vertical line from y1 to y2, both ends included, one unit wide. */
    public void vLine(int x, int y1, int y2, int argb) {
        fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, argb);
    }

    /** Text with its top-left at (x, y); a colour with no alpha bits is drawn opaque. Returns the end x. */
    public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        drawnText.add(text);
        int color = (argb >>> 24) == 0 ? argb | 0xFF000000 : argb;
        if (shadow) {
            int shade = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            font.draw(g, text, x + 1, y + 1, shade);
        }
        font.draw(g, text, x, y, color);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    /** Text with shadow, centred on centerX. */
    public void drawCenteredString(Font font, String text, int centerX, int y, int argb) {
        drawString(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    /** Clips later drawing to the rectangle (x2, y2 exclusive), inside any clip already active. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle rect = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        Rectangle outer = scissors.peek();
        if (outer != null) {
            rect = rect.intersection(outer);
            if (rect.isEmpty()) {
                rect = new Rectangle(rect.x, rect.y, 0, 0);
            }
        }
        scissors.push(rect);
        g.setClip(rect);
    }

    /** Ends the innermost clip. */
    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("disableScissor without enableScissor");
        }
        scissors.pop();
        g.setClip(scissors.peek());
    }

    /** A one-line tooltip near the mouse, drawn over everything else when the frame is flushed. */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        String line = text.getString();
        deferredTooltips.add(() -> {
            int w = font.width(line);
            int x = mouseX + 12;
            int y = mouseY - 12;
            if (x + w + 4 > guiWidth) {
                x = Math.max(4, mouseX - 16 - w);
            }
            y = Math.max(4, Math.min(y, guiHeight - font.lineHeight - 4));
            fill(x - 3, y - 4, x + w + 3, y + font.lineHeight + 3, 0xF0100010);
            fill(x - 2, y - 3, x + w + 2, y + font.lineHeight + 2, 0xFF28007F);
            fill(x - 1, y - 2, x + w + 1, y + font.lineHeight + 1, 0xF0100010);
            drawString(font, line, x, y, 0xFFFFFFFF, true);
        });
    }

    /** Host: draws the deferred tooltips (ends any scissor first). */
    public void flush() {
        scissors.clear();
        g.setClip(null);
        List<Runnable> tooltips = new ArrayList<>(deferredTooltips);
        deferredTooltips.clear();
        tooltips.forEach(Runnable::run);
    }

    /** Host: every string drawn so far, in drawing order (tooltips once flushed). */
    public List<String> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    /** Host: the image drawn so far, tooltips included. */
    public BufferedImage image() {
        flush();
        return image;
    }

    /** Host: writes the image as PNG (folders created). */
    public void savePng(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(image(), "png", file.toFile());
    }
}
