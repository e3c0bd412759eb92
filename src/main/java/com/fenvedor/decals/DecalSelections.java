/*
 * Remembers each server player's chosen decal id by UUID and resolves it against the decals
 * currently loaded. It falls back to the first loaded decal when nothing is chosen or the chosen
 * id is no longer loaded.
 */
package com.fenvedor.decals;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class DecalSelections {
    private static final Map<UUID, String> SELECTED = new ConcurrentHashMap<>();

    private DecalSelections() {
    }

    public static void select(ServerPlayer player, String id) {
        SELECTED.put(player.getUUID(), id);
    }

    public static Decal selectedDecal(ServerPlayer player) {
        Decal selected = DecalRepository.get(SELECTED.get(player.getUUID()));
        return selected == null ? DecalRepository.first() : selected;
    }
}
