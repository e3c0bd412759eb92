// Stand-in for Minecraft's client singleton (the real game is not available here): the client's level,
// player, crosshair hit, font, window, render buffers and the open screen. The host fills the fields.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Level level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    public Font font = new Font();
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    protected Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens a screen (null closes); the new one is laid out at the window's GUI-scaled size. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
