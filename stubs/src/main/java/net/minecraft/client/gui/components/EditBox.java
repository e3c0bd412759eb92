// Stand-in for Minecraft's EditBox (the real game is not available here): a one-line text field that
// takes typed characters and Backspace/Delete/arrow keys while focused, limits its length and tells
// its responder about every change of value.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Cuts the current value if it is longer. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength), maxLength);
        }
    }

    /** Sets the text (cut to the max length), cursor at the end. */
    public void setValue(String text) {
        String next = text == null ? "" : text;
        if (next.length() > maxLength) {
            next = next.substring(0, maxLength);
        }
        change(next, next.length());
    }

    public String getValue() {
        return value;
    }

    /** Called with the new value after every change. */
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void change(String next, int newCursor) {
        boolean changed = !Objects.equals(value, next);
        value = next;
        cursor = Math.max(0, Math.min(newCursor, value.length()));
        // The responder runs only when the text really changes, while Minecraft's EditBox also
        // calls it from setValue with an unchanged value.
        if (changed && responder != null) {
            responder.accept(value);
        }
    }

    /** Inserts at the cursor, up to the max length. */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0 || text.isEmpty()) {
            return;
        }
        String part = text.length() > room ? text.substring(0, room) : text;
        change(value.substring(0, cursor) + part + value.substring(cursor), cursor + part.length());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !active || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // A click always puts the cursor at the end here, where Minecraft moves it to the
        // character under the mouse.
        cursor = value.length();
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !active || Character.isISOControl(codePoint) || codePoint == '\u00a7') {
            return false;
        }
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active) {
            return false;
        }
        // Only these keys are handled, with no selection, Shift-select, Ctrl word moves or
        // clipboard shortcuts as in Minecraft.
        switch (keyCode) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) {
                    change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
                }
                return true;
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) {
                    change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
                }
                return true;
            }
            case KEY_LEFT -> {
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case KEY_RIGHT -> {
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            }
            case KEY_HOME -> {
                cursor = 0;
                return true;
            }
            case KEY_END -> {
                cursor = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        graphics.enableScissor(x + 2, y, x + width - 2, y + height);
        // Text is always drawn from its first character, without the game's scrolling that keeps
        // the cursor in view.
        graphics.drawString(font, value, x + 4, textY, active ? 0xFFE0E0E0 : 0xFF707070, true);
        if (isFocused()) {
            int cursorX = x + 4 + font.width(value.substring(0, cursor));
            graphics.vLine(cursorX, textY - 1, textY + 9, 0xFFD0D0D0);
        }
        graphics.disableScissor();
    }
}
