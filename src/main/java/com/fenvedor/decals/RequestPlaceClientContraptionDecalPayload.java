/*
 * Network payload asking to place client-built decal fragments on an entity given by its network
 * id. It reuses the fragment rules and wire format of RequestPlaceClientDecalPayload: the same
 * cap, the same unmodifiable copy and the same count-prefixed list. Any change to those shared
 * helpers therefore applies here as well.
 */
package com.fenvedor.decals;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceClientContraptionDecalPayload(
        String decalId,
        int entityId,
        List<ClientDecalFragment> fragments
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestPlaceClientContraptionDecalPayload> TYPE = new CustomPacketPayload.Type<>(
            FenveDorDecals.id("request_place_client_contraption_decal")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceClientContraptionDecalPayload> STREAM_CODEC = StreamCodec.of(
            RequestPlaceClientContraptionDecalPayload::encode,
            RequestPlaceClientContraptionDecalPayload::decode
    );

    public RequestPlaceClientContraptionDecalPayload {
        // A null id becomes empty, so encode never passes null to writeUtf.
        decalId = decalId == null ? "" : decalId;
        fragments = RequestPlaceClientDecalPayload.sanitizeFragments(fragments);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceClientContraptionDecalPayload payload) {
        // The 128-character limit must match the readUtf(128) in decode, and a longer id makes
        // writeUtf throw.
        buf.writeUtf(payload.decalId(), 128);
        buf.writeVarInt(payload.entityId());
        RequestPlaceClientDecalPayload.encodeFragments(buf, payload.fragments());
    }

    private static RequestPlaceClientContraptionDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf(128);
        int entityId = buf.readVarInt();
        return new RequestPlaceClientContraptionDecalPayload(decalId, entityId, RequestPlaceClientDecalPayload.decodeFragments(buf));
    }
}
