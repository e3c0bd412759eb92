/*
 * Tests server decals stamped onto an easel, whose paint is stored in separate tiles addressed by
 * cell column and row. One 128x128 decal and the four-colour quad are written before the host
 * starts. The first test fills every existing tile from a use click. The others place the quad on
 * chosen cells through placement requests and read the last printed line.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.EaselBlockEntity;
import com.fenvedor.FacePaint;
import com.fenvedor.decals.RequestPlaceEaselDecalPayload;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server decals on the easel at (5, 64, 1): tiles in rows 0 and 1 and at (1, 2). */
class EaselTest {
    static final int A = 0xFFFF0000, B = 0xFF00FF00, C = 0xFF0000FF, D = 0xFFFFFF00;
    static final BlockPos EASEL = new BlockPos(5, 64, 1);
    @TempDir
    static Path configDir;
    static HostRun run;
    static EaselBlockEntity easel;

    @BeforeAll
    static void start() throws IOException {
        // This decal is large enough to cover more than one tile, so a single use spreads it
        // across the easel.
        HostRun.decal(configDir, "big.png", 128, 128, 0xFF0000FF);
        BufferedImage quad = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        quad.setRGB(0, 0, 2, 2, new int[] {A, B, C, D}, 0, 2);
        ImageIO.write(quad, "png", HostRun.decalDir(configDir).resolve("quad.png").toFile());
        run = new HostRun(configDir);
        easel = run.host.world.easel;
    }

    /**
     * Flipping is always off here, and only rotation and mirroring vary. The last printed line is
     * returned.
     */
    static String place(String decal, int cellX, int cellY, int anchor, int rotation, boolean mirrored) {
        List<String> printed = run.send(new RequestPlaceEaselDecalPayload(decal, EASEL, cellX, cellY, anchor, rotation, mirrored, false));
        return printed.get(printed.size() - 1);
    }

    @Test
    void useClickSpreadsOverEveryTileWithABlockUpdateAndSound() {
        List<String> printed = run.run("move 3.5 64 1.5", "look 5.5 65 1.5", "use");
        assertEquals(List.of("[world] block update at (5, 64, 1): fenvedor:easel[facing=west]",
                "[world] sound minecraft:item.brush.brushing.generic (blocks) at (5, 64, 1)"), printed.subList(printed.size() - 2, printed.size()));
        // Cells run in row-major order on a 3x3 grid: column cell % 3, row cell / 3. Only cells
        // with a tile are checked.
        for (int cell = 0; cell < 9; cell++) {
            if (easel.hasTile(cell % 3, cell / 3)) {
                assertTrue(Arrays.stream(easel.tile(cell % 3, cell / 3).paint().copyPixels()).anyMatch(argb -> argb == C), "tile " + cell);
            }
        }
    }

    @Test
    void quarterTurnAndFlip() {
        // The result A C B D is the quarter-turn layout C A D B mirrored left to right.
        place("quad", 2, 0, FacePaint.index(10, 10), 1, true);
        int[] pixels = easel.tile(2, 0).paint().copyPixels();
        assertArrayEquals(new int[] {A, C, B, D}, new int[] {pixels[FacePaint.index(9, 9)], pixels[FacePaint.index(10, 9)],
                pixels[FacePaint.index(9, 10)], pixels[FacePaint.index(10, 10)]});
    }

    @Test
    void failures() {
        // Cell (0, 2) has no tile, so the request names no target.
        assertEquals("[action bar] No easel canvas or banner tile targeted.", place("quad", 0, 2, 2080, 0, false));
        // The first stamp paints tile (0, 0), and repeating it changes nothing.
        place("quad", 0, 0, 2080, 0, false);
        assertEquals("[action bar] That decal would not change this easel.", place("quad", 0, 0, 2080, 0, false));
        // (0, 65, 4) is a wall block, not an easel.
        assertEquals("[action bar] No easel targeted.",
                last(run.send(new RequestPlaceEaselDecalPayload("quad", new BlockPos(0, 65, 4), 1, 1, 2080, 0, false, false))));
        // After the range check, the player is moved back to the spawn point used by the other
        // tests.
        run.run("move 5 64 30");
        assertEquals("[action bar] That easel is too far away.", place("quad", 0, 0, 2080, 0, false));
        run.run("move 0.5 64 0.5");
    }

    static String last(List<String> printed) {
        return printed.get(printed.size() - 1);
    }
}
