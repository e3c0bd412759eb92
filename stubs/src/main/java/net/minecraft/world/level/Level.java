// Stand-in for Minecraft's Level (the real game is not available here): block states, block entities and entities in
// maps, and a ray cast through full-cube blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps blocks, block entities and entities in maps, and casts rays by stepping through
 * whole-block cells.
 */
public class Level implements BlockGetter {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Block.AIR.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos);
            blockEntities.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Returns the entry face of the first non-air block the segment enters (not the one it starts in), or a miss at the end.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to) {
        BlockHitResult[] hit = {null};
        walk(from, to, (pos, entered, t) -> {
            // Skipping the start block (entered is null there) differs from Minecraft, whose clip
            // also tests the block the ray starts in. Treating every non-air block as a full cube
            // differs too, since Minecraft's clip uses each block's shape.
            if (entered != null && !getBlockState(pos).isAir()) {
                hit[0] = new BlockHitResult(from.add(to.subtract(from).scale(t)), entered, pos, false);
                return true;
            }
            return false;
        });
        if (hit[0] != null) {
            return hit[0];
        }
        Vec3 look = to.subtract(from).normalize();
        return BlockHitResult.miss(to, Direction.getNearest(-look.x, -look.y, -look.z), BlockPos.containing(to));
    }

    /** Visits the block positions the segment passes through in order, until the visitor answers true. */
    public static void walk(Vec3 from, Vec3 to, Visitor visitor) {
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / delta.x);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / delta.z);
        double tMaxX = boundary(from.x, x, stepX, delta.x);
        double tMaxY = boundary(from.y, y, stepY, delta.y);
        double tMaxZ = boundary(from.z, z, stepZ, delta.z);
        double t = 0.0D;
        Direction entered = null;
        while (t <= 1.0D && !visitor.visit(new BlockPos(x, y, z), entered, t)) {
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
                entered = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
                entered = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
                entered = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
    }

    private static double boundary(double start, int cell, int step, double delta) {
        if (step == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double edge = step > 0 ? cell + 1 : cell;
        return (edge - start) / delta;
    }

    @FunctionalInterface
    public interface Visitor {
        /** pos is entered through face `entered` (null for the start block) at fraction t of the segment; true stops. */
        boolean visit(BlockPos pos, Direction entered, double t);
    }
}
