/*
 * Carries one 64x64 cell, 4096 pixels, of a decal split over a 3x3 grid, together with its network
 * encode and decode. The constructor enforces the cell range and the pixel count, then clones the
 * array. decode caps the array read at 4096 and rejects any other length before constructing.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record EaselDecalFragment(int cellX, int cellY, int[] pixels) {
    public EaselDecalFragment(int cellX, int cellY, int[] pixels) {
        if (cellX < 0 || cellX >= 3 || cellY < 0 || cellY >= 3) {
            throw new IllegalArgumentException("Easel decal cell out of range: " + cellX + "," + cellY);
        }
        if (pixels == null || pixels.length != 4096) {
            throw new IllegalArgumentException("Easel decal fragments must contain 4096 pixels");
        }
        this.cellX = cellX;
        this.cellY = cellY;
        this.pixels = pixels.clone();
    }

    public static void encode(RegistryFriendlyByteBuf buf, EaselDecalFragment fragment) {
        buf.writeVarInt(fragment.cellX());
        buf.writeVarInt(fragment.cellY());
        buf.writeVarIntArray(fragment.pixels());
    }

    public static EaselDecalFragment decode(RegistryFriendlyByteBuf buf) {
        int cellX = buf.readVarInt();
        int cellY = buf.readVarInt();
        // The limit bounds allocation during the read; the check below catches arrays that are
        // shorter.
        int[] pixels = buf.readVarIntArray(4096);
        if (pixels.length != 4096) {
            throw new DecoderException("Easel decal fragment has " + pixels.length + " pixels");
        }
        return new EaselDecalFragment(cellX, cellY, pixels);
    }
}
