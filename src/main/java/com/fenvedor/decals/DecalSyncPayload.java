/*
 * Network payload that carries every loaded decal's id, size and pixels, plus the
 * allow-client-decals setting. fromRepository builds it from DecalRepository and DecalConfig.
 * encode and decode, joined in STREAM_CODEC, write and read the same field order: a VarInt count,
 * then for each decal the id (at most 128 characters), width, height and pixel array, then the
 * boolean flag. decode checks every bound before it builds an Entry, so malformed input fails as a
 * DecoderException.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DecalSyncPayload(List<Entry> decals, boolean allowClientDecals) implements CustomPacketPayload {
    /**
     * Checked only in decode, where it caps how many entries a received buffer can make the reader
     * build.
     */
    private static final int MAX_DECALS = 256;
    public static final Type<DecalSyncPayload> TYPE = new Type<>(FenveDorDecals.id("decal_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DecalSyncPayload> STREAM_CODEC = StreamCodec.of(
            DecalSyncPayload::encode,
            DecalSyncPayload::decode);

    public DecalSyncPayload(List<Entry> decals, boolean allowClientDecals) {
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do not
        // alter the payload; it also rejects null entries.
        this.decals = List.copyOf(decals);
        this.allowClientDecals = allowClientDecals;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static DecalSyncPayload fromRepository() {
        List<Entry> entries = new ArrayList<>();
        for (Decal decal : DecalRepository.all()) {
            entries.add(new Entry(decal.id(), decal.width(), decal.height(), decal.pixels()));
        }
        return new DecalSyncPayload(entries, DecalConfig.allowClientDecals());
    }

    private static void encode(RegistryFriendlyByteBuf buf, DecalSyncPayload payload) {
        buf.writeVarInt(payload.decals().size());
        for (Entry entry : payload.decals()) {
            buf.writeUtf(entry.id(), 128);
            buf.writeVarInt(entry.width());
            buf.writeVarInt(entry.height());
            buf.writeVarIntArray(entry.pixels());
        }
        buf.writeBoolean(payload.allowClientDecals());
    }

    private static DecalSyncPayload decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Rejecting negative counts and anything over MAX_DECALS keeps the read loop bounded.
        if (count < 0 || count > MAX_DECALS) {
            throw new DecoderException("Invalid decal sync count: " + count);
        }

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String id = buf.readUtf(128);
            int width = buf.readVarInt();
            int height = buf.readVarInt();
            if (width <= 0 || width > Decal.MAX_SIZE || height <= 0 || height > Decal.MAX_SIZE) {
                throw new DecoderException("Invalid decal size: " + width + "x" + height);
            }
            // MAX_PIXEL_COUNT is 256 x 256, the largest valid array. This caps allocation before the exact
            // length check.
            int[] pixels = buf.readVarIntArray(Decal.MAX_PIXEL_COUNT);
            // The length must equal width × height exactly, so a 16x8 decal needs 128 pixels; the
            // cap above only bounds allocation.
            int expected = width * height;
            if (pixels.length != expected) {
                throw new DecoderException("Expected " + expected + " decal pixels, got " + pixels.length);
            }
            entries.add(new Entry(id, width, height, pixels));
        }
        boolean allowClientDecals = buf.readBoolean();
        return new DecalSyncPayload(entries, allowClientDecals);
    }

    public record Entry(String id, int width, int height, int[] pixels) {
        /**
         * Enforces the same bounds that decode checks, and clones the pixel array so the entry
         * does not share the caller's array.
         */
        public Entry(String id, int width, int height, int[] pixels) {
            if (width <= 0 || width > Decal.MAX_SIZE || height <= 0 || height > Decal.MAX_SIZE) {
                throw new IllegalArgumentException("Invalid decal size: " + width + "x" + height);
            }
            int expected = width * height;
            if (pixels.length != expected) {
                throw new IllegalArgumentException("Expected " + expected + " decal pixels, got " + pixels.length);
            }
            this.id = id;
            this.width = width;
            this.height = height;
            this.pixels = pixels.clone();
        }
    }
}
