// Stand-in for the contraption mod's copycat panel block: a thin panel lying against the face of its block that the
// state's facing names (no facing counts as NORTH).
package copycat;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CopycatPanelBlock extends Block {
    /** Panel thickness in blocks (3 of 16). */
    public static final double THICKNESS = 3.0D / 16.0D;

    public CopycatPanelBlock() {
        super("copycat:copycat_panel");
    }

    /** The panel's state lying against the block face named by facing. */
    public BlockState facing(Direction facing) {
        return new BlockState(this, facing);
    }

    /** The face the panel lies against. */
    public static Direction panelFacing(BlockState state) {
        return state.facing() == null ? Direction.NORTH : state.facing();
    }

    /** The panel's box in block-local space: its minimum corner. */
    public static Vec3 boxMin(BlockState state) {
        Direction facing = panelFacing(state);
        return new Vec3(
                facing == Direction.EAST ? 1.0D - THICKNESS : 0.0D,
                facing == Direction.UP ? 1.0D - THICKNESS : 0.0D,
                facing == Direction.SOUTH ? 1.0D - THICKNESS : 0.0D);
    }

    /** The panel's box in block-local space: its maximum corner. */
    public static Vec3 boxMax(BlockState state) {
        Direction facing = panelFacing(state);
        return new Vec3(
                facing == Direction.WEST ? THICKNESS : 1.0D,
                facing == Direction.DOWN ? THICKNESS : 1.0D,
                facing == Direction.NORTH ? THICKNESS : 1.0D);
    }
}
