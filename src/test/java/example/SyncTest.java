/*
 * Checks the decal set the server sends to the client at login, and the server's answers to the
 * sync, reload and select requests. Two 8x8 decals are written before the host starts. A third is
 * written mid-test, so it only counts once a permitted reload picks it up. The second test runs
 * its steps in order on the shared host: the op level and the selection it sets carry on to the
 * later steps.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;

import com.fenvedor.decals.RequestDecalSyncPayload;
import com.fenvedor.decals.RequestReloadDecalsPayload;
import com.fenvedor.decals.RequestSelectDecalPayload;
import com.fenvedor.decals.client.ClientDecalStore;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The decal set sent at login, and the sync, reload and select requests a client sends. */
class SyncTest {
    @TempDir
    static Path configDir;
    static HostRun run;
    /**
     * This is taken in start() because the client store can change later in the run, and JUnit
     * does not fix test order.
     */
    static List<String> clientIdsAtLogin;

    @BeforeAll
    static void start() {
        HostRun.decal(configDir, "blue.png", 8, 8, 0xFF0000FF);
        HostRun.decal(configDir, "red.png", 8, 8, 0xFFFF0000);
        run = new HostRun(configDir);
        clientIdsAtLogin = ClientDecalStore.ids();
    }

    @Test
    void loginSendsEveryDecalAndTheAllowFlag() {
        // The login sync is the first line the host ever printed. No server properties file is
        // written here, and the flag comes out false.
        assertEquals("[payload to Steve] DecalSyncPayload(decals=2 item(s), allowClientDecals=false)", run.output.get(0));
        assertEquals(List.of("blue", "red"), clientIdsAtLogin);
    }

    @Test
    void syncReloadAndSelectRequests() {
        String sync = "DecalSyncPayload(decals=2 item(s), allowClientDecals=false)";
        // A sync request is answered by resending the current set to the requester.
        assertEquals(List.of("[payload to server] RequestDecalSyncPayload()", "[payload to Steve] " + sync),
                run.send(new RequestDecalSyncPayload()));

        ServerPlayer alex = new ServerPlayer(run.host.server, run.host.level, UUID.randomUUID(), "Alex");
        // Alex joins the player list so the test can check who gets the reloaded set.
        run.host.server.getPlayerList().add(alex);
        HostRun.decal(configDir, "green.png", 4, 4, 0xFF00FF00);
        // Refused: the message and a resync of the unchanged set, to the requester only. ".+" stands for the parent mod's name.
        assertLinesMatch(List.of("[payload to server] RequestReloadDecalsPayload()",
                "\\[action bar] You need permission level 2 to reload .+ decals\\.", "[payload to Steve] " + sync),
                run.send(new RequestReloadDecalsPayload()));
        // This raises Steve to the permission level that the refusal message names.
        run.run("op 2");
        String reloaded = "DecalSyncPayload(decals=3 item(s), allowClientDecals=false)";
        // A permitted reload sends the new three-decal set to every listed player, then reports
        // the count to the requester.
        assertLinesMatch(List.of("[payload to server] RequestReloadDecalsPayload()", "[payload to Steve] " + reloaded,
                "[payload to Alex] " + reloaded, "\\[action bar] Loaded 3 .+ decal\\(s\\)\\."), run.send(new RequestReloadDecalsPayload()));

        run.send(new RequestSelectDecalPayload("red"));
        assertEquals("[chat] Stamped red across 1 face(s).", run.run("/ppdecals apply").get(1));
        run.send(new RequestSelectDecalPayload("nope"));
        // The unknown id "nope" is ignored, so the apply still stamps red.
        assertEquals("[chat] Stamped red across 1 face(s).", run.run("look -0.5 65.5 4", "/ppdecals apply").get(1),
                "an unknown id leaves the selection as it was");
    }
}
