// Stand-in for Minecraft's game window (no real window here): a fixed GUI-scaled size of 480 x 270,
// and a GLFW handle number for the GLFW stand-in.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int guiScaledWidth = 480;
    private final int guiScaledHeight = 270;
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
}
