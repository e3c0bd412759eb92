// Stand-in for the parent paint mod's key of one painted contraption face: entity id, local block, face.
package com.fenvedor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record ContraptionPaintFaceKey(int entityId, BlockPos pos, Direction face) {
    public ContraptionPaintFaceKey {
        pos = pos.immutable();
    }
}
