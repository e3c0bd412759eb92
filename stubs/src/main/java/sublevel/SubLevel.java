// Stand-in for the physics sub-level mod's sub-level: a body of blocks by local position that moves through the world.
//
// Transform (rotation-free): world = local + interpolated offset. The offset is where local (0,0,0) sits in the
// world; setOffset keeps the previous one so a partial tick can interpolate between them, as entities do.
package sublevel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SubLevel {
    private final UUID id;
    private final Map<BlockPos, BlockState> blocks;
    private Vec3 offset;
    private Vec3 offsetOld;

    /** @param blocks block states by local position (air entries are dropped) */
    public SubLevel(UUID id, Map<BlockPos, BlockState> blocks, Vec3 offset) {
        this.id = id;
        Map<BlockPos, BlockState> copy = new LinkedHashMap<>();
        blocks.forEach((pos, state) -> {
            if (state != null && !state.isAir()) {
                copy.put(pos.immutable(), state);
            }
        });
        this.blocks = Collections.unmodifiableMap(copy);
        this.offset = offset;
        this.offsetOld = offset;
    }

    public UUID id() {
        return id;
    }

    /** Block states by local position, read-only. */
    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }

    /** The block at a local position, air where there is none. */
    public BlockState blockState(BlockPos localPos) {
        return blocks.getOrDefault(localPos, Block.AIR.defaultBlockState());
    }

    public Vec3 offset() {
        return offset;
    }

    /** Moves the body: the current offset becomes the previous one. */
    public void setOffset(Vec3 offset) {
        this.offsetOld = this.offset;
        this.offset = offset;
    }

    /** The offset between the previous tick (partialTick 0) and the current one (1). */
    public Vec3 offset(float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, offsetOld.x, offset.x),
                Mth.lerp(partialTick, offsetOld.y, offset.y),
                Mth.lerp(partialTick, offsetOld.z, offset.z));
    }

    public Vec3 toWorld(Vec3 local, float partialTick) {
        return local.add(offset(partialTick));
    }

    public Vec3 toLocal(Vec3 world, float partialTick) {
        return world.subtract(offset(partialTick));
    }

    @Override
    public String toString() {
        return "SubLevel[" + id + "]";
    }
}
