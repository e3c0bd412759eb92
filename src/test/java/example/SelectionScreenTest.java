/*
 * Works the decal selection screen through one shared host: it opens the list, clicks, scrolls,
 * searches, trashes and reloads, then checks the payloads sent to the server, the client's decal
 * store and the rows drawn. rowY gives the y of a row to click, and rows() reads the drawn ids
 * from the HUD line of a rendered frame. Every test shares the host and the decal folder, so the
 * files they add, delete or move change the lists the other tests see.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.decals.DecalSelections;
import com.fenvedor.decals.client.ClientDecalStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The decal selection screen, opened with a sneak-use of the book and quill. At 480x270 the list
 * shows four rows from y 92, 24 apart; a row's select zone, edit and trash buttons sit at x 200, 324
 * and 360. Client and server share the decal folder here.
 */
class SelectionScreenTest {
    @TempDir
    static Path configDir;
    static Path decals;
    static HostRun run;

    @BeforeAll
    static void start() throws IOException {
        String[] ids = {"apple", "heart", "heart_big", "moon", "star", "sun"};
        for (int i = 0; i < ids.length; i++) {
            // The red channel drops by 0x2A per decal: apple, at i 0, gets 0x2A0000 * 6 =
            // 0xFC0000, which the thumbnail check expects as 0xFFFC0000.
            HostRun.decal(configDir, ids[i] + ".png", 16, 16, 0xFF000000 | (0x2A0000 * (6 - i)));
        }
        decals = HostRun.decalDir(configDir);
        Files.writeString(configDir.resolve("fenvedor").resolve("decals-server.properties"), "allow_client_decals=true\n");
        run = new HostRun(configDir);
    }

    @Test
    void sneakUseOpensTheListAndClickingARowSelectsItOnTheServer() throws IOException {
        List<String> out = run.run("sneak on", "use");
        assertTrue(out.contains("[screen] opened DecalSelectionScreen"));
        assertEquals(2, out.stream().filter("[payload to server] RequestDecalSyncPayload()"::equals).count(),
                "the use and the screen's init each ask for a sync");
        List<String> ids = ClientDecalStore.ids();
        // Only the first four ids are drawn as rows.
        assertEquals(ids.subList(0, Math.min(4, ids.size())), rows());

        Path shot = configDir.resolve("list.png");
        run.run("screenshot " + shot);
        assertEquals(0xFFFC0000, ImageIO.read(shot.toFile()).getRGB(122, 102), "apple's thumbnail in the first row");

        // y 194 lies past the fourth row, which ends at 92 + 4 * 24 = 188.
        out = run.run("click 200 194");
        assertEquals(List.of(), out, "the strip below the fourth row holds no row");
        out = run.run("click 200 " + rowY(1));
        assertTrue(out.contains("[payload to server] RequestSelectDecalPayload(decalId=heart)"));
        assertTrue(out.contains("[screen] closed"));
        assertEquals("heart", DecalSelections.selectedDecal(run.host.serverPlayer).id());
    }

    @Test
    void wheelMovesOneRowWithinBoundsAndSearchIsTrimmedAndIgnoresCase() throws IOException {
        // op 2 lets the player run /ppdecals reload later in this test.
        run.run("op 2", "sneak on", "use");
        List<String> ids = ClientDecalStore.ids();
        // A -5 scroll still moves just one row.
        run.run("scroll 200 150 -5");
        assertEquals(ids.subList(1, 5), rows(), "one row a notch, whatever the amount");
        // Three more notches reach the end, where the top row stops at index size - 4.
        run.run("scroll 200 150 -1", "scroll 200 150 -1", "scroll 200 150 -1");
        assertEquals(ids.subList(ids.size() - 4, ids.size()), rows());
        run.run("scroll 200 150 1");
        assertEquals(ids.subList(ids.size() - 5, ids.size() - 1), rows());

        run.run("scroll 200 150 -1");
        // deleteIfExists is used because another test may already have changed the folder.
        Files.deleteIfExists(decals.resolve("moon.png"));
        Files.deleteIfExists(decals.resolve("star.png"));
        run.run("/ppdecals reload", "tick");
        assertTrue(ClientDecalStore.ids().size() <= 4);
        assertEquals(ClientDecalStore.ids(), rows(), "a sync that shrinks the list brings the rows back to the top");

        // The search text has spaces and capitals around heart, which are trimmed and ignored.
        run.run("click 200 70", "type  HEART ");
        assertEquals(List.of("heart", "heart_big"), rows());
        assertFalse(run.run("key escape").contains("[action bar] press escape again to exit"), "the first Escape leaves the search box");
        assertTrue(run.run("key escape").contains("[action bar] press escape again to exit"));
        assertTrue(run.run("key escape").contains("[screen] closed"));
    }

