/*
 * Starts a host on a decal folder holding valid, oversized, unreadable and non-PNG files, then
 * checks which decals load under which ids and how the server config file is written when absent
 * and read again after changes.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.decals.DecalConfig;
import com.fenvedor.decals.DecalRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mod load: the config file and the PNG decals read when the host constructs the mod. */
class ModLoadTest {
    @TempDir
    static Path configDir;
    static HostRun run;

    @BeforeAll
    static void start() throws IOException {
        HostRun.decal(configDir, "My Logo.png", 16, 8, 0xFFFF0000);
        HostRun.decal(configDir, "my_logo.png", 4, 4, 0xFF00FF00);
        // The 257-wide file is skipped, while edge.PNG loads at 256 square despite its upper-case
        // extension.
        HostRun.decal(configDir, "Big.png", 257, 10, 0xFF0000FF);
        HostRun.decal(configDir, "edge.PNG", 256, 256, 0xFF0000FF);
        Files.writeString(HostRun.decalDir(configDir).resolve("broken.png"), "not a png");
        Files.writeString(HostRun.decalDir(configDir).resolve("notes.txt"), "not a decal");
        run = new HostRun(configDir);
    }

    @Test
    void loadsPngDecalsUnderSanitizedIdsAndSkipsTheRest() {
        assertEquals(List.of("edge", "my_logo"), DecalRepository.ids());
        // "My Logo.png" sorts before "my_logo.png" because M comes before m, and both sanitize to
        // my_logo, so the 16-wide red file is kept; the lookup in capitals finds it too.
        assertEquals(16, DecalRepository.get("MY_LOGO").width(), "the first file in sort order wins a duplicate id");
        assertEquals(0xFFFF0000, DecalRepository.get("my_logo").pixels()[0]);
    }

    @Test
    void writesTheServerConfigWhenAbsentAndReadsItWhenPresent() throws IOException {
        Path config = configDir.resolve("fenvedor").resolve("decals-server.properties");
        assertTrue(Files.readString(config).contains("allow_client_decals=false"));
        assertFalse(DecalConfig.allowClientDecals());

        // TRUE counts as true whatever its case, while yes counts as false.
        Files.writeString(config, "allow_client_decals=TRUE\n");
        DecalConfig.reload();
        assertTrue(DecalConfig.allowClientDecals());
        Files.writeString(config, "allow_client_decals=yes\n");
        DecalConfig.reload();
        assertFalse(DecalConfig.allowClientDecals());
    }
}
