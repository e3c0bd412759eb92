/*
 * Keeps the client's decal catalogue in static state: the server's list from the latest sync,
 * merged with decals loaded from the local decal directory when the server allows it. Each sync,
 * and each local reload while allowed, rebuilds the merged map, keeps the selection if its id
 * still exists and bumps a revision counter that readers can compare to notice changes.
 */
package com.fenvedor.decals.client;

import com.fenvedor.decals.Decal;
import com.fenvedor.decals.DecalRepository;
import com.fenvedor.decals.DecalSyncPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClientDecalStore {
    /**
     * Merged view: server entries first, then local-only ones in load order.
     */
    private static final Map<String, Decal>  DECALS        = new LinkedHashMap<>();
    private static final Map<String, Decal>  SERVER_DECALS = new LinkedHashMap<>();
    /**
     * Ids of merged entries that came from the local directory rather than the server.
     */
    private static final Set<String>         LOCAL_ONLY_DECALS = new HashSet<>();
    private static String                    selectedId;
    private static int                       revision;
    private static boolean                   clientDecalsAllowed;

    private ClientDecalStore() {}

    /**
     * Replaces every server decal and the permission flag before rebuilding, so local decals drop
     * out once the server stops allowing them.
     */
    public static void applySync(DecalSyncPayload payload) {
        SERVER_DECALS.clear();
        for (DecalSyncPayload.Entry entry : payload.decals()) {
            SERVER_DECALS.put(entry.id(),
                    new Decal(entry.id(), entry.width(), entry.height(), entry.pixels()));
        }
        clientDecalsAllowed = payload.allowClientDecals();
        rebuild();
    }

    public static void reloadLocalDecals() {
        if (!clientDecalsAllowed) return;
        rebuild();
    }

    /**
     * Server decals win on id clashes, so a local file with a server id is ignored. A selection
     * that vanished falls back to the first id, server entries first, or to null when the map is
     * empty.
     */
    private static void rebuild() {
        DECALS.clear();
        LOCAL_ONLY_DECALS.clear();
        DECALS.putAll(SERVER_DECALS);
        if (clientDecalsAllowed) {
            Map<String, Decal> localDecals = DecalRepository.loadDirectory(DecalRepository.decalDir());
            for (Map.Entry<String, Decal> entry : localDecals.entrySet()) {
                if (DECALS.containsKey(entry.getKey())) continue;
                DECALS.put(entry.getKey(), entry.getValue());
                LOCAL_ONLY_DECALS.add(entry.getKey());
            }
        }
        if (selectedId == null || !DECALS.containsKey(selectedId))
            selectedId = DECALS.keySet().stream().findFirst().orElse(null);
        revision++;
    }

    public static List<String> ids() {
        return new ArrayList<>(DECALS.keySet());
    }

    public static Decal selected() {
        return selectedId == null ? null : DECALS.get(selectedId);
    }

    public static Decal get(String id) {
        return DECALS.get(id);
    }

    public static String selectedId() {
        return selectedId;
    }

    public static boolean selectedIsLocalOnly() {
        return selectedId != null && LOCAL_ONLY_DECALS.contains(selectedId);
    }

    public static boolean isLocalOnly(String id) {
        return LOCAL_ONLY_DECALS.contains(id);
    }

    /**
     * Unknown ids leave the selection unchanged.
     */
    public static void select(String id) {
        if (DECALS.containsKey(id)) selectedId = id;
    }

    public static boolean isEmpty() {
        return DECALS.isEmpty();
    }

    public static int revision() {
        return revision;
    }

    public static boolean clientDecalsAllowed() {
        return clientDecalsAllowed;
    }

    public static boolean hasServerDecals() {
        return !SERVER_DECALS.isEmpty();
    }
}
