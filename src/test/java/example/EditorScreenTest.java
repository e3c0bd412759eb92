/*
 * Drives the decal editor through one shared host by feeding it click, drag, key and scroll lines
 * at screen coordinates, then reads back the PNG that Save writes to check sizes and pixels. The
 * cell and swatch helpers turn canvas pixels and palette indexes into those coordinates, so every
 * test depends on the 480x270 layout in the class comment. The host and the mod's static state are
 * shared by all tests, so each one opens the editor afresh with open(), works on a blank canvas
 * and saves under its own name.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.DyeResolver;
import com.fenvedor.PaintBucketData;
import com.fenvedor.decals.client.ClientDecalStore;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The decal editor, opened from the selection screen. At 480x270 a 64x64 canvas is drawn at scale 3
 * from (181, 38) and the palette's swatches sit in three columns from (425, 46), 13 apart. What it
 * draws is checked in the PNG that Save writes.
 */
class EditorScreenTest {
    static final int WHITE = 0xFFFFFFFF;
    static final int BLACK = 0xFF000000;
    @TempDir
    static Path configDir;
    static HostRun run;

    @BeforeAll
    static void start() throws IOException {
        // The 48x100 decal is the server decal that the edit test copies and resamples.
        HostRun.decal(configDir, "tall.png", 48, 100, 0xFF3366CC);
        // The config is written before the host starts because the mod reads it when it is
        // constructed; when the file is absent it is written with client decals off.
        Files.writeString(configDir.resolve("fenvedor").resolve("decals-server.properties"), "allow_client_decals=true\n");
        run = new HostRun(configDir);
    }

    @Test
    void createDecalDrawsAndSavesUnderTheSanitizedNameThenReturnsToTheList() throws IOException {
        // open() sneak-uses the book and quill to reach the selection screen, then presses CREATE
        // DECAL.
        open();
        run.run(swatch(2));
        paint(1, 1);
        // "My Decal!" is saved as my_decal_: the capitals are lowered, and the space and the
        // exclamation mark each become an underscore.
        rename("My Decal!");
        List<String> out = run.press("Save");
        assertTrue(saved(out, "my_decal_"));
        assertTrue(out.contains("[payload to server] RequestReloadDecalsPayload()"));
        assertTrue(out.contains("[screen] opened DecalSelectionScreen"));
        // Saving also makes the new decal the client's selection.
        assertEquals("my_decal_", ClientDecalStore.selectedId());
        BufferedImage image = png("my_decal_");
        assertEquals(64, image.getWidth());
        assertEquals(BLACK, image.getRGB(1, 1));
        // Unpainted pixels stay fully transparent, 0 rather than white.
        assertEquals(0, image.getRGB(0, 0));
    }

    @Test
    void editCopiesAResampledDecalAndSaveFallsBackToNewDecalOrReportsAFailure() throws IOException {
        // The click at 200 70 focuses the search box and the click at 324 102 is row 0's edit
        // button. op 0 makes the server refuse the later Reload list, which leaves mine only on
        // the client.
        run.run("op 0", "sneak on", "use", "click 200 70", "type tall");
        assertTrue(run.run("click 324 102").contains("[screen] opened DecalEditorScreen"));
        assertEquals("tall_edit", run.widget(EditBox.class, "Name").getValue(), "a server decal is copied");
        run.press("Save");
        BufferedImage copy = png("tall_edit");
        // 48 lies halfway between 32 and 64 and goes to the smaller, 32; 100 is 28 from 128 and 36
        // from 64, so it goes to 128.
        assertEquals(List.of(32, 128, 0xFF3366CC), List.of(copy.getWidth(), copy.getHeight(), copy.getRGB(31, 127)),
                "48x100 goes to the nearest sizes, the tie to the smaller");

        HostRun.decal(configDir, "mine.png", 20, 20, 0xFF00FF00);
        run.run("sneak on", "use");
        run.press("Reload list");
        run.run("click 200 70", "type mine", "click 324 102");
        assertEquals("mine", run.widget(EditBox.class, "Name").getValue(), "a local-only decal keeps its name");
        // A non-empty directory named new_decal.png sits where the fallback name's file must be
        // written, so that save fails.
        Path blocker = Files.createDirectories(HostRun.decalDir(configDir).resolve("new_decal.png").resolve("x"));
        // With the name cleared, Save falls back to new_decal.
        rename("");
        List<String> out = run.press("Save");
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[action bar] Could not save decal: ")));
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[screen]")), "a failed save stays in the editor");
        // The child goes first because a directory must be empty before it can be deleted.
        Files.delete(blocker);
        Files.delete(blocker.getParent());
        assertTrue(saved(run.press("Save"), "new_decal"));
        // The 20x20 decal resamples to 16 wide, because 20 is nearer 16 than 32.
        assertEquals(List.of(16, 0xFF00FF00), List.of(png("new_decal").getWidth(), png("new_decal").getRGB(15, 15)));
    }

