// Stand-in for Minecraft's SoundEvents (the real game is not available here): the sounds this project plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent BRUSH_GENERIC = new SoundEvent("minecraft:item.brush.brushing.generic");

    private SoundEvents() {
    }
}
