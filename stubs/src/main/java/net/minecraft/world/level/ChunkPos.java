// Stand-in for Minecraft's ChunkPos (the real game is not available here): names the chunk a block lies in. Every
// player here tracks every chunk of its level (see PacketDistributor.sendToPlayersTrackingChunk), so nothing reads
// the chunk's coordinates and it keeps none.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {
    public ChunkPos(BlockPos pos) {
    }
}
