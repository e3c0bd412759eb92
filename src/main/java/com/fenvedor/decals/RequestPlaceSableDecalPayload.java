/*
 * Carries a request to place a decal on a block face at pos inside the sub-level identified by
 * subLevelId, and converts it to and from a network buffer. The compact constructor replaces a
 * null id with an empty string, stores an immutable position and folds rotation into 0 to 3. The
 * shorter constructors default the mirror flags to false. encode and decode walk the same fields
 * in the same order, with the id capped at 256 characters.
 */
package com.fenvedor.decals;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceSableDecalPayload(
        String decalId,
        UUID subLevelId,
        BlockPos pos,
        Direction face,
        int anchorPixel,
        int rotation,
        boolean mirrored,
        boolean verticalMirrored,
        Direction uStep,
        Direction vStep
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestPlaceSableDecalPayload> TYPE =
            new CustomPacketPayload.Type<>(FenveDorDecals.id("request_place_sable_decal"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceSableDecalPayload> STREAM_CODEC =
            StreamCodec.of(RequestPlaceSableDecalPayload::encode, RequestPlaceSableDecalPayload::decode);

    public RequestPlaceSableDecalPayload {
        decalId = decalId == null ? "" : decalId;
        // immutable() keeps later changes to a mutable position from reaching the payload.
        pos = pos.immutable();
        // floorMod folds any rotation into 0 to 3: 4 becomes 0 and -2 becomes 2.
        rotation = Math.floorMod(rotation, 4);
    }

    /**
     * No mirroring; both flags are false.
     */
    public RequestPlaceSableDecalPayload(String decalId, UUID subLevelId, BlockPos pos, Direction face, int anchorPixel,
                                         int rotation, Direction uStep, Direction vStep) {
        this(decalId, subLevelId, pos, face, anchorPixel, rotation, false, false, uStep, vStep);
    }

    /**
     * Horizontal mirroring only; verticalMirrored is false.
     */
    public RequestPlaceSableDecalPayload(String decalId, UUID subLevelId, BlockPos pos, Direction face, int anchorPixel,
                                         int rotation, boolean mirrored, Direction uStep, Direction vStep) {
        this(decalId, subLevelId, pos, face, anchorPixel, rotation, mirrored, false, uStep, vStep);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceSableDecalPayload payload) {
        // The id limit here is 256 characters, twice that of the other placement payloads, and
        // decode must use the same limit.
        buf.writeUtf(payload.decalId(), 256);
        // The sub-level UUID is written as two longs right after the id.
        buf.writeUUID(payload.subLevelId());
        BlockPos.STREAM_CODEC.encode(buf, payload.pos());
        Direction.STREAM_CODEC.encode(buf, payload.face());
        buf.writeVarInt(payload.anchorPixel());
        buf.writeVarInt(payload.rotation());
        buf.writeBoolean(payload.mirrored());
        buf.writeBoolean(payload.verticalMirrored());
        Direction.STREAM_CODEC.encode(buf, payload.uStep());
        Direction.STREAM_CODEC.encode(buf, payload.vStep());
    }

    private static RequestPlaceSableDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf(256);
        UUID subLevelId = buf.readUUID();
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        Direction face = Direction.STREAM_CODEC.decode(buf);
        int anchorPixel = buf.readVarInt();
        int rotation = buf.readVarInt();
        boolean mirrored = buf.readBoolean();
        boolean verticalMirrored = buf.readBoolean();
        Direction uStep = Direction.STREAM_CODEC.decode(buf);
        Direction vStep = Direction.STREAM_CODEC.decode(buf);
        // Built through the canonical constructor, so the received rotation is folded into 0 to 3
        // again.
        return new RequestPlaceSableDecalPayload(decalId, subLevelId, pos, face, anchorPixel, rotation, mirrored, verticalMirrored, uStep, vStep);
    }
}
