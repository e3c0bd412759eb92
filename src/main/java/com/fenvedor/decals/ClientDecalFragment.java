/*
 * Carries one 4096-pixel image for a face of a block at a fixed position, and writes and reads it
 * on a network buffer in the order position, face, pixels. fromPlacement converts a
 * DecalPlacement.Fragment into this form. Construction and decoding both demand exactly 4096
 * pixels, so a fragment never exists with another size.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record ClientDecalFragment(BlockPos pos, Direction face, int[] pixels) {
    public ClientDecalFragment(BlockPos pos, Direction face, int[] pixels) {
        // immutable() stops a mutable BlockPos from changing the record's position later, and a
        // null pos throws here.
        pos = pos.immutable();
        // A null face falls back to NORTH instead of failing.
        if (face == null) face = Direction.NORTH;
        if (pixels == null || pixels.length != 4096) {
            throw new IllegalArgumentException("Client decal fragments must contain 4096 pixels");
        }
        pixels = pixels.clone();
        this.pos = pos;
        this.face = face;
        this.pixels = pixels;
    }

    public static ClientDecalFragment fromPlacement(DecalPlacement.Fragment fragment) {
        // The constructor clones the placement's pixel array, so the two fragments share no
        // storage.
        return new ClientDecalFragment(fragment.pos(), fragment.face(), fragment.pixels());
    }

    public static void encode(RegistryFriendlyByteBuf buf, ClientDecalFragment fragment) {
        BlockPos.STREAM_CODEC.encode(buf, fragment.pos());
        Direction.STREAM_CODEC.encode(buf, fragment.face());
        buf.writeVarIntArray(fragment.pixels());
    }

    public static ClientDecalFragment decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        Direction face = Direction.STREAM_CODEC.decode(buf);
        // Lengths above 4096 are refused by the read cap, and shorter arrays are refused by the
        // check below as a DecoderException.
        int[] pixels = buf.readVarIntArray(4096);
        if (pixels.length != 4096) {
            throw new DecoderException("Client decal fragment has " + pixels.length + " pixels");
        }
        return new ClientDecalFragment(pos, face, pixels);
    }
}
