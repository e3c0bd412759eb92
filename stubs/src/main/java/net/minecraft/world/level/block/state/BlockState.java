// Stand-in for Minecraft's BlockState (the real game is not available here): a block with an optional facing.
package net.minecraft.world.level.block.state;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;
    private final Direction facing;

    public BlockState(Block block, Direction facing) {
        this.block = block;
        this.facing = facing;
    }

    public Block getBlock() {
        return block;
    }

    /** The facing the block was placed with, or null for blocks that have none. */
    public Direction facing() {
        return facing;
    }

    public boolean isAir() {
        return block == Block.AIR;
    }

    @Override
    public String toString() {
        return facing == null ? block.toString() : block + "[facing=" + facing.name().toLowerCase() + "]";
    }
}
