// Stand-in for Minecraft's SoundSource (the real game is not available here): sound categories.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    PLAYERS
}
