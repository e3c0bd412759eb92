// Stand-in for the physics sub-level mod's sub-level: a body of blocks by local position, placed in the world.
//
// Transform (rotation-free): world = local + offset. The offset is where local (0,0,0) sits in the world; the host
// places a body once and nothing moves it, so every partial tick sees the same offset.
package sublevel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SubLevel {
    private final UUID id;
    private final Map<BlockPos, BlockState> blocks;
    private final Vec3 offset;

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

    public Vec3 toWorld(Vec3 local, float partialTick) {
        return local.add(offset);
    }

    public Vec3 toLocal(Vec3 world, float partialTick) {
        return world.subtract(offset);
    }
}
