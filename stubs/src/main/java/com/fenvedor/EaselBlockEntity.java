// Stand-in for the parent paint mod's easel block entity: a 3x3 grid of optional 64x64 tiles and the combined design
// (192x192 pixels) derived from them.
package com.fenvedor;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class EaselBlockEntity extends BlockEntity {
    public static final int GRID = 3;
    public static final int DESIGN_SIZE = GRID * FacePaint.SIZE;

    private final Tile[] tiles = new Tile[GRID * GRID];
    private int[] design = new int[DESIGN_SIZE * DESIGN_SIZE];
    private int designRevision;

    public EaselBlockEntity(BlockPos pos) {
        super(pos);
    }

    public boolean hasTile(int cellX, int cellY) {
        return tile(cellX, cellY) != null;
    }

    /** The tile at the cell ((0,0) top-left of the grid), or null when the cell is empty or outside the grid. */
    public Tile tile(int cellX, int cellY) {
        return inGrid(cellX, cellY) ? tiles[cellY * GRID + cellX] : null;
    }

    /** Host: puts a blank tile on the cell and returns it. */
    public Tile putTile(int cellX, int cellY) {
        return putTile(cellX, cellY, new Tile());
    }

    /** Host: puts the tile on the cell (null empties it) and returns it. */
    public Tile putTile(int cellX, int cellY, Tile tile) {
        if (!inGrid(cellX, cellY)) {
            throw new IllegalArgumentException("Easel cell out of range: " + cellX + "," + cellY);
        }
        tiles[cellY * GRID + cellX] = tile;
        return tile;
    }

    /**
     * Rebuilds the combined design from the tiles: grid pixel (cellX * 64 + x, cellY * 64 + y) is tile pixel (x, y);
     * cells without a tile stay 0. The revision goes up when the design changed.
     */
    public void syncBannerDesignFromTiles() {
        int[] rebuilt = new int[DESIGN_SIZE * DESIGN_SIZE];
        for (int cellY = 0; cellY < GRID; cellY++) {
            for (int cellX = 0; cellX < GRID; cellX++) {
                Tile tile = tile(cellX, cellY);
                if (tile == null) {
                    continue;
                }
                int[] pixels = tile.paint().pixels;
                for (int y = 0; y < FacePaint.SIZE; y++) {
                    System.arraycopy(pixels, FacePaint.index(0, y), rebuilt,
                            (cellY * FacePaint.SIZE + y) * DESIGN_SIZE + cellX * FacePaint.SIZE, FacePaint.SIZE);
                }
            }
        }
        if (!Arrays.equals(rebuilt, design)) {
            design = rebuilt;
            designRevision++;
        }
    }

    /** A copy of the combined 192x192 design as of the last sync, index y * 192 + x. */
    public int[] design() {
        return design.clone();
    }

    /** How many times a sync changed the combined design. */
    public int designRevision() {
        return designRevision;
    }

    private static boolean inGrid(int cellX, int cellY) {
        return cellX >= 0 && cellX < GRID && cellY >= 0 && cellY < GRID;
    }

    /** One cell's painting. */
    public static final class Tile {
        private final TilePaint paint;

        public Tile() {
            this.paint = new TilePaint(new int[FacePaint.PIXELS]);
        }

        public Tile(int[] pixels) {
            if (pixels.length != FacePaint.PIXELS) {
                throw new IllegalArgumentException("A tile holds " + FacePaint.PIXELS + " pixels, not " + pixels.length);
            }
            this.paint = new TilePaint(pixels.clone());
        }

        public TilePaint paint() {
            return paint;
        }
    }

    /** A tile's 64x64 ARGB pixels, index FacePaint.index(x, y). */
    public static final class TilePaint {
        private final int[] pixels;
        private int changes;

        private TilePaint(int[] pixels) {
            this.pixels = pixels;
        }

        public int[] copyPixels() {
            return pixels.clone();
        }

        /** Sets one pixel; true when its value changed. */
        public boolean setPixel(int index, int argb) {
            if (pixels[index] == argb) {
                return false;
            }
            pixels[index] = argb;
            changes++;
            return true;
        }

        /** How many setPixel calls changed a pixel. */
        public int changes() {
            return changes;
        }
    }
}
