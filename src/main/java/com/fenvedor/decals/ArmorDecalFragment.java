/*
 * Holds one 4096-pixel face image for a numbered panel on a given face, and writes and reads it on
 * a network buffer in the order face, panel id, pixel array. The constructor rejects any other
 * array length, so decoded and directly built fragments obey the same size rule.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record ArmorDecalFragment(Direction face, int panelId, int[] pixels) {
    public ArmorDecalFragment(Direction face, int panelId, int[] pixels) {
        // A null face becomes NORTH instead of failing, so encode never meets a null face.
        if (face == null) face = Direction.NORTH;
        if (pixels == null || pixels.length != 4096) {
            throw new IllegalArgumentException("Armor decal fragments must contain 4096 pixels");
        }
        // The clone keeps later edits to the caller's array out of the record, though the pixels()
        // accessor hands back this internal array.
        pixels = pixels.clone();
        this.face = face;
        this.panelId = panelId;
        this.pixels = pixels;
    }

    public static void encode(RegistryFriendlyByteBuf buf, ArmorDecalFragment fragment) {
        Direction.STREAM_CODEC.encode(buf, fragment.face());
        buf.writeVarInt(fragment.panelId());
        buf.writeVarIntArray(fragment.pixels());
    }

    public static ArmorDecalFragment decode(RegistryFriendlyByteBuf buf) {
        Direction face = Direction.STREAM_CODEC.decode(buf);
        int panelId = buf.readVarInt();
        // The 4096 cap bounds the length a sender may declare, and the check below turns a short
        // array into a DecoderException before the constructor can throw IllegalArgumentException.
        int[] pixels = buf.readVarIntArray(4096);
        if (pixels.length != 4096) {
            throw new DecoderException("Armor decal fragment has " + pixels.length + " pixels");
        }
        return new ArmorDecalFragment(face, panelId, pixels);
    }
}