    @Test
    void localDecalsStayOnTheClientAndOnlyFilesInTheFolderCanBeTrashed() throws IOException {
        HostRun.decal(configDir, "sun.png", 16, 16, 0xFF00FF00);
        run.run("op 2", "/ppdecals reload", "sneak on", "use", "click 200 70", "type sun");
        // The file is removed after the list is loaded, so the row stays but trash finds no file
        // to delete.
        Files.delete(decals.resolve("sun.png"));
        assertTrue(run.run("click 360 " + rowY(0)).contains("[action bar] This decal is not in your local decal folder."));
        assertEquals(List.of("sun"), rows());

        HostRun.decal(configDir, "mine.png", 16, 16, 0xFF0000FF);
        // op 0 makes the server refuse the reload, so mine exists only on the client.
        run.run("op 0");
        assertTrue(run.press("Reload list").contains("[payload to server] RequestReloadDecalsPayload()"));
        assertTrue(ClientDecalStore.isLocalOnly("mine"), "the server refused to reload, so only the client has it");
        // The three backspaces clear "sun" from the search box.
        run.run("click 200 70", "key backspace", "key backspace", "key backspace", "type mine");
        List<String> out = run.run("click 200 " + rowY(0));
        assertTrue(out.contains("[screen] closed"));
        // A local-only decal is selected on the client alone, with no payload sent.
        assertFalse(out.stream().anyMatch(line -> line.contains("RequestSelectDecalPayload")));
        assertEquals("mine", ClientDecalStore.selectedId());

        run.run("sneak on", "use", "click 200 70", "type mine");
        out = run.run("click 360 " + rowY(0));
        assertTrue(out.stream().anyMatch(line -> line.matches("\\[action bar] Deleted .+ decal: mine")));
        assertTrue(out.contains("[payload to server] RequestReloadDecalsPayload()"));
        assertFalse(Files.exists(decals.resolve("mine.png")));
        assertEquals(List.of(), rows());

        // With the folder moved away, Open Decal Folder must create it before opening it; the new
        // empty folder is then removed and the original moved back.
        Path moved = Files.move(decals, configDir.resolve("moved"));
        assertTrue(run.press("Open Decal Folder").contains("[desktop] opens " + decals));
        assertTrue(Files.isDirectory(decals));
        Files.delete(decals);
        Files.move(moved, decals);
        assertTrue(run.press("Close").contains("[screen] closed"));
    }

    private static int rowY(int row) {
        // Rows start at y 92, 24 apart, and are clicked 10 below their top: row 1 is at 126.
        return 92 + row * 24 + 10;
    }

    /** The ids of the rows drawn in a frame, read from the row labels ("> id (WxH) [local]"). */
    private static List<String> rows() {
        // Row labels arrive in the HUD line joined by " | "; a piece with a (WxH) size is a row,
        // and its id is what remains after dropping a leading "> " and everything from " (".
        String frame = run.run("render").stream().filter(line -> line.startsWith("[render] HUD: ")).findFirst().orElseThrow();
        return Arrays.stream(frame.split(" \\| ")).filter(text -> text.matches(".*\\(\\d+x\\d+\\).*"))
                .map(text -> text.replaceFirst("^> ", "").replaceFirst(" \\(.*", "")).toList();
    }
}
