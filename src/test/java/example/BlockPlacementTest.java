/*
 * Checks that server-side decals land on world block faces. A setup step writes a fully
 * transparent decal and a two-by-two decal in four colours, then starts the host. Each test sends
 * placement requests or console input through that one shared host and reads the result back from
 * the stored face pixels or from the printed lines. The stored faces are shared, so each placement
 * uses its own block and tests do not read each other's paint.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.CanvasBlockEntity;
import com.fenvedor.FacePaint;
import com.fenvedor.PaintedWorldData;
import com.fenvedor.decals.RequestPlaceDecalPayload;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server decals placed on world blocks with RequestPlaceDecalPayload. */
class BlockPlacementTest {
    /**
     * Four distinct opaque ARGB colours, one for each pixel of the quad decal, so every corner can
     * be traced after a rotation or flip.
     */
    static final int A = 0xFFFF0000, B = 0xFF00FF00, C = 0xFF0000FF, D = 0xFFFFFF00;
    /**
     * The anchor pixel. With the quad decal and no rotation, the pixel at this index gets D and
     * the three pixels up and to the left of it get A, B and C.
     */
    static final int ANCHOR = FacePaint.index(10, 10);
    @TempDir
    static Path configDir;
    static HostRun run;

    @BeforeAll
    static void start() throws IOException {
        // Every pixel of this decal has ARGB 0, which is fully transparent. The failure test
        // relies on it to get the "no visible pixels" message.
        HostRun.decal(configDir, "zclear.png", 4, 4, 0);
        BufferedImage quad = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        quad.setRGB(0, 0, 2, 2, new int[] {A, B, C, D}, 0, 2); // A B over C D
        ImageIO.write(quad, "png", HostRun.decalDir(configDir).resolve("quad.png").toFile());
        // Both decals are written before the host starts, so the server loads them at startup.
        run = new HostRun(configDir);
    }

    /**
     * Sends one quad placement as the player and returns the lines printed while it was handled.
     * uStep and vStep give the world directions that the decal's columns and rows run along.
     */
    static List<String> place(int x, int y, int z, Direction face, int anchor, int rotation, boolean mirrored, boolean flipped,
            Direction uStep, Direction vStep) {
        return run.send(new RequestPlaceDecalPayload("quad", new BlockPos(x, y, z), face, anchor, rotation, mirrored, flipped, uStep, vStep));
    }

    /**
     * Reads the painted pixels of one face from the world's paint data. The later assertions that
     * index into the result assume the face has been painted.
     */
    static int[] face(BlockPos pos, Direction face) {
        return PaintedWorldData.get(run.host.level).copyFace(pos, face);
    }

    /** The four pixels the 2x2 decal covers around the anchor (10, 10): top left, top right, bottom left, bottom right. */
    static int[] square(int x, int y, int z) {
        // Takes the corners around ANCHOR in reading order. For an unrotated stamp this order
        // gives back A B C D.
        int[] pixels = face(new BlockPos(x, y, z), Direction.NORTH);
        return new int[] {pixels[FacePaint.index(9, 9)], pixels[FacePaint.index(10, 9)], pixels[FacePaint.index(9, 10)], pixels[FacePaint.index(10, 10)]};
    }

    @Test
    void useClickStampsTheFaceLookedAt() {
        // Looking at the middle of the north face of (0, 65, 4) and using the item stamps the
        // selected decal, which is quad, the only non-transparent one.
        List<String> printed = run.run("look 0.5 65.5 4", "use");
        assertTrue(printed.contains("[payload to Steve] PaintFacePayload(pos=(0, 65, 4), face=NORTH, pixels=4096 px)"), printed.toString());
    }

    @Test
    void rotationFlipsAndSteps() {
        Direction east = Direction.EAST, up = Direction.UP;
        place(-2, 64, 4, Direction.NORTH, ANCHOR, 0, false, false, east, up);
        assertArrayEquals(new int[] {A, B, C, D}, square(-2, 64, 4));
        place(-1, 64, 4, Direction.NORTH, ANCHOR, 1, false, false, east, up);
        assertArrayEquals(new int[] {C, A, D, B}, square(-1, 64, 4), "a quarter turn");
        place(0, 64, 4, Direction.NORTH, ANCHOR, 0, true, false, east, up);
        assertArrayEquals(new int[] {B, A, D, C}, square(0, 64, 4), "horizontal flip");
        place(1, 64, 4, Direction.NORTH, ANCHOR, 0, false, true, east, up);
        assertArrayEquals(new int[] {C, D, A, B}, square(1, 64, 4), "vertical flip");

        // Anchored on the left edge with u running west: the left column lands on the block to the east.
        place(0, 66, 4, Direction.NORTH, FacePaint.index(0, 10), 0, false, false, Direction.WEST, up);
        // Column 0 steps one pixel west, past the face's left edge, and lands at column 63 of the
        // neighbour at x = 1.
        assertEquals(A, face(new BlockPos(1, 66, 4), Direction.NORTH)[FacePaint.index(63, 9)]);
        assertEquals(D, face(new BlockPos(0, 66, 4), Direction.NORTH)[FacePaint.index(0, 10)]);
    }

