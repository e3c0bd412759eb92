// Stand-in for the parent paint mod's EaselPaintTargetHelper: the geometry of an easel's 3x3 board and the look-ray
// search for the easel cell and pixel a player aims at.
package com.fenvedor;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Board geometry, block-local: an upright 1.5 x 1.5 board in the vertical plane through the block's centre, facing the
 * state's facing (UP, DOWN or none count as SOUTH), spanning y 0.25..1.75 and 0.25 past the block on either side.
 * Each cell is 0.5 x 0.5. Cell row 0 is the top row and pixel y grows downward within a cell. Cell column 0 and
 * pixel x start at the west end on boards facing NORTH or SOUTH (the grid runs EAST, the step the decal code assumes
 * for easels) and at the viewer's left on boards facing EAST or WEST (the grid runs NORTH resp. SOUTH).
 */
public final class EaselPaintTargetHelper {
    public static final double BOARD_SIZE = 1.5D;
    public static final double CELL_SIZE = BOARD_SIZE / EaselBlockEntity.GRID;
    public static final double BOARD_BOTTOM = 0.25D;

    private EaselPaintTargetHelper() {
    }

    public record Hit(BlockPos pos, int cellX, int cellY, int pixel, PaintSurface surface) {
    }

    /** The board's facing for a state. */
    public static Direction boardFacing(BlockState state) {
        Direction facing = state == null ? null : state.facing();
        return facing == null || facing == Direction.UP || facing == Direction.DOWN ? Direction.SOUTH : facing;
    }

    /**
     * One cell of the board in block-local space, moved offset along the board's normal. Pixel x runs along
     * p00->p10 (across the board), pixel y along p00->p01 (downward); UV 0..1 covers the whole cell.
     */
    public static PaintSurface surface(BlockState state, int cellX, int cellY, float offset) {
        Direction facing = boardFacing(state);
        Vec3 normal = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vec3 across = acrossAxis(facing);
        Vec3 down = new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 topLeft = new Vec3(0.5D, BOARD_BOTTOM + BOARD_SIZE, 0.5D)
                .subtract(across.scale(BOARD_SIZE / 2.0D))
                .add(normal.scale(offset));
        Vec3 p00 = topLeft.add(across.scale(cellX * CELL_SIZE)).add(down.scale(cellY * CELL_SIZE));
        Vec3 p10 = p00.add(across.scale(CELL_SIZE));
        Vec3 p01 = p00.add(down.scale(CELL_SIZE));
        Vec3 p11 = p10.add(down.scale(CELL_SIZE));
        return new PaintSurface(facing, p00, p10, p01, p11, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    /**
     * The nearest easel cell the player's look ray hits from the front within reach, or null. With requireTile only
     * cells holding a tile count; otherwise every cell of every easel block does.
     */
    public static Hit findHit(Level level, LocalPlayer player, double reach, float partialTick, boolean requireTile) {
        if (level == null || player == null) {
            return null;
        }
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick).normalize();
        if (look.lengthSqr() == 0.0D) {
            return null;
        }
        Vec3 end = eye.add(look.scale(reach));
        // A board reaches at most one block sideways and one block up from its easel block.
        int minX = (int) Math.floor(Math.min(eye.x, end.x)) - 1;
        int maxX = (int) Math.floor(Math.max(eye.x, end.x)) + 1;
        int minY = (int) Math.floor(Math.min(eye.y, end.y)) - 1;
        int maxY = (int) Math.floor(Math.max(eye.y, end.y));
        int minZ = (int) Math.floor(Math.min(eye.z, end.z)) - 1;
        int maxZ = (int) Math.floor(Math.max(eye.z, end.z)) + 1;

        Hit best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof EaselBlock)) {
                        continue;
                    }
                    EaselBlockEntity easel = level.getBlockEntity(pos) instanceof EaselBlockEntity entity ? entity : null;
                    if (requireTile && easel == null) {
                        continue;
                    }
                    for (int cellY = 0; cellY < EaselBlockEntity.GRID; cellY++) {
                        for (int cellX = 0; cellX < EaselBlockEntity.GRID; cellX++) {
                            if (requireTile && !easel.hasTile(cellX, cellY)) {
                                continue;
                            }
                            PaintSurface surface = surface(state, cellX, cellY, 0.0F);
                            double distance = surface.frontDistance(pos, eye, look);
                            if (distance < 0.0D || distance > reach || distance >= bestDistance) {
                                continue;
                            }
                            int pixel = surface.pixelForHit(eye.add(look.scale(distance)), pos);
                            if (pixel < 0) {
                                continue;
                            }
                            bestDistance = distance;
                            best = new Hit(pos, cellX, cellY, pixel, surface);
                        }
                    }
                }
            }
        }
        return best;
    }

    /** True when a block other than the easel's own lies on the look ray nearer than the easel hit. */
    public static boolean isBlockedByVanillaHit(LocalPlayer player, Hit hit, double reach, float partialTick) {
        Level level = player.level();
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick).normalize();
        double distance = hit.surface().frontDistance(hit.pos(), eye, look);
        Vec3 target;
        if (distance >= 0.0D) {
            target = eye.add(look.scale(distance));
        } else {
            // The ray no longer meets the cell: measure to the hit pixel's centre instead.
            float u = (float) ((hit.pixel() % FacePaint.SIZE + 0.5D) / FacePaint.SIZE);
            float v = (float) ((hit.pixel() / FacePaint.SIZE + 0.5D) / FacePaint.SIZE);
            target = hit.surface().localPosition(u, v, 0.0F).add(hit.pos().getX(), hit.pos().getY(), hit.pos().getZ());
        }
        double targetDistanceSqr = eye.distanceToSqr(target);
        Vec3 from = eye;
        // The easel block itself counts as a full cube to clip, so its own block is stepped over.
        for (int attempt = 0; attempt < 4; attempt++) {
            BlockHitResult clip = level.clip(from, target);
            if (clip.getType() != HitResult.Type.BLOCK) {
                return false;
            }
            if (eye.distanceToSqr(clip.getLocation()) >= targetDistanceSqr - 1.0E-6D) {
                return false;
            }
            if (!clip.getBlockPos().equals(hit.pos())) {
                return true;
            }
            // Restart just inside the easel block: clip skips the block it starts in.
            from = clip.getLocation().add(look.scale(1.0E-4D));
        }
        return false;
    }

    /** The grid's x direction for a board facing the given way. */
    private static Vec3 acrossAxis(Direction facing) {
        return switch (facing) {
            case EAST -> new Vec3(0.0D, 0.0D, -1.0D);
            case WEST -> new Vec3(0.0D, 0.0D, 1.0D);
            default -> new Vec3(1.0D, 0.0D, 0.0D);
        };
    }
}
