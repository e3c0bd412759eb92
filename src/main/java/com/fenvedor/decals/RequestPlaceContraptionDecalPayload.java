/*
 * Network payload describing one decal placement on a face of the block at a position, tied to an
 * entity by its network id. It holds the anchor pixel, a quarter-turn rotation, horizontal and
 * vertical mirror flags, and the directions that step the decal's u and v axes across the face.
 * The compact constructor wraps rotation, fills missing step directions from the DecalPlacement
 * defaults for the face, and rejects anchor pixels outside 0 to 4095. Two shorter constructors
 * default the mirror flags to false, and encode and decode move the fields in one fixed order.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceContraptionDecalPayload(
        String decalId,
        int entityId,
        BlockPos pos,
        Direction face,
        int anchorPixel,
        int rotation,
        boolean mirrored,
        boolean verticalMirrored,
        Direction uStep,
        Direction vStep
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestPlaceContraptionDecalPayload> TYPE = new CustomPacketPayload.Type<>(
            FenveDorDecals.id("request_place_contraption_decal")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceContraptionDecalPayload> STREAM_CODEC = StreamCodec.of(
            RequestPlaceContraptionDecalPayload::encode,
            RequestPlaceContraptionDecalPayload::decode
    );

    public RequestPlaceContraptionDecalPayload {
        pos = pos.immutable();
        // floorMod keeps the value in 0..3 even for negatives, so -1 becomes 3 and 5 becomes 1.
        rotation = Math.floorMod(rotation, 4);
        // A null step is replaced with the default derived from face.
        uStep = uStep == null ? DecalPlacement.defaultUStep(face) : uStep;

        vStep = vStep == null ? DecalPlacement.defaultVStep(face) : vStep;
        // 4096 valid indexes, 0 through 4095. Decode checks the same bound, so bad wire data fails
        // as a DecoderException instead of an IllegalArgumentException.
        if (anchorPixel < 0 || anchorPixel >= 4096) {
            throw new IllegalArgumentException("Pixel index out of range: " + anchorPixel);
        }
    }

    /**
     * Overload that sets both mirror flags to false.
     */
    public RequestPlaceContraptionDecalPayload(String decalId, int entityId, BlockPos pos, Direction face, int anchorPixel, int rotation, Direction uStep, Direction vStep) {
        this(decalId, entityId, pos, face, anchorPixel, rotation, false, false, uStep, vStep);
    }

    /**
     * Overload that keeps the given horizontal mirror flag and sets verticalMirrored to false.
     */
    public RequestPlaceContraptionDecalPayload(String decalId, int entityId, BlockPos pos, Direction face, int anchorPixel, int rotation, boolean mirrored, Direction uStep, Direction vStep) {
        this(decalId, entityId, pos, face, anchorPixel, rotation, mirrored, false, uStep, vStep);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceContraptionDecalPayload payload) {
        buf.writeUtf(payload.decalId(), 128);
        buf.writeVarInt(payload.entityId());
        BlockPos.STREAM_CODEC.encode(buf, payload.pos());
        Direction.STREAM_CODEC.encode(buf, payload.face());
        buf.writeVarInt(payload.anchorPixel());
        buf.writeVarInt(payload.rotation());
        buf.writeBoolean(payload.mirrored());
        buf.writeBoolean(payload.verticalMirrored());
        Direction.STREAM_CODEC.encode(buf, payload.uStep());
        Direction.STREAM_CODEC.encode(buf, payload.vStep());
    }

    private static RequestPlaceContraptionDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf(128);
        int entityId = buf.readVarInt();
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        Direction face = Direction.STREAM_CODEC.decode(buf);
        int anchorPixel = buf.readVarInt();
        if (anchorPixel < 0 || anchorPixel >= 4096) {
            throw new DecoderException("Pixel index out of range: " + anchorPixel);
        }
        // Rotation is not range-checked here, because the compact constructor wraps it into 0..3.
        int rotation = buf.readVarInt();
        boolean mirrored = buf.readBoolean();
        boolean verticalMirrored = buf.readBoolean();
        Direction uStep = Direction.STREAM_CODEC.decode(buf);
        Direction vStep = Direction.STREAM_CODEC.decode(buf);
        return new RequestPlaceContraptionDecalPayload(decalId, entityId, pos, face, anchorPixel, rotation, mirrored, verticalMirrored, uStep, vStep);
    }
}
