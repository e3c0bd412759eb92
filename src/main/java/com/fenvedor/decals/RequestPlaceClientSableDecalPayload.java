/*
 * Network payload carrying a decal id, the UUID of a sub-level and client-built fragments. It uses
 * the shared fragment cap, copy and count-prefixed format from RequestPlaceClientDecalPayload.
 */
package com.fenvedor.decals;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceClientSableDecalPayload(String decalId, UUID subLevelId, List<ClientDecalFragment> fragments) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestPlaceClientSableDecalPayload> TYPE = new CustomPacketPayload.Type<>(
            FenveDorDecals.id("request_place_client_sable_decal")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceClientSableDecalPayload> STREAM_CODEC = StreamCodec.of(
            RequestPlaceClientSableDecalPayload::encode,
            RequestPlaceClientSableDecalPayload::decode
    );

    public RequestPlaceClientSableDecalPayload {
        // A null id becomes empty, but subLevelId is kept as given, and encode's writeUUID needs
        // it non-null.
        decalId = decalId == null ? "" : decalId;
        fragments = RequestPlaceClientDecalPayload.sanitizeFragments(fragments);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceClientSableDecalPayload payload) {
        buf.writeUtf(payload.decalId(), 128);
        // The field order of id, UUID and fragments must match the reads in decode exactly.
        buf.writeUUID(payload.subLevelId());
        RequestPlaceClientDecalPayload.encodeFragments(buf, payload.fragments());
    }

    private static RequestPlaceClientSableDecalPayload decode(RegistryFriendlyByteBuf buf) {
        // The 128-character limit matches encode, so a longer id on the wire fails the read.
        String decalId = buf.readUtf(128);
        UUID subLevelId = buf.readUUID();
        return new RequestPlaceClientSableDecalPayload(decalId, subLevelId, RequestPlaceClientDecalPayload.decodeFragments(buf));
    }
}
