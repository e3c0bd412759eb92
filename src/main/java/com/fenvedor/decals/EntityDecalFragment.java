/*
 * Carries one 4096-pixel panel of a decal for an entity face, identified by face and panel id,
 * together with its network encode and decode. A null face becomes NORTH and any panel id is
 * accepted. The pixel array must hold exactly 4096 values and is cloned.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record EntityDecalFragment(Direction face, int panelId, int[] pixels) {
    public EntityDecalFragment(Direction face, int panelId, int[] pixels) {
        if (face == null) {
            face = Direction.NORTH;
        }
        if (pixels == null || pixels.length != 4096) {
            throw new IllegalArgumentException("Entity decal fragments must contain 4096 pixels");
        }
        this.face = face;
        this.panelId = panelId;
        this.pixels = pixels.clone();
    }

    public static void encode(RegistryFriendlyByteBuf buf, EntityDecalFragment fragment) {
        Direction.STREAM_CODEC.encode(buf, fragment.face());
        buf.writeVarInt(fragment.panelId());
        buf.writeVarIntArray(fragment.pixels());
    }

    public static EntityDecalFragment decode(RegistryFriendlyByteBuf buf) {
        Direction face = Direction.STREAM_CODEC.decode(buf);
        int panelId = buf.readVarInt();
        // The limit bounds allocation during the read; the length check rejects arrays that are
        // shorter.
        int[] pixels = buf.readVarIntArray(4096);
        if (pixels.length != 4096) {
            throw new DecoderException("Entity decal fragment has " + pixels.length + " pixels");
        }
        return new EntityDecalFragment(face, panelId, pixels);
    }
}