    @Test
    void pixelsPastAnOpenEdgeLieAlongThatEdgeOnTheFaceBeyond() {
        // From the top face's west edge, the left column (A over C) lies along the west face's top row.
        place(-2, 66, 4, Direction.UP, FacePaint.index(0, 10), 0, false, false, Direction.EAST, Direction.SOUTH);
        int[] west = face(new BlockPos(-2, 66, 4), Direction.WEST);
        // Column 0 runs off the top face's west edge. A and C, the left column read downward, end
        // up in row 63 of the west face at columns 9 and 10.
        assertArrayEquals(new int[] {A, C}, new int[] {west[FacePaint.index(9, 63)], west[FacePaint.index(10, 63)]});
        // From an east face's bottom edge, the lowest row (A B: y grows upward) lies along the bottom face's east column.
        place(2, 64, 5, Direction.EAST, FacePaint.index(10, 0), 0, false, false, Direction.SOUTH, Direction.UP);
        int[] down = face(new BlockPos(2, 64, 5), Direction.DOWN);
        // With v growing upward, the bottom row A B runs off the east face's lower edge. It lands
        // on the down face's column 63 at rows 9 and 10.
        assertArrayEquals(new int[] {A, B}, new int[] {down[FacePaint.index(63, 9)], down[FacePaint.index(63, 10)]});
    }

    @Test
    void canvasPixelsFollowItsPaintedFrontOnly() {
        BlockPos canvasPos = new BlockPos(-4, 65, 4);
        CanvasBlockEntity canvas = (CanvasBlockEntity) run.host.level.getBlockEntity(canvasPos);
        // A second stamp at another anchor shows that the canvas keeps matching the world's north
        // face after more than one placement.
        place(-4, 65, 4, Direction.NORTH, ANCHOR, 0, false, false, Direction.EAST, Direction.UP);
        place(-4, 65, 4, Direction.NORTH, FacePaint.index(30, 30), 0, false, false, Direction.EAST, Direction.UP);
        assertArrayEquals(face(canvasPos, Direction.NORTH), canvas.pixels());
        int[] front = canvas.pixels();
        // The east side is painted in the world data, but the canvas picture taken before must
        // stay as it was.
        place(-4, 65, 4, Direction.EAST, ANCHOR, 0, false, false, Direction.SOUTH, Direction.UP);
        assertArrayEquals(front, canvas.pixels(), "paint on the canvas's side leaves its picture alone");
    }

    @Test
    void failures() {
        Direction east = Direction.EAST, up = Direction.UP;
        // Each failure check switches one condition, reads the last printed line, then restores
        // the condition so that the next check fails only for its own reason.
        run.run("build off");
        assertEquals("[action bar] You cannot build here.", lastLine(place(2, 64, 4, Direction.NORTH, ANCHOR, 0, false, false, east, up)));
        run.run("build on");
        // No paintable face is found at (0, 65, 3), so the request is refused before any paint is
        // applied.
        assertEquals("[action bar] No block face targeted.", lastLine(place(0, 65, 3, Direction.NORTH, ANCHOR, 0, false, false, east, up)));
        run.run("move -20 64 0.5");
        assertEquals("[action bar] That block is too far away.", lastLine(place(2, 64, 4, Direction.NORTH, ANCHOR, 0, false, false, east, up)));
        run.run("move 0.5 64 0.5");
        // This uses the five-argument request form, leaving out the flip and step arguments.
        assertEquals("[action bar] That decal has no visible pixels on paintable blocks.",
                lastLine(run.send(new RequestPlaceDecalPayload("zclear", new BlockPos(2, 64, 4), Direction.NORTH, ANCHOR, 0))));
        // The first identical stamp paints the face. The second would write the same pixels, so it
        // is refused.
        place(2, 64, 4, Direction.NORTH, ANCHOR, 0, false, false, east, up);
        assertEquals("[action bar] That decal would not change these faces.",
                lastLine(place(2, 64, 4, Direction.NORTH, ANCHOR, 0, false, false, east, up)));
        // An id the server lacks falls back to the player's selection (quad, from the stamps above).
        assertEquals("[payload to Steve] PaintFacePayload(pos=(2, 66, 4), face=NORTH, pixels=4096 px)",
                run.send(new RequestPlaceDecalPayload("nope", new BlockPos(2, 66, 4), Direction.NORTH, ANCHOR, 0)).get(1));
    }

    /**
     * Callers must pass a non-empty list, otherwise get(-1) throws.
     */
    static String lastLine(List<String> printed) {
        return printed.get(printed.size() - 1);
    }
}
