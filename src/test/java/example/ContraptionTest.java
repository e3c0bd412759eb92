/*
 * Tests server decals stamped onto contraption entities, whose paint is stored per entity rather
 * than in world data. The lift accepts plain use, while the cart requires sneaking. The last test
 * checks that face paint moves from the world onto a contraption assembled from those blocks, but
 * not onto a contraption reported as loaded from disk. All tests share one host and move the
 * player around before they send requests.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvedor.ContraptionPaintData;
import com.fenvedor.PaintedWorldData;
import com.fenvedor.decals.RequestPlaceContraptionDecalPayload;

import contraption.ContraptionEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server decals on contraptions ("lift" needs no sneak, "cart" does), and paint moving onto a new contraption. */
class ContraptionTest {
    @TempDir
    static Path configDir;
    static HostRun run;
    static ContraptionEntity lift, cart;

    @BeforeAll
    static void start() {
        HostRun.decal(configDir, "dot.png", 4, 4, 0xFFFF0000);
        run = new HostRun(configDir);
        lift = run.host.world.contraptions.get("lift");
        cart = run.host.world.contraptions.get("cart");
    }

    static List<String> place(int entityId, BlockPos pos) {
        // Every request uses the same anchor, rotation and step directions. Only the target entity
        // and the contraption-local block change.
        return run.send(new RequestPlaceContraptionDecalPayload("dot", entityId, pos, Direction.NORTH, 2080, 0, Direction.EAST, Direction.UP));
    }

    static String last(List<String> printed) {
        return printed.get(printed.size() - 1);
    }

    @Test
    void useClickStampsTheLiftAndTellsItsTrackers() {
        // Standing beside the lift and using the item, the paint payload is followed by the
        // handled-use line and the brushing sound.
        List<String> printed = run.run("move 8.5 64 3.5", "look 8.5 64.5 6", "use");
        assertEquals(List.of("[payload to Steve] ContraptionPaintFacePayload(entityId=" + lift.getId() + ", pos=(0, 0, 0), face=NORTH, pixels=4096 px)",
                "[use] handled by the mod, hand swings", "[world] sound minecraft:item.brush.brushing.generic (players) at (8, 64, 6)"),
                printed.subList(1, 4));
        assertNotNull(ContraptionPaintData.copyFace(lift, BlockPos.ZERO, Direction.NORTH));
    }

    @Test
    void sneakOrTheSecondCheckAndFailures() {
        // This spot reaches the cart but not the lift, which the far-away check below depends on.
        run.run("move -9.5 64 3.5");
        assertEquals("[action bar] Sneak to stamp decals onto this contraption.", last(place(cart.getId(), BlockPos.ZERO)));
        run.run("sneak on");
        assertEquals("[payload to Steve] ContraptionPaintFacePayload(entityId=" + cart.getId() + ", pos=(0, 0, 0), face=NORTH, pixels=4096 px)",
                place(cart.getId(), BlockPos.ZERO).get(1));
        run.run("sneak off");
        assertEquals("[action bar] That contraption face is too far away.", last(place(lift.getId(), BlockPos.ZERO)));
        // A plain mob is not a contraption, so the request finds no target.
        assertEquals("[action bar] No assembled contraption targeted.", last(place(run.host.world.plainMob.getId(), BlockPos.ZERO)));
        run.run("move 8.5 64 3.5");
        // The first stamp paints (1, 0, 0). The identical second one changes nothing and is
        // refused.
        place(lift.getId(), new BlockPos(1, 0, 0));
        assertEquals("[action bar] That decal would not change these contraption faces.", last(place(lift.getId(), new BlockPos(1, 0, 0))));
    }

    @Test
    void paintMovesOntoAContraptionThatJoinsButNotOneLoadedFromDisk() {
        PaintedWorldData world = PaintedWorldData.get(run.host.level);
        // Paints two neighbouring wall faces so that one can be assembled and the other left in
        // the world.
        run.run("move 0.5 64 0.5", "look 0.5 65.5 4", "/ppdecals apply dot", "look 1.5 65.5 4", "/ppdecals apply dot");
        int[] painted = world.copyFace(new BlockPos(0, 65, 4), Direction.NORTH);
        List<String> printed = run.run("assemble door 0 65 4");
        ContraptionEntity door = run.host.world.contraptions.get("door");
        assertEquals(List.of("[payload to Steve] ContraptionPaintFacePayload(entityId=" + door.getId() + ", pos=(0, 0, 0), face=NORTH, pixels=4096 px)",
                "[payload to Steve] ClearBlockPaintPayload(pos=(0, 65, 4))"), printed);
        assertArrayEquals(painted, ContraptionPaintData.copyFace(door, BlockPos.ZERO, Direction.NORTH));
        assertNull(world.copyFace(new BlockPos(0, 65, 4), Direction.NORTH));

        BlockPos pos = new BlockPos(1, 65, 4);
        // An entity joining with the loaded-from-disk flag set is treated as already carrying its
        // own state, so world paint at (1, 65, 4) must stay where it is.
        ContraptionEntity loaded = new ContraptionEntity(run.host.level, pos, Map.of(BlockPos.ZERO, run.host.level.getBlockState(pos)), true);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(loaded, run.host.level, true));
        assertNotNull(world.copyFace(pos, Direction.NORTH));
        assertNull(ContraptionPaintData.copyFace(loaded, BlockPos.ZERO, Direction.NORTH));
    }
}
