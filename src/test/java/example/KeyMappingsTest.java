/*
 * Lists the four key mappings and their default keys, then rebinds three of them; after a tick
 * only the two flip keys are back on [ and ], while Rotate Decal Left keeps Q and turns the decal.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The four key mappings: registered on the mod bus under their lang-file names; the flip keys pinned to the brackets. */
class KeyMappingsTest {
    @TempDir
    static Path configDir;

    @Test
    void mappingsAreRegisteredAndOnlyTheFlipKeysArePinnedBack() {
        HostRun run = new HostRun(configDir);
        assertEquals(List.of(
                "[key mapping] 1. FenveDor: Rotate Decal Left = ,",
                "[key mapping] 2. FenveDor: Rotate Decal Right = .",
                "[key mapping] 3. FenveDor: Flip Decal Horizontally = [",
                "[key mapping] 4. FenveDor: Flip Decal Vertically = ]"), run.run("keys"));

        // The rebinds are followed by a tick before the mappings are listed again.
        run.run("bind 1 q", "bind 3 m", "bind 4 n", "tick");
        assertEquals(List.of(
                "[key mapping] 1. FenveDor: Rotate Decal Left = Q",
                "[key mapping] 2. FenveDor: Rotate Decal Right = .",
                "[key mapping] 3. FenveDor: Flip Decal Horizontally = [",
                "[key mapping] 4. FenveDor: Flip Decal Vertically = ]",
                "[action bar] Decal rotation: 270 deg"), run.run("keys", "key q"));
    }
}
