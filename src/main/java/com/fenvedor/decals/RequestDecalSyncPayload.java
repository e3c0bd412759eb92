/*
 * Empty network payload that acts only as a signal. It has no fields, so encode writes nothing and
 * decode reads nothing and returns a new instance. The receiver tells it apart only by its TYPE
 * id, fenvedor_decals:request_decal_sync.
 */
package com.fenvedor.decals;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestDecalSyncPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestDecalSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            FenveDorDecals.id("request_decal_sync")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDecalSyncPayload> STREAM_CODEC = StreamCodec.of(
            RequestDecalSyncPayload::encode,
            RequestDecalSyncPayload::decode
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes zero bytes, because the payload type id alone says what was sent.
     */
    private static void encode(RegistryFriendlyByteBuf buf, RequestDecalSyncPayload payload) {
    }

    private static RequestDecalSyncPayload decode(RegistryFriendlyByteBuf buf) {
        return new RequestDecalSyncPayload();
    }
}
