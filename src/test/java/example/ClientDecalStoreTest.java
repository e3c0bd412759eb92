/*
 * Tests the client's decal list, which is rebuilt from each server sync. Local PNGs are merged in
 * only when the sync allows client decals, and the selection survives while its id is still
 * present. Both tests share one host. The second test sends syncs through the real network path
 * and counts rebuilds with the store's revision counter.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.decals.DecalSyncPayload;
import com.fenvedor.decals.client.ClientDecalStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's decal list: server decals from each sync, local-only PNGs when the server allows them, the selection. */
class ClientDecalStoreTest {
    @TempDir
    static Path configDir;
    static HostRun run;

    @BeforeAll
    static void start() throws IOException {
        HostRun.decal(configDir, "a.png", 4, 4, 0xFFFF0000);
        HostRun.decal(configDir, "b.png", 4, 4, 0xFF00FF00);
        // The allow flag is written before the host starts, so the first sync already permits
        // local PNGs.
        Files.writeString(configDir.resolve("fenvedor").resolve("decals-server.properties"), "allow_client_decals=true\n");
        run = new HostRun(configDir);
    }

    @Test
    void sneakUseSyncAddsTheLocalPngsTheServerLacks() {
        // c.png exists only locally. b.png is rewritten at 8x8, but the list still shows b at 4x4,
        // because a local PNG is added only when the server lacks that id.
        HostRun.decal(configDir, "c.png", 2, 2, 0xFF0000FF);
        HostRun.decal(configDir, "b.png", 8, 8, 0xFF0000FF);
        List<String> printed = run.run("sneak on", "use", "render", "sneak off");
        // Clears the client's current screen after the run.
        Minecraft.getInstance().setScreen(null);

        assertTrue(printed.contains("[payload to server] RequestDecalSyncPayload()"), printed::toString);
        // The HUD render line lists each decal between bars, marks the selected one with "> " and
        // tags local additions with [local].
        String list = printed.stream().filter(line -> line.startsWith("[render] HUD")).findFirst().orElseThrow();
        assertTrue(list.contains("| > a (4x4) |") && list.contains("| b (4x4) |") && list.contains("| c (2x2) [local] |"), list);
    }

    @Test
    void syncKeepsTheSelectionWhileItsIdLastsAndCountsRebuilds() {
        // The count starts from the current value because the other test may already have
        // triggered rebuilds.
        int revision = ClientDecalStore.revision();
        sync(false, "x", "y");
        assertEquals(List.of("x", "y"), ClientDecalStore.ids(), "without the allow flag no local PNG is added");
        ClientDecalStore.select("y");
        // Reordering the ids keeps "y", because the selection is kept while its id is still in the
        // list.
        sync(false, "y", "x");
        assertEquals("y", ClientDecalStore.selectedId());
        // The last sync disallowed client decals, so this reload must not rebuild. The expected
        // total is five, one for each sync() call.
        ClientDecalStore.reloadLocalDecals();
        sync(false, "w", "x");
        assertEquals("w", ClientDecalStore.selectedId(), "a lost selection falls back to the first id");
        // An empty sync leaves no ids, so nothing can stay selected.
        sync(false);
        assertNull(ClientDecalStore.selected());
        sync(true, "z");
        assertEquals("z", ClientDecalStore.selectedId());
        // Once allowed, the local PNGs the server did not send (a among them) come back marked
        // local-only. The server's "z" does not.
        assertTrue(ClientDecalStore.isLocalOnly("a") && !ClientDecalStore.isLocalOnly("z"), ClientDecalStore.ids()::toString);
        assertEquals(revision + 5, ClientDecalStore.revision(), "one rebuild a sync; a reload while disallowed is none");
    }

    /** A sync from the server, through the registrar and its codec. */
    private static void sync(boolean allowClientDecals, String... ids) {
        // Each entry is a 1x1 decal whose single pixel is -1, opaque white in ARGB.
        List<DecalSyncPayload.Entry> entries = Arrays.stream(ids).map(id -> new DecalSyncPayload.Entry(id, 1, 1, new int[] {-1})).toList();
        PacketDistributor.sendToPlayer(run.host.serverPlayer, new DecalSyncPayload(entries, allowClientDecals));
    }
}
