/*
 * Projects a decal's opaque pixels onto the 64x64-pixel faces of blocks around a clicked face. The
 * caller supplies the block and face, an anchor pixel on that face, a count of quarter turns,
 * optional mirroring, the world directions that the decal's horizontal and vertical axes follow,
 * and a predicate that says which (block, face) pairs may be painted. Each pixel is rotated,
 * mirrored and centred on the anchor, then split into a whole-block tile offset and a pixel inside
 * that tile. It lands on the block in the same plane or, if that block can't be painted, bends
 * over an edge onto a perpendicular face. Pixels are grouped per (block, face) into Fragments,
 * each holding a full 4096-entry ARGB array whose unpainted entries stay 0.
 */
package com.fenvedor.decals;

import com.fenvedor.FacePaint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class DecalPlacement {
    private DecalPlacement() {
    }

    /**
     * Uses the face's default axis directions, applies no mirroring, and ignores the face when
     * testing whether a block can be painted.
     */
    public static List<Fragment> fragments(
            final Decal decal,
            final BlockPos origin,
            final Direction clickedFace,
            final int anchorPixel,
            final int rotation,
            final Predicate<BlockPos> canPaint
    ) {
        final AxisSteps steps = axisSteps(clickedFace);
        return fragments(decal, origin, clickedFace, anchorPixel, rotation, false, steps.u(), steps.v(), canPaint);
    }

    /**
     * When the given directions are null or parallel to each other, safeSteps falls back to the
     * defaults for the clicked face.
     */
    public static List<Fragment> fragments(
            final Decal decal,
            final BlockPos origin,
            final Direction clickedFace,
            final int anchorPixel,
            final int rotation,
            final Direction horizontalDirection,
            final Direction verticalDirection,
            final Predicate<BlockPos> canPaint
    ) {
        return fragments(decal, origin, clickedFace, anchorPixel, rotation, false, horizontalDirection, verticalDirection, canPaint);
    }

    /**
     * Mirrors horizontally only and takes a predicate that also receives the face.
     */
    public static List<Fragment> fragments(
            final Decal decal,
            final BlockPos origin,
            final Direction clickedFace,
            final int anchorPixel,
            final int rotation,
            final boolean mirrorHorizontal,
            final Direction horizontalDirection,
            final Direction verticalDirection,
            final BiPredicate<BlockPos, Direction> canPaint
    ) {
        return fragments(decal, origin, clickedFace, anchorPixel, rotation, mirrorHorizontal, false, horizontalDirection, verticalDirection, canPaint);
    }

    /**
     * The predicate sees only the block position, so a bent pixel is accepted on any face of a
     * paintable block.
     */
    public static List<Fragment> fragments(
            final Decal decal,
            final BlockPos origin,
            final Direction clickedFace,
            final int anchorPixel,
            final int rotation,
            final boolean mirrorHorizontal,
            final Direction horizontalDirection,
            final Direction verticalDirection,
            final Predicate<BlockPos> canPaint
    ) {
        return fragments(decal, origin, clickedFace, anchorPixel, rotation, mirrorHorizontal, false, horizontalDirection, verticalDirection, (pos, face) -> canPaint.test(pos));
    }

    /**
     * Supports mirroring on both axes, with a predicate that sees only the block position.
     */
    public static List<Fragment> fragments(
            final Decal decal,
            final BlockPos origin,
            final Direction clickedFace,
            final int anchorPixel,
            final int rotation,
            final boolean mirrorHorizontal,
            final boolean mirrorVertical,
            final Direction horizontalDirection,
            final Direction verticalDirection,
            final Predicate<BlockPos> canPaint
    ) {
        return fragments(decal, origin, clickedFace, anchorPixel, rotation, mirrorHorizontal, mirrorVertical, horizontalDirection, verticalDirection, (pos, face) -> canPaint.test(pos));
    }

    /**
     * Returns one Fragment per (block, face) that received at least one pixel. An empty list means
     * a null decal, an anchorPixel outside 0..4095, or nothing paintable.
     */
    public static List<Fragment> fragments(
            final Decal decal,
            final BlockPos origin,
            final Direction clickedFace,
            final int anchorPixel,
            final int rotation,
            final boolean mirrorHorizontal,
            final boolean mirrorVertical,
            final Direction horizontalDirection,
            final Direction verticalDirection,
            final BiPredicate<BlockPos, Direction> canPaint
    ) {
        if (decal == null || anchorPixel < 0 || anchorPixel >= 4096) {
            return List.of();
        }

        // floorMod keeps the turn count in 0..3: -1 becomes 3 and 5 becomes 1.
        final int safeRotation = Math.floorMod(rotation, 4);
        // anchorPixel is a pixel index on the 64x64 face grid
        final int originPixelX = anchorPixel % 64;
        // Splits the index by rows: anchorPixel 130 gives column 2 and row 2.
        final int originPixelY = anchorPixel / 64;
        // Odd turn counts swap the sides: a 10x6 decal at rotation 1 takes up 6 columns and 10
        // rows.
        final int rotatedWidth = rotatedWidth(decal.width(), decal.height(), safeRotation);
        final int rotatedHeight = rotatedHeight(decal.width(), decal.height(), safeRotation);
        // Integer halving puts the centre of an even side just past the middle (width 6 gives 3).
        // This pixel of the turned image lands on the anchor.
        final int centerPixelX = rotatedWidth / 2;
        final int centerPixelY = rotatedHeight / 2;
        final AxisSteps steps = safeSteps(clickedFace, horizontalDirection, verticalDirection);

        // LinkedHashMap keeps the faces in the order they were first hit during the row-by-row
        // scan, and the returned list follows that order.
        final Map<FaceKey, int[]> paintedFaces = new LinkedHashMap<>();
        final int[] pixels = decal.pixels();
        for (int y = 0; y < decal.height(); y++) {
            for (int x = 0; x < decal.width(); x++) {
                final int argb = pixels[y * decal.width() + x];
                // The unsigned shift gives alpha 255 for 0xFF.. pixels instead of -1. Fully
                // transparent pixels are skipped, so they never create a face.
                if ((argb >>> 24) == 0) {
                    continue;
                }

                final RotatedPixel rotated = rotate(x, y, decal.width(), decal.height(), safeRotation);
                // Mirroring flips within the turned image's bounds, so it acts on the image as
                // placed, not on the source.
                final int mirroredX = mirrorHorizontal ? rotatedWidth - 1 - rotated.x() : rotated.x();
                final int mirroredY = mirrorVertical ? rotatedHeight - 1 - rotated.y() : rotated.y();
                // Trace: a 10x6 decal at rotation 1 with anchorPixel 0 moves source (0,0) to
                // (5,0). With centre (3,5), that gives globalX 2 and globalY -5.
                final int globalX = originPixelX + mirroredX - centerPixelX;
                final int globalY = originPixelY + mirroredY - centerPixelY;
                // floorDiv and floorMod turn globalY -5 into tile -1 and pixel 59, and globalX 70
                // into tile 1 and pixel 6. Plain / and % would give tile 0 and pixel -5.
                final int tileOffsetU = Math.floorDiv(globalX, 64);
                final int tileOffsetV = Math.floorDiv(globalY, 64);
                final int pixelX = Math.floorMod(globalX, 64);
                final int pixelY = Math.floorMod(globalY, 64);
                // A null result means no candidate face could be painted, so the pixel is dropped.
                final PlacedPixel target = placePixel(origin, clickedFace, steps, tileOffsetU, tileOffsetV, pixelX, pixelY, canPaint);
                if (target == null) {
                    continue;
                }

                final FaceKey key = new FaceKey(target.pos(), target.face());
                // The first hit on a face creates a zeroed 64x64 array for it. A later source
                // pixel that maps to the same slot overwrites the earlier one.
                paintedFaces.computeIfAbsent(key, ignored -> new int[4096])[FacePaint.index(target.pixelX(), target.pixelY())] = argb;
            }
        }

        final List<Fragment> fragments = new ArrayList<>();
        for (final Map.Entry<FaceKey, int[]> entry : paintedFaces.entrySet()) {
            fragments.add(new Fragment(entry.getKey().pos(), entry.getKey().face(), entry.getValue()));
        }
        return fragments;
    }

    /**
     * Tries three targets in order: the block in the same plane at the tile offset, then bending
     * over a left or right edge, then bending over a top or bottom edge. U bending wins when both
     * offsets are non-zero, but if it fails, V bending is still tried for that diagonal tile.
     */
    private static PlacedPixel placePixel(
            final BlockPos origin,
            final Direction clickedFace,
            final AxisSteps steps,
            final int tileOffsetU,
            final int tileOffsetV,
            final int pixelX,
            final int pixelY,
            final BiPredicate<BlockPos, Direction> canPaint
    ) {
        // The world offset is u times the horizontal tile count plus v times the vertical tile
        // count. On a north face with the default axes (u EAST, v UP), tile (1,-1) means one block
        // east and one block down.
        final BlockPos target = origin.offset(
                steps.u().getStepX() * tileOffsetU + steps.v().getStepX() * tileOffsetV,
                steps.u().getStepY() * tileOffsetU + steps.v().getStepY() * tileOffsetV,
                steps.u().getStepZ() * tileOffsetU + steps.v().getStepZ() * tileOffsetV
        );
        if (canPaint.test(target, clickedFace)) {
            return new PlacedPixel(target, clickedFace, pixelX, pixelY);
        }

        if (tileOffsetU != 0) {
            final PlacedPixel corner = bendAlongU(origin, clickedFace, steps, tileOffsetU, tileOffsetV, pixelX, pixelY, canPaint);
            if (corner != null) {
                return corner;
            }
        }

        if (tileOffsetV != 0) {
            return bendAlongV(origin, clickedFace, steps, tileOffsetU, tileOffsetV, pixelX, pixelY, canPaint);
        }

        return null;
    }

    /**
     * Handles a pixel that spills past a left or right block edge, keeping it in the same row of
     * blocks along v.
     */
    private static PlacedPixel bendAlongU(
            final BlockPos origin,
            final Direction clickedFace,
            final AxisSteps steps,
            final int tileOffsetU,
            final int tileOffsetV,
            final int pixelX,
            final int pixelY,
            final BiPredicate<BlockPos, Direction> canPaint
    ) {
        final int uSign = Integer.signum(tileOffsetU);
        final Direction adjacentFace = uSign > 0 ? steps.u() : steps.u().getOpposite();
        final Direction inward = clickedFace.getOpposite();
        final int uDistance = Math.abs(tileOffsetU);

        // Moves uDistance-1 blocks into the surface and targets the face that points toward the
        // overflow. For tile offset 1 this is the side face of the origin row's own block; for
        // offset 2 it is the block one step deeper.
        final BlockPos sameFacePos = origin.relative(steps.v(), tileOffsetV).relative(inward, uDistance - 1);
        if (canPaint.test(sameFacePos, adjacentFace)) {
            return wrappedOnto(sameFacePos, adjacentFace, pixelX, uSign, inward, pixelY, steps.v());
        }

        final Direction adjacentCornerFace = adjacentFace.getOpposite();
        // The second candidate is one block out toward the overflow and uDistance blocks inward,
        // painted on the face that points back against the overflow.
        final BlockPos adjacentCornerPos = origin.relative(steps.v(), tileOffsetV).relative(adjacentFace).relative(inward, uDistance);
        if (canPaint.test(adjacentCornerPos, adjacentCornerFace)) {
            return wrappedOnto(adjacentCornerPos, adjacentCornerFace, pixelX, uSign, inward, pixelY, steps.v());
        }

        return null;
    }

    /**
     * Mirrors bendAlongU with the axes swapped: the vertical pixel crosses the edge, and the
     * horizontal pixel runs along an edge that follows u.
     */
    private static PlacedPixel bendAlongV(
            final BlockPos origin,
            final Direction clickedFace,
            final AxisSteps steps,
            final int tileOffsetU,
            final int tileOffsetV,
            final int pixelX,
            final int pixelY,
            final BiPredicate<BlockPos, Direction> canPaint
    ) {
        final int vSign = Integer.signum(tileOffsetV);
        final Direction adjacentFace = vSign > 0 ? steps.v() : steps.v().getOpposite();
        final Direction inward = clickedFace.getOpposite();
        final int vDistance = Math.abs(tileOffsetV);

        final BlockPos sameFacePos = origin.relative(steps.u(), tileOffsetU).relative(inward, vDistance - 1);
        if (canPaint.test(sameFacePos, adjacentFace)) {
            return wrappedOnto(sameFacePos, adjacentFace, pixelY, vSign, inward, pixelX, steps.u());
        }

        final Direction adjacentCornerFace = adjacentFace.getOpposite();
        final BlockPos adjacentCornerPos = origin.relative(steps.u(), tileOffsetU).relative(adjacentFace).relative(inward, vDistance);
        if (canPaint.test(adjacentCornerPos, adjacentCornerFace)) {
            return wrappedOnto(adjacentCornerPos, adjacentCornerFace, pixelY, vSign, inward, pixelX, steps.u());
        }

        return null;
    }

    /**
     * Puts the distance from the crossed edge on the target face's axis that runs along inward, and
     * the pixel along the edge on its other axis. A top face's side, for example, takes the distance
     * on its vertical axis.
     */
    private static PlacedPixel wrappedOnto(
            final BlockPos pos,
            final Direction face,
            final int crossingPixel,
            final int screenSign,
            final Direction inward,
            final int edgePixel,
            final Direction edgeStep
    ) {
        // Uses the target face's default axes, not the caller's custom directions, because the
        // face array is laid out on those defaults.
        final Direction uStep = defaultUStep(face);
        final Direction vStep = defaultVStep(face);
        if (uStep == inward || uStep == inward.getOpposite()) {
            return new PlacedPixel(pos, face, wrappedPixel(crossingPixel, screenSign, inward, uStep), alignedPixel(edgePixel, edgeStep, vStep));
        }
        return new PlacedPixel(pos, face, alignedPixel(edgePixel, edgeStep, uStep), wrappedPixel(crossingPixel, screenSign, inward, vStep));
    }

    private static int wrappedPixel(final int pixel, final int screenSign, final Direction fromInward, final Direction toInward) {
        // Turns the pixel into a distance past the crossed edge. When the crossing goes in the
        // negative direction, pixel 63 lies at the edge, so pixel 60 becomes 3. If the target axis
        // points outward, the distance is flipped back (3 becomes 60).
        final int linear = screenSign > 0 ? pixel : 63 - pixel;
        return fromInward == toInward ? linear : 63 - linear;
    }

    /**
     * Keeps the position along the shared edge when both steps match and flips it when they are
     * opposite (10 becomes 53). Any other pair leaves the pixel unchanged.
     */
    private static int alignedPixel(final int pixel, final Direction fromStep, final Direction toStep) {
        if (fromStep == toStep) {
            return pixel;
        }
        if (fromStep == toStep.getOpposite()) {
            return 63 - pixel;
        }
        return pixel;
    }

    public static Direction defaultUStep(final Direction face) {
        return axisSteps(face).u();
    }

    public static Direction defaultVStep(final Direction face) {
        return axisSteps(face).v();
    }

    /**
     * True when the decal's horizontal axis runs against the viewer's right. With the default
     * axes, the north face (u EAST, right WEST) and the east face (u SOUTH, right NORTH) give
     * true, while south and west give false. Up and down always give false.
     */
    public static boolean viewerHorizontalMirror(final Direction face, final Direction horizontalDirection) {
        final Direction viewerRight = viewerRight(face);
        final Direction uStep = horizontalDirection == null ? defaultUStep(face) : horizontalDirection;
        return viewerRight != null && uStep == viewerRight.getOpposite();
    }

    /**
     * The right-hand direction of a viewer looking at the face from outside; for a north face the
     * viewer looks south, so right is west.
     */
    private static Direction viewerRight(final Direction face) {
        return switch (face) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            default -> null;
        };
    }

    /**
     * Applies the same quarter turns on a fixed 64x64 grid.
     */
    private static RotatedPixel rotate(final int x, final int y, final int rotation) {
        return rotate(x, y, 64, 64, rotation);
    }

    /**
     * For a 10x6 decal, (0,0) goes to (5,0) at rotation 1, to (9,5) at rotation 2 and to (0,9) at
     * rotation 3. Any other value leaves the pixel in place.
     */
    private static RotatedPixel rotate(final int x, final int y, final int width, final int height, final int rotation) {
        return switch (rotation) {
            case 1 -> new RotatedPixel(height - 1 - y, x);
            case 2 -> new RotatedPixel(width - 1 - x, height - 1 - y);
            case 3 -> new RotatedPixel(y, width - 1 - x);
            default -> new RotatedPixel(x, y);
        };
    }

    private static int rotatedWidth(final int width, final int height, final int rotation) {
        return rotation == 1 || rotation == 3 ? height : width;
    }

    private static int rotatedHeight(final int width, final int height, final int rotation) {
        return rotation == 1 || rotation == 3 ? width : height;
    }

    /**
     * Default axes: the east and west faces step south and up, the top and bottom faces step east
     * and south, and the remaining faces (north and south) step east and up.
     */
    private static AxisSteps axisSteps(final Direction face) {
        return switch (face) {
            case EAST, WEST -> new AxisSteps(Direction.SOUTH, Direction.UP);
            case UP, DOWN -> new AxisSteps(Direction.EAST, Direction.SOUTH);
            default -> new AxisSteps(Direction.EAST, Direction.UP);
        };
    }

    /**
     * Custom directions are accepted only when both are present and not parallel to each other;
     * otherwise the face's defaults are used.
     */
    private static AxisSteps safeSteps(final Direction face, final Direction horizontalDirection, final Direction verticalDirection) {
        final AxisSteps defaultSteps = axisSteps(face);
        if (horizontalDirection == null || verticalDirection == null) {
            return defaultSteps;
        }

        if (horizontalDirection == verticalDirection || horizontalDirection == verticalDirection.getOpposite()) {
            return defaultSteps;
        }

        return new AxisSteps(horizontalDirection, verticalDirection);
    }

    /**
     * u is the world direction in which a step of 64 pixels of globalX moves one block; v is the
     * same for globalY.
     */
    private record AxisSteps(Direction u, Direction v) {
    }

    private record SourcePixel(int x, int y) {
    }

    private record RotatedPixel(int x, int y) {
    }

    /**
     * pos is stored through immutable(), so a mutable position handed in does not change the
     * fragment afterwards. pixels is the face's 4096-entry array.
     */
    public record Fragment(BlockPos pos, Direction face, int[] pixels) {
        public Fragment {
            pos = pos.immutable();
        }
    }

    /**
     * Serves as the key of the per-face map. Storing an immutable position keeps the key's
     * equality and hash stable while it is in the map.
     */
    private record FaceKey(BlockPos pos, Direction face) {
        private FaceKey {
            pos = pos.immutable();
        }
    }

    /**
     * One resolved pixel: the block and face it landed on, with its column and row (0..63) on that
     * face.
     */
    private record PlacedPixel(BlockPos pos, Direction face, int pixelX, int pixelY) {
        private PlacedPixel {
            pos = pos.immutable();
        }
    }
}
