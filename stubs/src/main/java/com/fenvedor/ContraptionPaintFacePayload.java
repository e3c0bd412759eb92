// Stand-in for the parent paint mod's clientbound payload carrying one painted contraption face.
package com.fenvedor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ContraptionPaintFacePayload(int entityId, BlockPos pos, Direction face, int[] pixels) implements CustomPacketPayload {
    public static final Type<ContraptionPaintFacePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("fenvedor", "contraption_paint_face"));

    public ContraptionPaintFacePayload {
        pos = pos.immutable();
        pixels = pixels.clone();
    }

    @Override
    public Type<ContraptionPaintFacePayload> type() {
        return TYPE;
    }
}
