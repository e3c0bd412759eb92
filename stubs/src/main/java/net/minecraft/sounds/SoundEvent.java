// Stand-in for Minecraft's SoundEvent (the real game is not available here): a sound named by id.
package net.minecraft.sounds;

public record SoundEvent(String id) {
    @Override
    public String toString() {
        return id;
    }
}
