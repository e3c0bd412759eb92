// Stand-in for Minecraft's Button (the real game is not available here): a clickable widget with a
// label; a left click inside it while active runs its OnPress.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Runs the action when active. */
    public void onPress() {
        if (active && visible) {
            onPress.onPress(this);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !active || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Minecraft's button plays its click sound before running the action; this stub plays no
        // sound on a click or a key press.
        onPress();
        return true;
    }

    /** Enter or space presses a focused button. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (active && isFocused() && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        boolean hovered = active && isMouseOver(mouseX, mouseY);
        // Flat filled rectangles replace the game's sprite textures, and a label too wide is
        // clipped instead of scrolled as in Minecraft.
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        int face = !active ? 0xFF3C3C3C : hovered || isFocused() ? 0xFF7A7AA6 : 0xFF6B6B6B;
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, face);
        graphics.hLine(x + 1, x + width - 2, y + 1, !active ? 0xFF4A4A4A : 0xFFA8A8A8);
        String label = getMessage() == null ? "" : getMessage().getString();
        var font = Minecraft.getInstance().font;
        graphics.enableScissor(x + 2, y, x + width - 2, y + height);
        graphics.drawCenteredString(font, label, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.disableScissor();
    }

    /** The action a button runs when pressed. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Collects a button's bounds; build() makes it. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
