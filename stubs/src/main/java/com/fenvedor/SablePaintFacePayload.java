// Stand-in for the parent paint mod's clientbound payload carrying one painted physics sub-level face.
package com.fenvedor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SablePaintFacePayload(UUID subLevelId, BlockPos pos, Direction face, int[] pixels) implements CustomPacketPayload {
    public static final Type<SablePaintFacePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("fenvedor", "sub_level_paint_face"));

    public SablePaintFacePayload {
        pos = pos.immutable();
        pixels = pixels.clone();
    }

    @Override
    public Type<SablePaintFacePayload> type() {
        return TYPE;
    }
}
