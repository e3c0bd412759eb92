// Stand-in for the parent paint mod's ClearBlockPaintPayload: tells clients a world block lost all its face paint.
package com.fenvedor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClearBlockPaintPayload(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClearBlockPaintPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("fenvedor", "clear_block_paint"));

    @Override
    public Type<ClearBlockPaintPayload> type() {
        return TYPE;
    }
}
