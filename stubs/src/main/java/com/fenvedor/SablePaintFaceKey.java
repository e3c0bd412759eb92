// Stand-in for the parent paint mod's key of one painted physics sub-level face: sub-level id, local block, face.
package com.fenvedor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record SablePaintFaceKey(UUID subLevelId, BlockPos pos, Direction face) {
    public SablePaintFaceKey {
        pos = pos.immutable();
    }
}
