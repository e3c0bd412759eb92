/*
 * Carries a request to select the decal named by decalId, sent as a single string through the
 * codec below.
 */
package com.fenvedor.decals;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestSelectDecalPayload(String decalId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestSelectDecalPayload> TYPE =
            new CustomPacketPayload.Type<>(FenveDorDecals.id("request_select_decal"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSelectDecalPayload> STREAM_CODEC =
            StreamCodec.of(RequestSelectDecalPayload::encode, RequestSelectDecalPayload::decode);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestSelectDecalPayload payload) {
        // The 128-character limit matches decode; a longer id fails in writeUtf instead of being
        // cut short.
        buf.writeUtf(payload.decalId(), 128);
    }

    private static RequestSelectDecalPayload decode(RegistryFriendlyByteBuf buf) {
        // readUtf(128) refuses a longer string from the buffer, keeping both sides to the same
        // limit.
        return new RequestSelectDecalPayload(buf.readUtf(128));
    }
}
