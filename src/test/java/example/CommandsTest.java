/*
 * Tests the decal commands as chat input from the player and from the console. The checks compare
 * printed lines, and use patterns wherever the message contains the parent mod's name. They share
 * one host and run in a fixed order, because the first test leaves a selection behind, the second
 * relies on the player's position, and the last deletes every decal file.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** /ppdecals list, select, apply and reload, typed into the host as the player and the console. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    @TempDir
    static Path configDir;
    static HostRun run;
    static Path decals;

    @BeforeAll
    static void start() {
        HostRun.decal(configDir, "blue.png", 8, 8, 0xFF0000FF);
        HostRun.decal(configDir, "red.png", 8, 8, 0xFFFF0000);
        run = new HostRun(configDir);
        // Kept so the reload messages can be matched against the directory path the server
        // reports.
        decals = HostRun.decalDir(configDir);
    }

    @Test
    @Order(1)
    void listsSuggestsSelectsAndStampsAcrossNeighboursAndAroundTheEdge() {
        // The messages name the parent mod; ".+" stands for that name.
        assertLinesMatch(List.of("\\[chat] .+ decals: blue, red", "[suggestions] blue, red", "[suggestions] blue, red",
                        "\\[chat, red] Unknown .+ decal: nope", "\\[chat] Selected .+ decal: red"),
                run.run("/ppdecals list", "suggest /ppdecals select", "suggest /ppdecals apply", "/ppdecals select nope", "/ppdecals select red"));
        // The wall's east end at (2, y, 4): the 8x8 decal runs onto the block above and around the corner onto the east faces.
        assertEquals(List.of(
                "[payload to Steve] PaintFacePayload(pos=(2, 65, 4), face=NORTH, pixels=4096 px)",
                "[payload to Steve] PaintFacePayload(pos=(2, 65, 4), face=EAST, pixels=4096 px)",
                "[payload to Steve] PaintFacePayload(pos=(2, 66, 4), face=NORTH, pixels=4096 px)",
                "[payload to Steve] PaintFacePayload(pos=(2, 66, 4), face=EAST, pixels=4096 px)",
                "[chat] Stamped red across 4 face(s)."), run.run("look 2.99 65.99 4", "/ppdecals apply").subList(0, 5));
        assertEquals(List.of("[chat] Stamped blue across 1 face(s)."), run.run("look 0.5 65.5 4", "/ppdecals apply blue").subList(1, 2));
        // No name is given, so the apply uses blue, the decal the previous named apply selected.
        assertEquals("[chat] Stamped blue across 1 face(s).", run.run("look -0.5 65.5 4", "/ppdecals apply").get(1),
                "a named apply selects the decal");
    }

    @Test
    @Order(2)
    void applyFailures() {
        assertLinesMatch(List.of("\\[chat, red] Unknown .+ decal: nope"), run.run("/ppdecals apply nope"));
        // The look target has no block face in reach, so apply fails before it checks for a
        // paintable face.
        assertEquals(List.of("[chat, red] Look at a block face to stamp a decal."), run.run("look 0.5 90 0.5", "/ppdecals apply"));
        // The canvas at (-4, 65, 4) takes paint on its north face only; its west side does not.
        assertEquals(List.of("[chat, red] Look at a paintable block face to stamp a decal."),
                run.run("move -5.5 64 3", "look -4 65.5 4.5", "/ppdecals apply red"));
        // Apply needs a player, because it stamps where that player is looking.
        assertEquals(List.of("[chat, red] A player is required to run this command here"), run.run("console /ppdecals apply red"));
        // Puts the player back at the spawn point that later tests expect.
        run.run("move 0.5 64 0.5");
    }

    @Test
    @Order(3)
    void reloadNeedsLevelTwoRereadsConfigAndDecalsAndResyncsEveryone() throws IOException {
        // A second player is added so the reload has to resync everyone, not only the player who
        // ran it.
        ServerPlayer alex = new ServerPlayer(run.host.server, run.host.level, UUID.randomUUID(), "Alex");
        run.host.server.getPlayerList().add(alex);
        // Without operator level the command tree does not list reload, so it reports an unknown
        // command.
        List<String> refused = run.run("/ppdecals reload");
        assertEquals(1, refused.size());
        assertTrue(refused.get(0).startsWith("[chat, red] Unknown or incomplete command"), refused.get(0));

        // The capitalised value still parses as true, as the sync lines show. Green brings the
        // count to three.
        Files.writeString(configDir.resolve("fenvedor").resolve("decals-server.properties"), "allow_client_decals=True\n");
        HostRun.decal(configDir, "green.png", 4, 4, 0xFF00FF00);
        String sync = "DecalSyncPayload(decals=3 item(s), allowClientDecals=true)";
        String from = Pattern.quote(" from " + decals);
        assertLinesMatch(List.of("[payload to Steve] " + sync, "[payload to Alex] " + sync,
                "\\[chat] Loaded 3 .+ decal\\(s\\)" + from), run.run("op 2", "/ppdecals reload"));
        // The first two printed lines are the two players' syncs, so the chat message is the
        // third.
        assertLinesMatch(List.of("\\[chat] Loaded 3 .+ decal\\(s\\)" + from), run.run("console /ppdecals reload").subList(2, 3));

        try (var files = Files.list(decals)) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        }
        // With the directory emptied, the reload reports zero decals. Afterwards list and apply
        // both refuse.
        assertLinesMatch(List.of("\\[chat] Loaded 0 .+ decal\\(s\\)" + from), run.run("/ppdecals reload").subList(2, 3));
        assertLinesMatch(List.of("\\[chat, red] No .+ decals loaded" + from,
                "\\[chat, red] No .+ decals are loaded" + from), run.run("/ppdecals list", "/ppdecals apply"));
    }
}
