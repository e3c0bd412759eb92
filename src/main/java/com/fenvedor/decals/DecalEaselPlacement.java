/*
 * Lays a decal onto a 3x3 grid of 64x64 easel cells and splits the result into one 4096-pixel
 * fragment per cell. The decal is turned in quarter turns, optionally mirrored, shrunk to 99 %,
 * and centered on the given cell and pixel. Each output pixel is traced back to one source pixel.
 * Cells outside the grid or rejected by acceptedCell are dropped, and a fragment exists only for a
 * cell that received a visible pixel, listed in the order cells were first hit.
 */
package com.fenvedor.decals;

import com.fenvedor.FacePaint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

public final class DecalEaselPlacement {
    /**
     * Sizes shrink to 99 % and round to the nearest whole pixel: 64 becomes round(63.36) = 63, 256
     * becomes 253, and 1 stays 1 because of the Math.max.
     */
    private static final double EASEL_SCALE = 0.99D;

    private DecalEaselPlacement() {}

    public static List<EaselDecalFragment> fragments(Decal decal, int centerCellX, int centerCellY, int centerPixel, int rotationSteps, boolean flipX, BiPredicate<Integer, Integer> acceptedCell) {
        return fragments(decal, centerCellX, centerCellY, centerPixel, rotationSteps, flipX, false, acceptedCell);
    }

    public static List<EaselDecalFragment> fragments(Decal decal, int centerCellX, int centerCellY, int centerPixel, int rotationSteps, boolean flipX, boolean flipY, BiPredicate<Integer, Integer> acceptedCell) {
        // Bad input returns an empty list instead of throwing, and the center must be a pixel of a
        // cell inside the grid.
        if (decal == null || centerCellX < 0 || centerCellX >= 3 || centerCellY < 0 || centerCellY >= 3 || centerPixel < 0 || centerPixel >= 4096) {
            return List.of();
        }

        // floorMod keeps negative or large turns in 0..3, so -1 becomes 3 and 5 becomes 1.
        int steps = Math.floorMod(rotationSteps, 4);
        int transformedWidth = rotatedWidth(decal.width(), decal.height(), steps);
        int transformedHeight = rotatedHeight(decal.width(), decal.height(), steps);
        int targetWidth = scaledSize(transformedWidth);
        int targetHeight = scaledSize(transformedHeight);
        // Integer halving picks the centre pixel: for size 63 the offset is 31, so target pixel 31
        // lands on the given center.
        int centerOffsetX = targetWidth / 2;
        int centerOffsetY = targetHeight / 2;
        // centerPixel is row-major within its cell: pixel 130 in cell (1,0) gives worldX = 64 + 2
        // = 66 and worldY = 2.
        int worldCenterX = centerCellX * 64 + centerPixel % 64;
        int worldCenterY = centerCellY * 64 + centerPixel / 64;

        Map<CellKey, int[]> fragments = new LinkedHashMap<>();
        int[] source = decal.pixels();
        for (int targetY = 0; targetY < targetHeight; targetY++) {
            for (int targetX = 0; targetX < targetWidth; targetX++) {
                // Nearest-neighbour sampling happens in rotated space, so the flips below mirror
                // the already-rotated image.
                int transformedX = sampleCoordinate(targetX, targetWidth, transformedWidth);
                int transformedY = sampleCoordinate(targetY, targetHeight, transformedHeight);
                if (flipX) transformedX = transformedWidth - 1 - transformedX;
                if (flipY) transformedY = transformedHeight - 1 - transformedY;
                SourcePixel sourcePixel = sourcePixel(transformedX, transformedY, decal.width(), decal.height(), steps);
                int argb = source[sourcePixel.y() * decal.width() + sourcePixel.x()];
                // Transparent source pixels are skipped, leaving the fragment entry at 0.
                if ((argb >>> 24) == 0) {
                    continue;
                }

                int worldX = worldCenterX + targetX - centerOffsetX;
                int worldY = worldCenterY + targetY - centerOffsetY;
                // floorDiv sends negative coordinates to cell -1, which is dropped; plain division
                // would wrongly put them in cell 0.
                int cellX = Math.floorDiv(worldX, 64);
                int cellY = Math.floorDiv(worldY, 64);
                if (cellX < 0 || cellX >= 3 || cellY < 0 || cellY >= 3
                        || !acceptedCell.test(cellX, cellY)) {
                    continue;
                }

                int localX = Math.floorMod(worldX, 64);
                int localY = Math.floorMod(worldY, 64);
                // The LinkedHashMap keeps fragments in the order their cells were first touched.
                int[] target = fragments.computeIfAbsent(new CellKey(cellX, cellY), ignored -> new int[4096]);
                target[FacePaint.index(localX, localY)] = argb;
            }
        }

        List<EaselDecalFragment> result = new ArrayList<>(fragments.size());
        for (Map.Entry<CellKey, int[]> fragment : fragments.entrySet()) {
            result.add(new EaselDecalFragment(fragment.getKey().cellX(), fragment.getKey().cellY(), fragment.getValue()));
        }
        return result;
    }

    private static int scaledSize(int size) {
        return Math.max(1, (int) Math.round(size * EASEL_SCALE));
    }

    private static int sampleCoordinate(int targetCoordinate, int targetSize, int sourceSize) {
        // The target pixel's center is scaled to the source and clamped. With 63 target pixels
        // over a source of 64, target 0 gives 0.5·64/63 ≈ 0.51 → 0, and target 62 gives 62.5·64/63
        // ≈ 63.49 → 63.
        return Math.min(sourceSize - 1, Math.max(0, (int) (((targetCoordinate + 0.5D) * sourceSize) / targetSize)));
    }

    private static SourcePixel sourcePixel(int transformedX, int transformedY, int sourceWidth, int sourceHeight, int steps) {
        return switch (steps) {
            // This maps a rotated position back to the source. For one turn of a 64x32 source, the
            // rotated image is 32x64, and its pixel (0,0) reads source (0,31), the bottom-left
            // corner. That makes one step a clockwise quarter turn with y pointing down.
            case 1 -> new SourcePixel(transformedY, sourceHeight - 1 - transformedX);
            case 2 -> new SourcePixel(sourceWidth - 1 - transformedX, sourceHeight - 1 - transformedY);
            case 3 -> new SourcePixel(sourceWidth - 1 - transformedY, transformedX);
            default -> new SourcePixel(transformedX, transformedY);
        };
    }

    private static int rotatedWidth(int sourceWidth, int sourceHeight, int steps) {
        // One or three quarter turns swap the width and height.
        return (steps == 1 || steps == 3) ? sourceHeight : sourceWidth;
    }

    private static int rotatedHeight(int sourceWidth, int sourceHeight, int steps) {
        return (steps == 1 || steps == 3) ? sourceWidth : sourceHeight;
    }

    private record CellKey(int cellX, int cellY) {}
    private record SourcePixel(int x, int y) {}
}
