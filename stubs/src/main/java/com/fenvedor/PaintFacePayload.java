// Stand-in for the parent paint mod's PaintFacePayload: tells clients the new paint of one world block face.
package com.fenvedor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PaintFacePayload(BlockPos pos, Direction face, int[] pixels) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PaintFacePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("fenvedor", "paint_face"));

    public PaintFacePayload {
        pixels = pixels.clone();
    }

    @Override
    public Type<PaintFacePayload> type() {
        return TYPE;
    }
}
