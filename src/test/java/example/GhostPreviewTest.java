/*
 * Checks where and when the ghost preview is drawn by rendering frames through one shared host and
 * reading the first render line and the buffer source's last vertex. The only decal in the folder
 * is a 3x2 L, so the preview's quad count and vertex positions show the decal's turn and flips.
 * The first test restores the turn and flips it changed, because the second test runs on the same
 * host.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.decals.DecalSyncPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ghost preview of the selected decal on what the player looks at, drawn after the translucent blocks. */
class GhostPreviewTest {
    static final String TWO = "[render] ghost preview: 2 quads";
    static final String NONE = "[render] ghost preview: 0 quads";

    @TempDir
    static Path configDir;
    static HostRun run;

    @BeforeAll
    static void start() throws IOException {
        // An L: a row of three over one pixel at the left, so each flip moves its pixels.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 3; x++) {
            image.setRGB(x, 0, 0xFFFF0000);
        }
        image.setRGB(0, 1, 0xFFFF0000);
        // decal() creates the folder and a placeholder file, which the L then overwrites.
        HostRun.decal(configDir, "l.png", 1, 1, 0);
        ImageIO.write(image, "png", HostRun.decalDir(configDir).resolve("l.png").toFile());
        run = new HostRun(configDir);
    }

    @Test
    void ghostLiesOnEachTargetAndFollowsTurnsAndFlips() {
        // Each pair moves the player and aims at a point on a different target; the ghost's last
        // vertex must land within 0.1 of that point.
        String[][] targets = {
                {"move 3.5 64 -1", "3.5 65 -2.7"}, {"move -2.5 64 -1", "-2.5 64.8 -2.7"}, {"move 3.5 64 0.5", "5.5 65.5 1.5"},
                {"move -0.5 70 3.5", "-0.5 70.5 6"}, {"move 8.5 64 3.5", "8.5 64.5 6"}, {"move 0.5 64 0.5", "0.5 65.5 4"}};
        for (String[] target : targets) {
            assertEquals(List.of(TWO), ghost(target[0], "look " + target[1]), target[1]);
            String[] at = target[1].split(" ");
            Vec3 look = new Vec3(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]));
            // The buffer's vertices are relative to the eye, so the eye position is added to
            // compare them in world coordinates.
            Vec3 vertex = lastVertex().add(run.host.player.getEyePosition(1.0F));
            assertTrue(vertex.distanceToSqr(look) < 0.1D * 0.1D, target[1] + " drew at " + vertex);
        }
        Vec3 plain = lastVertex();
        // Turned a quarter, the 3x2 L stands 2 wide and 3 tall, so it is drawn as three quads
        // instead of two.
        assertEquals(List.of("[render] ghost preview: 3 quads"), ghost("key ."), "turned, the L has three rows");
        // , turns it back, and [ then flips it horizontally, which leaves two quads but moves the
        // vertices.
        assertEquals(List.of(TWO), ghost("key ,", "key ["));
        Vec3 mirrored = lastVertex();
        assertEquals(List.of(TWO), ghost("key ]"));
        assertNotEquals(plain, mirrored);
        assertNotEquals(mirrored, lastVertex());
        // Flipping again with [ and ] leaves the host with no flips set for the other test.
        run.run("key [", "key ]");
    }

    @Test
    void noGhostAtOtherStagesWithoutTheBookOrWithoutASelection() {
        run.run("move 0.5 64 0.5", "look 0.5 65.5 4");
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        long drawn = buffers.drawnQuads();
        // An event posted for a stage other than the one after translucent blocks must draw
        // nothing, so the count of drawn quads stays the same.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, new PoseStack(), tracker -> 1.0F,
                new Camera(run.host.player.getEyePosition(1.0F))));
        assertEquals(drawn, buffers.drawnQuads());
        assertEquals(List.of(NONE), ghost("look 0.5 90 4"), "nothing in reach");
        assertEquals(List.of(NONE), ghost("look 0.5 65.5 4", "book off"));
        // An empty sync clears the client's decals and so the selection; the sync from the
        // repository afterwards restores them.
        PacketDistributor.sendToPlayer(run.host.serverPlayer, new DecalSyncPayload(List.of(), false));
        assertEquals(List.of(NONE), ghost("book on"));
        PacketDistributor.sendToPlayer(run.host.serverPlayer, DecalSyncPayload.fromRepository());
    }

    /** The ghost line of a frame drawn after the lines. */
    private static List<String> ghost(String... lines) {
        run.run(lines);
        return run.run("render").subList(0, 1);
    }

    private static Vec3 lastVertex() {
        Vector3f vertex = Minecraft.getInstance().renderBuffers().bufferSource().lastVertex();
        return new Vec3(vertex.x, vertex.y, vertex.z);
    }
}
