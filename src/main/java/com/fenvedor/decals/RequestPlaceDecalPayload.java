/*
 * Carries a client's request to place a decal on one face of a block, and converts it to and from
 * a network buffer. The shorter constructors fill in missing values: mirror flags become false,
 * and step directions come from DecalPlacement. All of them lead into the full constructor, which
 * normalises and checks the values. encode and decode walk the fields in the same fixed order, so
 * both must change together.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceDecalPayload(
        String decalId,
        BlockPos pos,
        Direction clickedFace,
        int anchorPixel,
        int rotation,
        boolean mirrored,
        boolean verticalMirrored,
        Direction uStep,
        Direction vStep
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestPlaceDecalPayload> TYPE =
            new CustomPacketPayload.Type<>(FenveDorDecals.id("request_place_decal"));
    /**
     * Joins the private encode and decode methods into one codec; StreamCodec.of takes the encoder
     * first and the decoder second.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceDecalPayload> STREAM_CODEC =
            StreamCodec.of(RequestPlaceDecalPayload::encode, RequestPlaceDecalPayload::decode);

    /**
     * Simplest form: no mirroring, and both step directions taken from the DecalPlacement defaults
     * for clickedFace.
     */
    public RequestPlaceDecalPayload(String decalId, BlockPos pos, Direction clickedFace, int anchorPixel, int rotation) {
        this(decalId, pos, clickedFace, anchorPixel, rotation, false, false, DecalPlacement.defaultUStep(clickedFace), DecalPlacement.defaultVStep(clickedFace));
    }

    /**
     * Takes explicit step directions but leaves both mirror flags false.
     */
    public RequestPlaceDecalPayload(String decalId, BlockPos pos, Direction clickedFace, int anchorPixel, int rotation,
                                    Direction uStep, Direction vStep) {
        this(decalId, pos, clickedFace, anchorPixel, rotation, false, false, uStep, vStep);
    }

    /**
     * Sets only horizontal mirroring; verticalMirrored stays false.
     */
    public RequestPlaceDecalPayload(String decalId, BlockPos pos, Direction clickedFace, int anchorPixel, int rotation,
                                    boolean mirrored, Direction uStep, Direction vStep) {
        this(decalId, pos, clickedFace, anchorPixel, rotation, mirrored, false, uStep, vStep);
    }

    /**
     * Full canonical constructor; every other constructor and decode end here, so the rules below
     * hold for every instance.
     */
    public RequestPlaceDecalPayload(String decalId, BlockPos pos, Direction clickedFace, int anchorPixel, int rotation,
                                    boolean mirrored, boolean verticalMirrored, Direction uStep, Direction vStep) {
        // Stores an immutable position, so later changes to a mutable position passed in don't
        // reach the payload.
        pos = pos.immutable();
        // floorMod keeps rotation in 0 to 3 even for negatives: 5 becomes 1 and -1 becomes 3.
        rotation = Math.floorMod(rotation, 4);

        // A null step falls back to the default for the clicked face, so both steps are always
        // set.
        if (uStep == null) {
            uStep = DecalPlacement.defaultUStep(clickedFace);
        }
        if (vStep == null) {
            vStep = DecalPlacement.defaultVStep(clickedFace);
        }

        // Only indices 0 to 4095 are accepted; 4096 itself is rejected.
        if (anchorPixel < 0 || anchorPixel >= 4096) {
            throw new IllegalArgumentException("Pixel index out of range: " + anchorPixel);
        }

        this.decalId = decalId;
        this.pos = pos;
        this.clickedFace = clickedFace;
        this.anchorPixel = anchorPixel;
        this.rotation = rotation;
        this.mirrored = mirrored;
        this.verticalMirrored = verticalMirrored;
        this.uStep = uStep;
        this.vStep = vStep;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceDecalPayload payload) {
        // Field order here must match decode exactly; the id is capped at 128 characters on both
        // sides.
        buf.writeUtf(payload.decalId(), 128);
        BlockPos.STREAM_CODEC.encode(buf, payload.pos());
        Direction.STREAM_CODEC.encode(buf, payload.clickedFace());
        buf.writeVarInt(payload.anchorPixel());
        buf.writeVarInt(payload.rotation());
        buf.writeBoolean(payload.mirrored());
        buf.writeBoolean(payload.verticalMirrored());
        Direction.STREAM_CODEC.encode(buf, payload.uStep());
        Direction.STREAM_CODEC.encode(buf, payload.vStep());
    }

    private static RequestPlaceDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf(128);
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        Direction clickedFace = Direction.STREAM_CODEC.decode(buf);
        int anchorPixel = buf.readVarInt();
        // Checked here, before the remaining fields are read, so a bad index from the buffer fails
        // as a DecoderException rather than as the constructor's IllegalArgumentException.
        if (anchorPixel < 0 || anchorPixel >= 4096) {
            throw new DecoderException("Pixel index out of range: " + anchorPixel);
        }
        int rotation = buf.readVarInt();
        boolean mirrored = buf.readBoolean();
        boolean verticalMirrored = buf.readBoolean();
        Direction uStep = Direction.STREAM_CODEC.decode(buf);
        Direction vStep = Direction.STREAM_CODEC.decode(buf);
        // Going through the full constructor reapplies floorMod to the received rotation.
        return new RequestPlaceDecalPayload(decalId, pos, clickedFace, anchorPixel, rotation, mirrored, verticalMirrored, uStep, vStep);
    }
}
