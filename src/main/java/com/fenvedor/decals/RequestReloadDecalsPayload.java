/*
 * Signals a request to reload decals; the payload has no fields, so its type alone carries the
 * message.
 */
package com.fenvedor.decals;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestReloadDecalsPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestReloadDecalsPayload> TYPE =
            new CustomPacketPayload.Type<>(FenveDorDecals.id("request_reload_decals"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestReloadDecalsPayload> STREAM_CODEC =
            StreamCodec.of(RequestReloadDecalsPayload::encode, RequestReloadDecalsPayload::decode);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Nothing is written; the payload is empty on the wire.
     */
    private static void encode(RegistryFriendlyByteBuf buf, RequestReloadDecalsPayload payload) {
    }

    /**
     * Reads nothing and returns a fresh empty instance, since there is no state to restore.
     */
    private static RequestReloadDecalsPayload decode(RegistryFriendlyByteBuf buf) {
        return new RequestReloadDecalsPayload();
    }
}
