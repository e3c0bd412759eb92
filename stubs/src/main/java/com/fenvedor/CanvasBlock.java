// Stand-in for the parent paint mod's canvas block: a thin block painted only on the face it looks out of.
package com.fenvedor;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class CanvasBlock extends Block {
    public CanvasBlock(String id) {
        super(id);
    }

    public static boolean isPaintableFace(BlockState state, Direction face) {
        return state.facing() == face;
    }
}
