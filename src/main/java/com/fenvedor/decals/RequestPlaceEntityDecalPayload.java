/*
 * Carries a request to place a decal on the entity with entityId as a list of fragments, and
 * converts it to and from a network buffer. The constructor replaces null inputs with empty
 * values, caps the list at MAX_FRAGMENTS and stores an unmodifiable copy. decode checks the count
 * first and hands each fragment to EntityDecalFragment to read.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceEntityDecalPayload(
        String decalId,
        int entityId,
        List<EntityDecalFragment> fragments
) implements CustomPacketPayload {
    /**
     * Upper bound shared by the constructor and decode; 64 fragments are allowed, 65 are not.
     */
    private static final int MAX_FRAGMENTS = 64;
    public static final CustomPacketPayload.Type<RequestPlaceEntityDecalPayload> TYPE =
            new CustomPacketPayload.Type<>(FenveDorDecals.id("request_place_entity_decal"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceEntityDecalPayload> STREAM_CODEC =
            StreamCodec.of(RequestPlaceEntityDecalPayload::encode, RequestPlaceEntityDecalPayload::decode);

    public RequestPlaceEntityDecalPayload {
        decalId = decalId == null ? "" : decalId;
        fragments = fragments == null ? List.of() : fragments;
        if (fragments.size() > MAX_FRAGMENTS) {
            throw new IllegalArgumentException("Too many entity decal fragments: " + fragments.size());
        }
        // Copied after the size check so the record keeps an unmodifiable list the caller can't
        // change; List.copyOf also rejects null elements.
        fragments = List.copyOf(fragments);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceEntityDecalPayload payload) {
        buf.writeUtf(payload.decalId());
        buf.writeVarInt(payload.entityId());
        buf.writeVarInt(payload.fragments().size());
        for (EntityDecalFragment fragment : payload.fragments()) {
            EntityDecalFragment.encode(buf, fragment);
        }
    }

    private static RequestPlaceEntityDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf();
        int entityId = buf.readVarInt();
        int fragmentCount = buf.readVarInt();
        // The count is checked before the list is sized, so a huge or negative count read from the
        // buffer fails without allocating.
        if (fragmentCount < 0 || fragmentCount > MAX_FRAGMENTS) {
            throw new DecoderException("Invalid entity decal fragment count: " + fragmentCount);
        }

        List<EntityDecalFragment> fragments = new ArrayList<>(fragmentCount);
        for (int index = 0; index < fragmentCount; index++) {
            fragments.add(EntityDecalFragment.decode(buf));
        }
        return new RequestPlaceEntityDecalPayload(decalId, entityId, fragments);
    }
}
