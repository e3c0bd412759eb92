// Stand-in for the contraption mod's moving contraption entity: an entity carrying blocks by local position.
//
// Transform (rotation-free): world = interpolated entity position + LOCAL_ORIGIN + local, with LOCAL_ORIGIN = (0, 0, 0),
// i.e. world = entity position + local. The local origin (local block 0,0,0's min corner) sits at the entity position.
// On creation the entity stands on the min corner of its anchor, so local block L covers world block anchor + L
// until the host moves it (setPos keeps the previous position for interpolation, as every entity does).
package contraption;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ContraptionEntity extends Entity {
    /** Where local (0,0,0) sits relative to the entity position. Shared by toGlobalVector and applyLocalTransforms. */
    private static final Vec3 LOCAL_ORIGIN = Vec3.ZERO;

    private final Map<BlockPos, BlockState> blocks;
    private final BlockPos anchor;
    private final boolean targetableWithoutSneaking;

    /**
     * @param anchor the world block local (0,0,0) sat on when the contraption was assembled; the entity starts at its
     *               min corner
     * @param blocks block states by local position (air entries are dropped)
     * @param targetableWithoutSneaking the kind of contraption the paint mod's second check accepts, so players may
     *                                  stamp it without sneaking
     */
    public ContraptionEntity(Level level, BlockPos anchor, Map<BlockPos, BlockState> blocks, boolean targetableWithoutSneaking) {
        super(level);
        this.anchor = anchor.immutable();
        Map<BlockPos, BlockState> copy = new LinkedHashMap<>();
        blocks.forEach((pos, state) -> {
            if (state != null && !state.isAir()) {
                copy.put(pos.immutable(), state);
            }
        });
        this.blocks = Collections.unmodifiableMap(copy);
        this.targetableWithoutSneaking = targetableWithoutSneaking;
        setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        // A fresh contraption has no previous tick: interpolation must not start from the origin.
        xOld = getX();
        yOld = getY();
        zOld = getZ();
    }

    /** Block states by local position, read-only. */
    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }

    /** The block at a local position, or null when the contraption has none there. */
    public BlockState blockState(BlockPos localPos) {
        return blocks.get(localPos);
    }

    public BlockPos anchor() {
        return anchor;
    }

    public boolean isTargetableWithoutSneaking() {
        return targetableWithoutSneaking;
    }

    /** Contraption-local point to world point. */
    public Vec3 toGlobalVector(Vec3 local, float partialTick) {
        return interpolatedPosition(partialTick).add(LOCAL_ORIGIN).add(local);
    }

    /** World point to contraption-local point (inverse of toGlobalVector). */
    public Vec3 toLocalVector(Vec3 global, float partialTick) {
        return global.subtract(interpolatedPosition(partialTick)).subtract(LOCAL_ORIGIN);
    }

    /**
     * The renderer has already moved the pose to the interpolated entity position; this adds the rest of the
     * local-to-world transform (no rotation, only the local origin offset), so local coordinates can follow.
     */
    public void applyLocalTransforms(PoseStack poseStack, float partialTick) {
        poseStack.translate(LOCAL_ORIGIN.x, LOCAL_ORIGIN.y, LOCAL_ORIGIN.z);
    }
}
