/*
 * Checks which serverbound request a use-click sends. The click goes to the first target that
 * answers, trying armor, mob, easel, ship, contraption and then the world block. Each static array
 * is a move, look and use sequence aimed at one target. sent() runs the chosen arrays as one batch
 * and keeps only the payload names and the [use] verdicts. The tests share one host and one client
 * selection, so each test selects its decal first and undoes any world change it makes.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvedor.decals.DecalSyncPayload;
import com.fenvedor.decals.client.ClientDecalStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A use-click with the book and quill in the offhand: the request sent for the first target that answers. */
class UseClickTest {
    /**
     * The arrays are fixed command sequences, and any number of them can be chained in one sent()
     * call.
     */
    static final String[] ARMOR = {"move 3.5 64 -1", "look 3.5 65 -2.7", "use"};
    static final String[] MOB = {"move -2.5 64 -0.5", "look -2.5 64.8 -2.7", "use"};
    static final String[] EASEL = {"move 3.5 64 0.5", "look 5.5 64.5 1.5", "use"}; // a cell in front of the easel's own block
    static final String[] SHIP = {"move -0.5 70 3.5", "look -0.5 70.5 6", "use"};
    static final String[] LIFT = {"move 8.5 64 3.5", "look 8.5 64.5 6", "use"};
    static final String[] WALL = {"move 0.5 64 0.5", "look 0.5 65.5 4", "use"};
    static final String[] CART = {"move -9.5 64 3.5", "look -9.5 64.5 6", "use"};
    /**
     * Each click prints one of these lines (or, for a sneak-click, one without the swing) after
     * any payload it sent.
     */
    static final String SWING = "[use] handled by the mod, hand swings";
    static final String LEFT = "[use] left to the game";

    @TempDir
    static Path configDir;
    static HostRun run;

    @BeforeAll
    static void start() throws IOException {
        HostRun.decal(configDir, "srv.png", 4, 4, 0xFFFF0000);
        // The colour 0 makes every pixel of "clear" transparent.
        HostRun.decal(configDir, "clear.png", 4, 4, 0);
        // The server reads this file at start, so it must be written before HostRun is built.
        Files.writeString(configDir.resolve("fenvedor").resolve("decals-server.properties"), "allow_client_decals=true\n");
        run = new HostRun(configDir);
        // These two decals are written after the server loaded its set, so the server does not
        // hold them.
        HostRun.decal(configDir, "mine.png", 4, 4, 0xFF0000FF);
        HostRun.decal(configDir, "faint.png", 4, 4, 0);
        // A sneak-click opens the picker, and the next line closes that screen again before the
        // tests run.
        run.run("sneak on", "use", "sneak off");
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void serverDecalSendsItsIdToTheFirstTargetThatAnswers() {
        ClientDecalStore.select("srv");
        // The cart target answers to none of the mod's requests, so that click is left to the
        // game.
        assertEquals(List.of("RequestPlaceArmorDecalPayload", SWING, "RequestPlaceEntityDecalPayload", SWING,
                "RequestPlaceEaselDecalPayload", SWING, "RequestPlaceSableDecalPayload", SWING,
                "RequestPlaceContraptionDecalPayload", SWING, "RequestPlaceDecalPayload", SWING, LEFT),
                sent(ARMOR, MOB, EASEL, SHIP, LIFT, WALL, CART));
    }

    @Test
    void localOnlyDecalSendsTheClientsFragments() {
        ClientDecalStore.select("mine");
        // With a decal the server does not hold, each target gets its Client variant of the
        // request.
        assertEquals(List.of("RequestPlaceClientEaselDecalPayload", SWING, "RequestPlaceClientSableDecalPayload", SWING,
                "RequestPlaceClientContraptionDecalPayload", SWING, "RequestPlaceClientDecalPayload", SWING),
                sent(EASEL, SHIP, LIFT, WALL));
    }

    @Test
    void blockInFrontOfTheMobOrTheEaselTakesTheClick() {
        ClientDecalStore.select("srv");
        // Each stone sits on the look line of MOB or EASEL, between the player and the target.
        List<BlockPos> stones = List.of(new BlockPos(-3, 65, -2), new BlockPos(4, 65, 1));
        stones.forEach(pos -> run.host.level.setBlock(pos, ExampleWorld.STONE.defaultBlockState()));
        List<String> sent = sent(MOB, EASEL);
        // The stones are removed so the other tests, sharing the same level, see the targets
        // again.
        stones.forEach(pos -> run.host.level.setBlock(pos, Block.AIR.defaultBlockState()));
        assertEquals(List.of("RequestPlaceDecalPayload", SWING, "RequestPlaceDecalPayload", SWING), sent);
    }

    @Test
    void clickIsLeftToTheGameUnlessTheModHandlesIt() {
        // An empty set with the flag off is pushed to the client, leaving nothing selected.
        PacketDistributor.sendToPlayer(run.host.serverPlayer, new DecalSyncPayload(List.of(), false));
        assertEquals(List.of(LEFT), sent(WALL), "nothing selected");
        // A sneak-click sends a sync request of its own, and the picker it opens sends another.
        // The server answers them with its set, which lets "clear" be selected below.
        assertEquals(List.of("RequestDecalSyncPayload", "RequestDecalSyncPayload", "[use] handled by the mod"),
                sent(new String[] {"sneak on", "use", "sneak off"}), "the picker asks for a sync too");
        Minecraft.getInstance().setScreen(null);

        ClientDecalStore.select("faint");
        // The "faint" decal is transparent and local-only, so it paints nothing, and the click
        // falls through to the game.
        assertEquals(List.of(LEFT), sent(WALL), "a local-only decal that lands nowhere");
        ClientDecalStore.select("clear");
        assertEquals(List.of("RequestPlaceDecalPayload", SWING), sent(WALL), "a server decal is sent whatever lands");
        // Without the book and quill in the offhand, the mod ignores the click, and "book on"
        // restores the item for any later test.
        assertEquals(List.of(LEFT), sent(new String[] {"book off", "use", "book on"}));
    }

    /** What the lines printed about the click: each payload to the server by name, and the [use] line. */
    private static List<String> sent(String[]... lines) {
        // "[payload to server] " is 20 characters long, so "[payload to server]
        // RequestDecalSyncPayload()" is cut down to "RequestDecalSyncPayload".
        return run.run(Arrays.stream(lines).flatMap(Arrays::stream).toArray(String[]::new)).stream()
                .filter(line -> line.startsWith("[payload to server]") || line.startsWith("[use]"))
                .map(line -> line.startsWith("[use]") ? line : line.substring(20, line.indexOf('(')))
                .toList();
    }
}
