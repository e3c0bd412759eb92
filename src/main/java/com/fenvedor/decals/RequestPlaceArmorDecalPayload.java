/*
 * Network payload asking to place a decal on one armor slot of an entity, given by its network id,
 * with up to 64 fragments. The compact constructor normalizes input, so every instance holds a
 * non-null id, an armor slot and an unmodifiable list. Encode and decode move the fields in the
 * same order, with the slot sent as its enum ordinal.
 */
package com.fenvedor.decals;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EquipmentSlot;

public record RequestPlaceArmorDecalPayload(
        String decalId,
        int entityId,
        EquipmentSlot slot,
        List<ArmorDecalFragment> fragments
) implements CustomPacketPayload {
    /**
     * Checked both when building the record and in decode, so decode never pre-sizes a list from a
     * count above 64.
     */
    private static final int MAX_FRAGMENTS = 64;
    public static final CustomPacketPayload.Type<RequestPlaceArmorDecalPayload> TYPE = new CustomPacketPayload.Type<>(
            FenveDorDecals.id("request_place_armor_decal")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPlaceArmorDecalPayload> STREAM_CODEC = StreamCodec.of(
            RequestPlaceArmorDecalPayload::encode,
            RequestPlaceArmorDecalPayload::decode
    );

    public RequestPlaceArmorDecalPayload {
        if (decalId == null) {
            decalId = "";
        }
        // Any non-armor slot, such as MAINHAND, is replaced by CHEST instead of being rejected.
        if (slot == null || !isArmorSlot(slot)) {
            slot = EquipmentSlot.CHEST;
        }
        if (fragments == null) {
            fragments = List.of();
        }
        if (fragments.size() > MAX_FRAGMENTS) {
            throw new IllegalArgumentException("Too many armor decal fragments: " + fragments.size());
        }
        // Stores an unmodifiable copy, so later changes to the caller's list don't reach the
        // record; List.copyOf also throws on null elements.
        fragments = List.copyOf(fragments);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RequestPlaceArmorDecalPayload payload) {
        buf.writeUtf(payload.decalId());
        buf.writeVarInt(payload.entityId());
        // The slot travels as its ordinal, so sender and receiver must share the same
        // EquipmentSlot declaration order.
        buf.writeVarInt(payload.slot().ordinal());
        buf.writeVarInt(payload.fragments().size());
        for (ArmorDecalFragment fragment : payload.fragments()) {
            ArmorDecalFragment.encode(buf, fragment);
        }
    }

    private static RequestPlaceArmorDecalPayload decode(RegistryFriendlyByteBuf buf) {
        String decalId = buf.readUtf();
        int entityId = buf.readVarInt();
        EquipmentSlot slot = decodeSlot(buf.readVarInt());
        int size = buf.readVarInt();
        // Checked before the ArrayList is allocated, so a bad count fails with a DecoderException.
        if (size < 0 || size > MAX_FRAGMENTS) {
            throw new DecoderException("Invalid armor decal fragment count: " + size);
        }

        List<ArmorDecalFragment> fragments = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            fragments.add(ArmorDecalFragment.decode(buf));
        }
        return new RequestPlaceArmorDecalPayload(decalId, entityId, slot, fragments);
    }

    private static EquipmentSlot decodeSlot(int ordinal) {
        EquipmentSlot[] slots = EquipmentSlot.values();
        // Out-of-range ordinals such as -1 or values().length map to CHEST, and the next line does
        // the same for valid non-armor ordinals.
        EquipmentSlot slot = ordinal >= 0 && ordinal < slots.length ? slots[ordinal] : EquipmentSlot.CHEST;
        return isArmorSlot(slot) ? slot : EquipmentSlot.CHEST;
    }

    private static boolean isArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET;
    }
}
