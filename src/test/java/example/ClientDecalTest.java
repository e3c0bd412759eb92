/*
 * Tests placements where the client sends the decal's pixels itself. The server starts with no
 * decal files, so a request that names a server decal always fails, and client pixels are the only
 * way paint can arrive. The tests run in order on one shared host: the first with client decals
 * forbidden, the second after the config is rewritten to allow them. Each fragment is rechecked on
 * the server for reach, target and size, so part of a request can be dropped while the rest still
 * paints.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.decals.ArmorDecalFragment;
import com.fenvedor.decals.ClientDecalFragment;
import com.fenvedor.decals.EaselDecalFragment;
import com.fenvedor.decals.EntityDecalFragment;
import com.fenvedor.decals.RequestDecalSyncPayload;
import com.fenvedor.decals.RequestPlaceArmorDecalPayload;
import com.fenvedor.decals.RequestPlaceClientContraptionDecalPayload;
import com.fenvedor.decals.RequestPlaceClientDecalPayload;
import com.fenvedor.decals.RequestPlaceClientEaselDecalPayload;
import com.fenvedor.decals.RequestPlaceClientSableDecalPayload;
import com.fenvedor.decals.RequestPlaceContraptionDecalPayload;
import com.fenvedor.decals.RequestPlaceDecalPayload;
import com.fenvedor.decals.RequestPlaceEaselDecalPayload;
import com.fenvedor.decals.RequestPlaceEntityDecalPayload;
import com.fenvedor.decals.RequestPlaceSableDecalPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Decals the server does not have, sent as pixels; the server itself loads none. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientDecalTest {
    /**
     * WALL is a paintable north face in the test world. EASEL is the easel block that both easel
     * checks target.
     */
    static final BlockPos WALL = new BlockPos(-2, 65, 4), EASEL = new BlockPos(5, 64, 1);
    @TempDir
    static Path configDir;
    static HostRun run;
    /**
     * Entity ids and the ship's sub-level id are read once at startup. The requests address their
     * targets by these ids.
     */
    static int armored, plain, lift, cart;
    static UUID ship;

    @BeforeAll
    static void start() {
        // No decal files are written before startup, so the server loads none.
        run = new HostRun(configDir);
        ExampleWorld world = run.host.world;
        armored = world.armoredMob.getId();
        plain = world.plainMob.getId();
        lift = world.contraptions.get("lift").getId();
        cart = world.contraptions.get("cart").getId();
        ship = world.ship.id();
    }

    /**
     * Returns a full face buffer whose first count entries are opaque green and whose rest is 0,
     * which is transparent. A count of 0 gives a buffer with nothing visible, and 4096 fills every
     * entry.
     */
    static int[] pixels(int count) {
        int[] pixels = new int[4096];
        Arrays.fill(pixels, 0, count, 0xFF00AA00);
        return pixels;
    }

    /**
     * Builds one north-facing fragment per position, each with the same pixel buffer pattern.
     */
    static List<ClientDecalFragment> wall(int count, BlockPos... positions) {
        List<ClientDecalFragment> fragments = new ArrayList<>();
        for (BlockPos pos : positions) {
            fragments.add(new ClientDecalFragment(pos, Direction.NORTH, pixels(count)));
        }
        return fragments;
    }

    static String last(CustomPacketPayload payload) {
        List<String> printed = run.send(payload);
        return printed.get(printed.size() - 1);
    }

    /**
     * Rewrites the server properties, then runs the reload as a level-2 operator, because the
     * reload command is refused below that level.
     */
    static void allowClientDecals(boolean allow) throws IOException {
        Files.writeString(configDir.resolve("fenvedor").resolve("decals-server.properties"), "allow_client_decals=" + allow + "\n");
        run.run("op 2", "/ppdecals reload");
    }

    @Test
    @Order(1)
    void refusedWhileOffAndServerDecalRequestsFailWithoutDecals() throws IOException {
        // Each client payload is refused on the flag alone before anything else is checked. Each
        // server payload fails because no decal is loaded, whatever its target.
        allowClientDecals(false);
        String refused = "\\[action bar] This server does not allow client-provided .+ decals\\."; // ".+": the parent mod's name
        List<EaselDecalFragment> easel = List.of(new EaselDecalFragment(1, 1, pixels(9)));
        for (CustomPacketPayload payload : List.of(new RequestPlaceClientDecalPayload("star", wall(9, WALL)),
                new RequestPlaceClientEaselDecalPayload("star", EASEL, easel),
                new RequestPlaceClientContraptionDecalPayload("star", lift, wall(9, BlockPos.ZERO)),
                new RequestPlaceClientSableDecalPayload("star", ship, wall(9, BlockPos.ZERO)))) {
            assertLinesMatch(List.of(refused), List.of(last(payload)), payload.toString());
        }
        String none = "\\[action bar] No .+ decals are loaded\\.";
        for (CustomPacketPayload payload : List.of(new RequestPlaceDecalPayload("star", WALL, Direction.NORTH, 2080, 0),
                new RequestPlaceEaselDecalPayload("star", EASEL, 1, 1, 2080, 0, false, false),
                new RequestPlaceContraptionDecalPayload("star", lift, BlockPos.ZERO, Direction.NORTH, 2080, 0, Direction.EAST, Direction.UP),
                new RequestPlaceSableDecalPayload("star", ship, BlockPos.ZERO, Direction.NORTH, 2080, 0, Direction.EAST, Direction.UP),
                new RequestPlaceArmorDecalPayload("star", armored, EquipmentSlot.HEAD, List.of(new ArmorDecalFragment(Direction.SOUTH, 0, pixels(9)))),
                new RequestPlaceEntityDecalPayload("star", plain, List.of(new EntityDecalFragment(Direction.SOUTH, 0, pixels(9)))))) {
            assertLinesMatch(List.of(none), List.of(last(payload)), payload.toString());
        }
    }

    @Test
    @Order(2)
    void acceptedWhenOnAndRecheckedFragmentByFragment() throws IOException {
        // The client writes star.png after the host started. The sync request then lets the client
        // list it as a local decal, now that the server permits client decals.
        allowClientDecals(true);
        HostRun.decal(configDir, "star.png", 4, 4, 0xFF00AA00); // on the client only: the server does not reload
        run.send(new RequestDecalSyncPayload());
        // With star selected only on the client, using the item sends its pixels as a client decal
        // request instead of a named server request.
        List<String> printed = run.run("look 0.5 65.5 4", "use");
        assertEquals(List.of("[payload to server] RequestPlaceClientDecalPayload(decalId=star, fragments=1 item(s))",
                "[payload to Steve] PaintFacePayload(pos=(0, 65, 4), face=NORTH, pixels=4096 px)"), printed.subList(0, 2));

        // From x -12 the wall's west end is in reach, its east end is not; (-2, 65, 3) is air.
        run.run("move -12 64 0.5");
        assertEquals(List.of("[payload to Steve] PaintFacePayload(pos=(-2, 65, 4), face=NORTH, pixels=4096 px)",
                "[world] sound minecraft:item.brush.brushing.generic (players) at (-12, 64, 0)"),
                run.send(new RequestPlaceClientDecalPayload("star", wall(9, new BlockPos(2, 65, 4), new BlockPos(-2, 65, 3), WALL))).subList(1, 3));
        assertEquals("[action bar] That client decal has no visible pixels on paintable blocks.",
                last(new RequestPlaceClientDecalPayload("star", wall(9, new BlockPos(2, 65, 4)))));
        // Seventeen copies of a fully filled face are more than the server accepts in one request.
        assertEquals("[action bar] That client decal is too large.",
                last(new RequestPlaceClientDecalPayload("star", wall(4096, Collections.nCopies(17, WALL).toArray(BlockPos[]::new)))));
        // A buffer with no opaque pixel is refused before reach or target are checked.
        assertEquals("[action bar] That client decal has no visible pixels.", last(new RequestPlaceClientDecalPayload("star", wall(0, WALL))));
        run.run("move 0.5 64 0.5");

        // Easel: the cell without a tile is dropped.
        printed = run.send(new RequestPlaceClientEaselDecalPayload("star", EASEL,
                List.of(new EaselDecalFragment(0, 2, pixels(9)), new EaselDecalFragment(1, 1, pixels(9)))));
        assertEquals("[world] block update at (5, 64, 1): fenvedor:easel[facing=west]", printed.get(1));
        // pixels(9) fills the first nine entries, so index 8 must be painted on tile (1, 1).
        assertTrue(run.host.world.easel.tile(1, 1).paint().copyPixels()[8] != 0);
        // An empty fragment list gets the same message as an oversized one.
        assertEquals("[action bar] That client easel decal is too large or empty.", last(new RequestPlaceClientEaselDecalPayload("star", EASEL, List.of())));

        // The cart asks for sneaking, as it does for server decals, before any pixel check.
        assertEquals("[action bar] Sneak to stamp decals onto this contraption.",
                last(new RequestPlaceClientContraptionDecalPayload("star", cart, wall(9, BlockPos.ZERO))));
        run.run("move 8.5 64 3.5");
        // Standing near the lift, only the fragment at (0, 0, 0) is checked. It is the first paint
        // payload sent.
        assertEquals("[payload to Steve] ContraptionPaintFacePayload(entityId=" + lift + ", pos=(0, 0, 0), face=NORTH, pixels=4096 px)",
                run.send(new RequestPlaceClientContraptionDecalPayload("star", lift, wall(9, BlockPos.ZERO, new BlockPos(5, 0, 0)))).get(1));
        run.run("move 0 69 3.5");
        // The ship gets the same per-fragment handling, and the first painted face is (1, 0, 0).
        assertEquals("[payload to Steve] SablePaintFacePayload(subLevelId=" + ship + ", pos=(1, 0, 0), face=NORTH, pixels=4096 px)",
                run.send(new RequestPlaceClientSableDecalPayload("star", ship, wall(9, new BlockPos(1, 0, 0), new BlockPos(3, 0, 0)))).get(1));

        // Armor and mobs take client pixels only because the server has no decal to hold them to.
        run.run("move 0.5 64 -1");
        // A successful armor stamp ends with the brushing sound at the armored mob's position.
        assertEquals("[world] sound minecraft:item.brush.brushing.generic (players) at (3, 64, -3)", last(new RequestPlaceArmorDecalPayload("star",
                armored, EquipmentSlot.HEAD, List.of(new ArmorDecalFragment(Direction.SOUTH, 0, pixels(9))))));
        // A zero-count buffer makes the armor fragment empty.
        assertEquals("[action bar] That client armor decal is too large or empty.", last(new RequestPlaceArmorDecalPayload("star",
                armored, EquipmentSlot.HEAD, List.of(new ArmorDecalFragment(Direction.SOUTH, 1, pixels(0))))));
        assertTrue(run.send(new RequestPlaceEntityDecalPayload("star", plain, List.of(new EntityDecalFragment(Direction.SOUTH, 0, pixels(9)))))
                .get(1).startsWith("[payload to Steve] EntityPaintFacePayload(entityId=" + plain));
        // Seventeen full fragments exceed the entity limit.
        assertEquals("[action bar] That client entity decal is too large or empty.", last(new RequestPlaceEntityDecalPayload("star",
                plain, Collections.nCopies(17, new EntityDecalFragment(Direction.SOUTH, 0, pixels(4096))))));
    }
}
