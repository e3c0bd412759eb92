package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.decals.client.DecalClient;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** `,` and `.` turn the decal a quarter, `[` and `]` flip it, with the book and quill in the offhand and no screen open. */
class RotateFlipTest {
    @TempDir
    static Path configDir;
    static HostRun run;

    @BeforeAll
    static void start() {
        HostRun.decal(configDir, "d.png", 4, 4, 0xFFFF0000);
        run = new HostRun(configDir);
    }

    @Test
    void keysTurnAndFlipTheDecalTheUseClickSends() {
        assertEquals(List.of("[action bar] Decal rotation: 270 deg"), run.run("key ,"));
        assertEquals(List.of("[action bar] Decal rotation: 0 deg", "[action bar] Decal rotation: 90 deg"), run.run("key .", "key ."));
        String sent = "rotation=1, mirrored=false, verticalMirrored=true"; // the north face alone is mirrored for the viewer
        assertTrue(run.run("key [", "key ]", "use").get(0).contains(sent));

        assertEquals(List.of(), run.run("book off", "key .", "key [", "key ]", "book on"));
        assertTrue(run.run("use").get(0).contains(sent), "no turn or flip without the book");
    }

    @Test
    void keysWaitWhileAScreenIsOpenAndAHeldBracketFlipsOnce() {
        run.run("tick"); // lets a click queued while the book was away go first
        run.run("sneak on", "use", "sneak off");
        int rotation = DecalClient.rotation();
        boolean mirrored = DecalClient.mirrored();
        GLFW.setKeyDown(GLFW.GLFW_KEY_LEFT_BRACKET, true);
        KeyMapping.click(46);
        assertEquals(List.of(), run.run("tick"));
        assertEquals(mirrored, DecalClient.mirrored());

        Minecraft.getInstance().setScreen(null);
        assertEquals(List.of("[action bar] Decal rotation: " + (rotation + 1) % 4 * 90 + " deg"), run.run("tick", "tick", "tick"));
        assertEquals(!mirrored, DecalClient.mirrored(), "a bracket held through the screen counts as one new press");
        GLFW.setKeyDown(GLFW.GLFW_KEY_LEFT_BRACKET, false);

        KeyMapping.click(44);
        KeyMapping.click(44);
        assertEquals(2, run.run("tick").size(), "every click queued in a tick counts");
        run.run("key .", "key ["); // back to the turn and flips this test started with
    }
}
