// Stand-in for the parent paint mod's EntityPaintFacePayload: the server tells clients one entity paint panel's new
// pixels.
package com.fenvedor;

import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EntityPaintFacePayload(int entityId, Direction face, int panelId, int[] pixels) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<EntityPaintFacePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("fenvedor", "entity_paint_face"));

    public EntityPaintFacePayload {
        pixels = pixels.clone();
    }

    @Override
    public CustomPacketPayload.Type<EntityPaintFacePayload> type() {
        return TYPE;
    }
}
