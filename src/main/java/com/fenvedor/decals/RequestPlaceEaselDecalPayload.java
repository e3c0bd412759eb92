/*
 * Carries a request to place a decal on one cell of the block at pos, chosen by cellX and cellY,
 * and converts it to and from a network buffer. The compact constructor normalises the values and
 * rejects out-of-range targets. decode repeats that range check so that bad input fails as a
 * decoding error. Field order in encode and decode must stay the same.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceEaselDecalPayload(
        String decalId,
        BlockPos pos,
        int cellX,
        int cellY,
        int anchorPixel,
        int rotation,
        boolean mirrored,
        boolean verticalMirrored
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestPlaceEaselDecalPayload> TYPE =
            new CustomPacketPayload.Type<>(FenveDorDecals.id("request_place_easel_decal"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceEaselDecalPayload> STREAM_CODEC =
            StreamCodec.of(RequestPlaceEaselDecalPayload::encode, RequestPlaceEaselDecalPayload::decode);

    public RequestPlaceEaselDecalPayload {
        // A null id becomes an empty string, so encode never receives null.
        decalId = decalId == null ? "" : decalId;
        pos = pos.immutable();
        // Rotation is folded into 0 to 3; 6 becomes 2 and -1 becomes 3.
        rotation = Math.floorMod(rotation, 4);
        // Each cell coordinate must be 0, 1 or 2 and the pixel index 0 to 4095; a single failing
        // value rejects the whole payload.
        if (cellX < 0 || cellX >= 3 || cellY < 0 || cellY >= 3
                || anchorPixel < 0 || anchorPixel >= 4096) {
            throw new IllegalArgumentException("Invalid easel decal target");
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceEaselDecalPayload payload) {
        buf.writeUtf(payload.decalId(), 128);
        BlockPos.STREAM_CODEC.encode(buf, payload.pos());
        buf.writeVarInt(payload.cellX());
        buf.writeVarInt(payload.cellY());
        buf.writeVarInt(payload.anchorPixel());
        buf.writeVarInt(payload.rotation());
        buf.writeBoolean(payload.mirrored());
        buf.writeBoolean(payload.verticalMirrored());
    }

    private static RequestPlaceEaselDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf(128);
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        int cellX = buf.readVarInt();
        int cellY = buf.readVarInt();
        int anchorPixel = buf.readVarInt();
        // Checked before rotation and the flags are read, turning an out-of-range target into a
        // DecoderException instead of the constructor's IllegalArgumentException.
        if (cellX < 0 || cellX >= 3 || cellY < 0 || cellY >= 3
                || anchorPixel < 0 || anchorPixel >= 4096) {
            throw new DecoderException("Invalid easel decal target");
        }
        int rotation = buf.readVarInt();
        boolean mirrored = buf.readBoolean();
        boolean verticalMirrored = buf.readBoolean();
        return new RequestPlaceEaselDecalPayload(decalId, pos, cellX, cellY, anchorPixel, rotation, mirrored, verticalMirrored);
    }
}
