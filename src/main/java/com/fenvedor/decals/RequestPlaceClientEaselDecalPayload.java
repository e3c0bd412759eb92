/*
 * Network payload asking to place a decal at a block position, carrying the decal id, the position
 * and at most nine fragments. It has its own fragment cap and sanitizer instead of the shared
 * client-fragment helpers, but follows the same pattern: null becomes empty, oversize lists throw,
 * and lists are stored as unmodifiable copies. Encode writes the id, position, count and then the
 * fragments, and decode reads them back in that order.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPlaceClientEaselDecalPayload(
        String decalId,
        BlockPos pos,
        List<EaselDecalFragment> fragments
) implements CustomPacketPayload {
    /**
     * Nine fragments, checked on construction and again in decode before allocation.
     */
    private static final int MAX_FRAGMENTS = 9;
    public static final CustomPacketPayload.Type<RequestPlaceClientEaselDecalPayload> TYPE = new CustomPacketPayload.Type<>(
            FenveDorDecals.id("request_place_client_easel_decal")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceClientEaselDecalPayload> STREAM_CODEC = StreamCodec.of(
            RequestPlaceClientEaselDecalPayload::encode,
            RequestPlaceClientEaselDecalPayload::decode
    );

    public RequestPlaceClientEaselDecalPayload {
        decalId = decalId == null ? "" : decalId;
        // immutable() stops a caller's BlockPos.MutableBlockPos from changing the stored position
        // later. pos must be non-null, or this call throws.
        pos = pos.immutable();
        fragments = sanitizeFragments(fragments);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static List<EaselDecalFragment> sanitizeFragments(List<EaselDecalFragment> fragments) {
        if (fragments == null) {
            return List.of();
        }
        // Throws instead of truncating: ten fragments fails and nine passes.
        if (fragments.size() > MAX_FRAGMENTS) {
            throw new IllegalArgumentException("Too many easel decal fragments: " + fragments.size());
        }
        return List.copyOf(fragments);
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceClientEaselDecalPayload payload) {
        buf.writeUtf(payload.decalId(), 128);
        BlockPos.STREAM_CODEC.encode(buf, payload.pos());
        buf.writeVarInt(payload.fragments().size());
        for (EaselDecalFragment fragment : payload.fragments()) {
            EaselDecalFragment.encode(buf, fragment);
        }
    }

    private static RequestPlaceClientEaselDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf(128);
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        int size = buf.readVarInt();
        // A negative count or one above nine fails here with a DecoderException before any
        // fragment is read.
        if (size < 0 || size > MAX_FRAGMENTS) {
            throw new DecoderException("Invalid easel decal fragment count: " + size);
        }

        List<EaselDecalFragment> fragments = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            fragments.add(EaselDecalFragment.decode(buf));
        }
        return new RequestPlaceClientEaselDecalPayload(decalId, pos, fragments);
    }
}
