// Stand-in for Minecraft's BlockEntity (the real game is not available here): per-block data at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    private final BlockPos pos;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /** Marks the data for saving; nothing is saved here, so there is nothing to mark. */
    public void setChanged() {
    }
}