    @Test
    void drawingToolsPaintWhereTheyShould() throws IOException {
        open();
        run.run(swatch(2));
        // Two B: presses give brush size 3, which centred on (5, 5) covers 4..6 on both axes.
        run.press("B:");
        run.press("B:");
        paint(5, 5);
        run.press("Line");
        // The line includes both ends, so it covers 0..9 and stops before 10.
        drag(0, 20, 9, 20);
        run.press("Circle");
        // Dragging from the centre (40, 40) to (45, 40) gives radius 5, so the outline passes (35,
        // 40) and (40, 45).
        drag(40, 40, 45, 40);
        run.press("Fill");
        // The fill stays inside the outline, so the centre turns white while (47, 40) stays
        // transparent.
        run.run(swatch(1), "click " + cell(40, 40));
        run.press("Text");
        // Four backspaces clear the text field before H is typed; H is then placed at (10, 30) in
        // black.
        run.run("key backspace", "key backspace", "key backspace", "key backspace", "type H", swatch(2), "click " + cell(10, 30));
        run.press("T:");
        BufferedImage image = save("tools");
        assertEquals(List.of(BLACK, BLACK, 0, 0), List.of(image.getRGB(4, 4), image.getRGB(6, 6), image.getRGB(7, 7), image.getRGB(5, 3)),
                "brush 3 covers 4..6");
        assertEquals(List.of(BLACK, BLACK, 0), List.of(image.getRGB(0, 20), image.getRGB(9, 20), image.getRGB(10, 20)));
        assertEquals(List.of(BLACK, BLACK, BLACK, WHITE, 0), List.of(image.getRGB(45, 40), image.getRGB(35, 40),
                image.getRGB(40, 45), image.getRGB(40, 40), image.getRGB(47, 40)), "radius 5, filled inside only");
        // top starts past the last row and bottom before the first, so if no black pixel is found
        // bottom - top is -65 and the check fails.
        int top = 64;
        int bottom = -1;
        for (int y = 30; y < 64; y++) {
            for (int x = 10; x < 34; x++) {
                if (image.getRGB(x, y) == BLACK) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue(bottom - top >= 14, "the text is drawn at size 24: " + top + ".." + bottom);
    }

    @Test
    void selectionsMoveFlipRotateCopyPasteResizeAndDelete() throws IOException {
        open();
        run.run(swatch(2));
        // (50, 50) is painted with the starting brush and is lassoed away at the end.
        paint(50, 50);
        run.press("B:");
        run.press("B:");
        run.press("B:");
        paint(2, 2);
        run.press("B:");
        run.run(swatch(1));
        paint(0, 0);
        run.press("Select");
        // The first drag selects 0..4; the second starts inside it and moves it by (10, 10) to
        // 10..14, leaving (0, 0) and (2, 2) empty.
        drag(0, 0, 4, 4);
        drag(2, 2, 12, 12);
        // Flip V mirrors the five rows of the selection, so the white pixel moved to (10, 10) ends
        // at (10, 14).
        run.press("Flip V");
        // key c 2 and key v 2 are Ctrl+C and Ctrl+V; the click puts the pasted copy down at (20,
        // 20).
        run.run("key c 2", "key v 2", "click " + cell(20, 20));
        run.press("Rotate");
        run.run("key v 2", "click " + cell(30, 30));
        run.press("Flip H");
        run.run("key v 2", "click " + cell(40, 40), "key delete");
        // The first drag selects 30..34; the second starts on its corner (34, 34) and pulls it to
        // (38, 38), scaling it from 5 to 9 pixels.
        drag(30, 30, 34, 34);
        drag(34, 34, 38, 38);
        run.press("Lasso");
        // The lasso's points (49, 49), (52, 49), (52, 52) and (49, 52) enclose (50, 50), and
        // Backspace deletes what they hold.
        run.run("click " + cell(49, 49), "drag " + cell(52, 49) + " 0 0", "drag " + cell(52, 52) + " 0 0",
                "drag " + cell(49, 52) + " 0 0", "release " + cell(49, 52), "key backspace");
        BufferedImage image = save("selection");
        assertEquals(List.of(0, 0), List.of(image.getRGB(0, 0), image.getRGB(2, 2)), "cut out and moved");
        assertEquals(List.of(WHITE, BLACK), List.of(image.getRGB(10, 14), image.getRGB(10, 10)), "moved and flipped vertically");
        assertEquals(List.of(WHITE, BLACK), List.of(image.getRGB(20, 20), image.getRGB(20, 24)), "a pasted copy, rotated");
        assertEquals(List.of(WHITE, BLACK, 0), List.of(image.getRGB(38, 38), image.getRGB(37, 37), image.getRGB(39, 39)),
                "a copy flipped horizontally, then scaled from 5 to 9 by its corner");
        assertEquals(List.of(0, 0), List.of(image.getRGB(42, 42), image.getRGB(50, 50)), "Delete and Backspace drop the selection");
    }

    @Test
    void layersStopAtFiveAndFlattenTopOverBottom() throws IOException {
        open();
        run.press("Fill");
        // The fill turns the whole empty first layer white.
        run.run(swatch(1), "click " + cell(9, 9));
        run.press("+Layer");
        run.press("Pencil");
        run.run(swatch(2));
        paint(0, 0);
        for (int i = 0; i < 4; i++) {
            run.press("+Layer");
        }
        // One layer plus five presses would make six; the count stops at 5/5 and +Layer is
        // disabled.
        assertEquals("L 5/5", run.widget(Button.class, "L ").getMessage().getString());
        assertFalse(run.widget(Button.class, "+Layer").active);
        // Pressing L on layer 5 goes back to layer 1.
        run.press("L ");
        assertEquals("L 1/5", run.widget(Button.class, "L ").getMessage().getString());
        run.run(swatch(0));
        // Erasing (2, 2) on layer 1 leaves it transparent in the save because the upper layer has
        // nothing there.
        paint(2, 2);
        BufferedImage image = save("layers");
        // (0, 0) is black because layer 2's pixel is flattened over layer 1's white.
        assertEquals(List.of(BLACK, 0, WHITE), List.of(image.getRGB(0, 0), image.getRGB(2, 2), image.getRGB(9, 9)));
    }

    @Test
    void undoKeepsFiveStepsForTheButtonAndCtrlZ() throws IOException {
        open();
        run.run(swatch(2));
        for (int x = 0; x < 7; x++) {
            paint(x, 0);
        }
        // The last stroke repeats (6, 0) on a pixel that is already black.
        paint(6, 0);
        // One Undo press and six Ctrl+Z presses ask for seven undos; with five steps kept, the
        // check expects x 0 and 1 to stay black and x 2 to be undone.
        run.press("Undo");
        for (int i = 0; i < 6; i++) {
            run.run("key z 2");
        }
        BufferedImage image = save("undo");
        assertEquals(List.of(BLACK, BLACK, 0), List.of(image.getRGB(0, 0), image.getRGB(1, 0), image.getRGB(2, 0)));
    }

    @Test
    void sizesCycleAndCropFromTheTopLeft() throws IOException {
        open();
        run.run(swatch(2));
        paint(1, 1);
        paint(20, 1);
        // Two W: presses show width 16, which crops from the top-left and loses (20, 1); two more
        // presses bring the width back to 64 without that pixel.
        run.press("W:");
        run.press("W:");
        assertEquals("W: 16", run.widget(Button.class, "W:").getMessage().getString());
        run.press("W:");
        run.press("W:");
        // One H: press gives height 128.
        run.press("H:");
        BufferedImage image = save("sizes");
        assertEquals(List.of(64, 128, BLACK, 0), List.of(image.getWidth(), image.getHeight(), image.getRGB(1, 1), image.getRGB(20, 1)));
    }

    @Test
    void paletteIsEraseWhiteBlackThenGreysThenColoursByHue() throws IOException {
        // Dyes and a paint bucket in the inventory add swatches to the palette; the finally block
        // empties the slots again because every test shares this host.
        List<ItemStack> items = run.host.player.getInventory().items;
        items.set(5, new ItemStack(DyeResolver.dyeItem("gray")));
        items.set(6, new ItemStack(DyeResolver.dyeItem("red")));
        items.set(7, PaintBucketData.bucket(0x80123456));
        try {
            open();
            run.press("Fill");
            // The canvas is filled black first so that swatch 0, the eraser, shows as a
            // transparent 0 at (0, 0).
            run.run(swatch(2), "click " + cell(9, 9));
            run.press("Pencil");
            for (int i = 0; i < 9; i++) {
                run.run(swatch(i));
                paint(i, 0);
            }
            BufferedImage image = save("palette");
            // The bucket's 0x80123456 is expected back as 0xFF123456, with its alpha made opaque.
            int[] expected = {0, WHITE, BLACK, 0xFF4A4F52, 0xFFB02E28, 0xFFF5D540, 0xFF2E8B57, 0xFF123456, 0xFF3C46AA};
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], image.getRGB(i, 0), "swatch " + i);
            }
        } finally {
            items.set(5, ItemStack.EMPTY);
            items.set(6, ItemStack.EMPTY);
            items.set(7, ItemStack.EMPTY);
        }
    }

    @Test
    void wheelZoomsAroundTheCursorAndScrollBarsPan() throws IOException {
        open();
        // Three wheel notches over cell (32, 32) zoom in around that pixel, so the stroke there
        // still lands on (32, 32).
        run.run(swatch(2), "scroll " + cell(32, 32) + " 1", "scroll " + cell(32, 32) + " 1", "scroll " + cell(32, 32) + " 1");
        paint(32, 32);
        run.run("click 200 245", "drag 401 245 201 0", "release 401 245", "click 409 30", "release 409 30");
        run.run("click 153 31", "release 153 31");
        BufferedImage image = save("zoom");
        // At scale 6 scrolled 134 px right, 134 / 6 = 22.3, so pixel 22 is the first column in
        // view and 21 lies outside it.
        assertEquals(List.of(BLACK, BLACK, 0), List.of(image.getRGB(32, 32), image.getRGB(22, 0), image.getRGB(21, 0)),
                "at scale 6 scrolled right to 134, the viewport's corner is pixel 22");
    }

    @Test
    void escapeCancelsWhatIsPendingThenTwoPressesLeave() {
        open();
        run.run(swatch(2));
        paint(5, 5);
        run.press("Select");
        // A one-pixel selection at (5, 5) is copied with Ctrl+C and floats.
        drag(5, 5, 5, 5);
        run.run("key c 2");
        assertEquals(List.of(), run.run("key escape"), "Escape puts the floating selection down");
        run.run("key v 2");
        run.press("Font");
        assertEquals(List.of(), run.run("key escape"), "Escape drops the paste");
        assertEquals(List.of(), run.run("key escape"), "Escape closes the font picker");
        // With nothing left pending, the first plain Escape only warns, and the second leaves for
        // the selection screen.
        assertEquals(List.of("[action bar] press escape again to exit"), run.run("key escape"));
        assertTrue(run.run("key escape").contains("[screen] opened DecalSelectionScreen"));
        open();
        // Exit leaves at once, with no warning first.
        assertTrue(run.press("Exit").contains("[screen] opened DecalSelectionScreen"));
    }

    private static void open() {
        run.run("sneak on", "use");
        assertTrue(run.press("CREATE DECAL").contains("[screen] opened DecalEditorScreen"));
    }

    /**
     * Canvas pixel (x, y) starts at (181 + 3x, 38 + 3y), and one more puts the click inside it:
     * cell(1, 1) is "185 42".
     */
    private static String cell(int x, int y) {
        return (182 + 3 * x) + " " + (39 + 3 * y);
    }

    /**
     * Swatches run three to a row, 13 apart from (425, 46), clicked 5 inside; swatch(4) is column
     * 1, row 1, clicked at 443 64.
     */
    private static String swatch(int index) {
        return "click " + (430 + index % 3 * 13) + " " + (51 + index / 3 * 13);
    }

    private static void paint(int x, int y) {
        run.run("click " + cell(x, y), "release " + cell(x, y));
    }

    private static void drag(int x, int y, int toX, int toY) {
        run.run("click " + cell(x, y), "drag " + cell(toX, toY) + " 0 0", "release " + cell(toX, toY));
    }

    /**
     * The box is clicked to focus it and then gets one backspace for each character it holds; an
     * empty name is not typed, so the box stays empty and Save falls back to its default name.
     */
    private static void rename(String name) {
        EditBox box = run.widget(EditBox.class, "Name");
        run.click(box);
        for (int i = box.getValue().length(); i > 0; i--) {
            run.run("key backspace");
        }
        if (!name.isEmpty()) {
            run.run("type " + name);
        }
    }

    /** Whether the editor's save message for that decal was printed; the message's parent-mod name is left out. */
    private static boolean saved(List<String> out, String name) {
        return out.stream().anyMatch(line -> line.startsWith("[action bar] Saved ") && line.endsWith(" decal: " + name));
    }

    /**
     * The Save message must name the decal before its PNG is read from the decal folder.
     */
    private static BufferedImage save(String name) throws IOException {
        rename(name);
        assertTrue(saved(run.press("Save"), name));
        return png(name);
    }

    private static BufferedImage png(String id) throws IOException {
        return ImageIO.read(HostRun.decalDir(configDir).resolve(id + ".png").toFile());
    }
}
