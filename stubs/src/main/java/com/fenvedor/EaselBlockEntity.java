// Stand-in for the parent paint mod's easel block entity: a 3x3 grid of optional 64x64 tiles.
package com.fenvedor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class EaselBlockEntity extends BlockEntity {
    public static final int GRID = 3;

    private final Tile[] tiles = new Tile[GRID * GRID];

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

    /** Host: puts a blank tile on the cell. */
    public void putTile(int cellX, int cellY) {
        if (!inGrid(cellX, cellY)) {
            throw new IllegalArgumentException("Easel cell out of range: " + cellX + "," + cellY);
        }
        tiles[cellY * GRID + cellX] = new Tile();
    }

    /**
     * Brings the easel's combined banner design up to date with its tiles. Nothing here draws or reads such a design
     * (the tiles are the paint), so there is nothing to rebuild.
     */
    public void syncBannerDesignFromTiles() {
    }

    private static boolean inGrid(int cellX, int cellY) {
        return cellX >= 0 && cellX < GRID && cellY >= 0 && cellY < GRID;
    }

    /** One cell's painting. */
    public static final class Tile {
        private final TilePaint paint;

        private Tile() {
            this.paint = new TilePaint(new int[FacePaint.PIXELS]);
        }

        public TilePaint paint() {
            return paint;
        }
    }

    /** A tile's 64x64 ARGB pixels, index FacePaint.index(x, y). */
    public static final class TilePaint {
        private final int[] pixels;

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
            return true;
        }
    }
}
