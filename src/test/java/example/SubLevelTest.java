/*
 * Checks server-side decal stamping on the physics sub-level "ship" through the shared HostRun
 * harness. Both tests share the one started host, its player Steve and its ship. They either drive
 * Steve with text commands ending in "use" or send a RequestPlaceSableDecalPayload directly, then
 * match the printed lines.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fenvedor.SablePaintData;
import com.fenvedor.decals.RequestPlaceSableDecalPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sublevel.SubLevel;

/** Server decals on the physics sub-level "ship": blocks (0..1, 0, 0) at world offset (-1, 70, 6). */
class SubLevelTest {
    @TempDir
    static Path configDir;
    static HostRun run;
    static SubLevel ship;

    @BeforeAll
    static void start() {
        // The decal file is written before HostRun is built, so it is part of the set the host
        // loads at start.
        HostRun.decal(configDir, "dot.png", 4, 4, 0xFFFF0000);
        run = new HostRun(configDir);
        ship = run.host.world.ship;
    }

    /**
     * The payload names the decal "dot", the sub-level id, the local block (x, 0, 0) and face
     * NORTH, and answers with everything the host printed for it.
     */
    static List<String> place(UUID id, int x) {
        return run.send(new RequestPlaceSableDecalPayload("dot", id, new BlockPos(x, 0, 0), Direction.NORTH, 2080, 0, Direction.EAST, Direction.UP));
    }

    /**
     * The final printed line is where an action-bar result or the closing sound of a placement
     * appears.
     */
    static String last(List<String> printed) {
        return printed.get(printed.size() - 1);
    }

    @Test
    void useClickStampsTheShip() {
        List<String> printed = run.run("move 0 69 3.5", "look -0.3 70.5 6", "use");
        assertEquals("[payload to Steve] SablePaintFacePayload(subLevelId=" + ship.id() + ", pos=(0, 0, 0), face=NORTH, pixels=4096 px)", printed.get(1));
        // The sound plays at world (-1, 70, 6): local block (0, 0, 0) moved by the ship's world
        // offset (-1, 70, 6).
        assertEquals("[world] sound minecraft:item.brush.brushing.generic (players) at (-1, 70, 6)", last(printed));
        // The face paint is stored on the server side's ship as well as sent.
        assertNotNull(SablePaintData.copyFace(ship, BlockPos.ZERO, Direction.NORTH));
    }

    @Test
    void facesGoToEveryPlayerInTheLevelAndFailures() {
        ServerPlayer alex = new ServerPlayer(run.host.server, run.host.level, UUID.randomUUID(), "Alex");
        // Alex stands about 40 blocks from the ship yet still gets the face payload, so faces go
        // to every player in the level.
        alex.setPos(-30.0D, 64.0D, -30.0D);
        run.host.level.addFreshEntity(alex);
        run.run("move 0 69 3.5");
        String face = "SablePaintFacePayload(subLevelId=" + ship.id() + ", pos=(1, 0, 0), face=NORTH, pixels=4096 px)";
        // Index 0 is skipped, and the next two lines are the face sent to each player.
        assertEquals(List.of("[payload to Steve] " + face, "[payload to Alex] " + face), place(ship.id(), 1).subList(1, 3));
        // Stamping the same decal on the same face a second time changes nothing, so only a
        // message comes back.
        assertEquals("[action bar] That decal would not change these physics faces.", last(place(ship.id(), 1)));
        assertEquals("[action bar] No assembled physics body targeted.", last(place(UUID.randomUUID(), 1)));
        // From z = -20 the face at world z 6 is about 26 blocks away, which the server refuses.
        run.run("move 0 69 -20");
        assertEquals("[action bar] That physics body face is too far away.", last(place(ship.id(), 1)));
    }
}
