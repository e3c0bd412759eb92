// Stand-in for Minecraft's game window (no real window here): its GUI-scaled size, which the host
// sets, and a GLFW handle number for the GLFW stand-in.
package com.mojang.blaze3d.platform;

public final class Window {
    private int guiScaledWidth = 480;
    private int guiScaledHeight = 270;
    private final long handle = 1L;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** The GLFW window handle. */
    public long getWindow() {
        return handle;
    }

    /** Host: the size in GUI units; call Minecraft.resizeDisplay() to lay the open screen out again. */
    public void setGuiScaledSize(int width, int height) {
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }
}
