/*
 * Network payload carrying a decal id and up to 96 client-built fragments, and home of the
 * fragment helpers that the contraption and sable payloads also call. sanitizeFragments guards
 * construction, and encodeFragments writes a VarInt count followed by each fragment.
 * decodeFragments reads that count, rejects anything outside 0 to 96 before allocating, and
 * rebuilds the list. The record constructor then runs sanitizeFragments on the decoded list.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceClientDecalPayload(String decalId, List<ClientDecalFragment> fragments) implements CustomPacketPayload {
    /**
     * Public and shared, so changing it changes the cap for every payload that uses these helpers.
     */
    public static final int MAX_FRAGMENTS = 96;
    public static final CustomPacketPayload.Type<RequestPlaceClientDecalPayload> TYPE = new CustomPacketPayload.Type<>(
            FenveDorDecals.id("request_place_client_decal")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceClientDecalPayload> STREAM_CODEC = StreamCodec.of(
            RequestPlaceClientDecalPayload::encode,
            RequestPlaceClientDecalPayload::decode
    );

    public RequestPlaceClientDecalPayload {
        decalId = decalId == null ? "" : decalId;
        fragments = sanitizeFragments(fragments);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static List<ClientDecalFragment> sanitizeFragments(List<ClientDecalFragment> fragments) {
        if (fragments == null) {
            return List.of();
        }
        // Throws instead of truncating: 97 fragments fails and 96 passes.
        if (fragments.size() > MAX_FRAGMENTS) {
            throw new IllegalArgumentException("Too many client decal fragments: " + fragments.size());
        }
        // Unmodifiable copy, which also throws on null elements.
        return List.copyOf(fragments);
    }

    static void encodeFragments(RegistryFriendlyByteBuf buf, List<ClientDecalFragment> fragments) {
        // The count comes first so decodeFragments knows how many fragments to read, and no end
        // marker follows.
        buf.writeVarInt(fragments.size());
        for (ClientDecalFragment fragment : fragments) {
            ClientDecalFragment.encode(buf, fragment);
        }
    }

    static List<ClientDecalFragment> decodeFragments(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // A negative count or one above 96 fails here, before any fragment is read or any list is
        // sized.
        if (size < 0 || size > MAX_FRAGMENTS) {
            throw new DecoderException("Invalid client decal fragment count: " + size);
        }

        List<ClientDecalFragment> fragments = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            fragments.add(ClientDecalFragment.decode(buf));
        }
        return List.copyOf(fragments);
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceClientDecalPayload payload) {
        buf.writeUtf(payload.decalId(), 128);
        encodeFragments(buf, payload.fragments());
    }

    private static RequestPlaceClientDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf(128);
        return new RequestPlaceClientDecalPayload(decalId, decodeFragments(buf));
    }
}
