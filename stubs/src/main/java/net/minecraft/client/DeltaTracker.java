// Stand-in for Minecraft's frame timer (the real game is not available here): the fraction of a tick
// a frame is drawn at.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
