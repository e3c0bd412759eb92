// Stand-in for the parent paint mod's canvas block entity: the canvas picture's 64x64 pixels.
package com.fenvedor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class CanvasBlockEntity extends BlockEntity {
    private int[] pixels = new int[FacePaint.PIXELS];

    public CanvasBlockEntity(BlockPos pos) {
        super(pos);
    }

    public void setPixels(int[] pixels) {
        this.pixels = pixels.clone();
        setChanged();
    }

    public int[] pixels() {
        return pixels.clone();
    }
}
