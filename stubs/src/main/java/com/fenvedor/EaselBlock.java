// Stand-in for the parent paint mod's easel block: an upright 3x3 painting board that faces its state's facing.
package com.fenvedor;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class EaselBlock extends Block {
    public EaselBlock() {
        super("fenvedor:easel");
    }

    /** The easel's state with its board looking out towards facing (NORTH, SOUTH, WEST or EAST). */
    public BlockState facing(Direction facing) {
        return new BlockState(this, facing);
    }
}
