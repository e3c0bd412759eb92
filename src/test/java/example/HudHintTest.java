/*
 * Renders frames through a host and reads the HUD line, the second line render prints, after the
 * book is taken away, a screen is opened and the client's decals are cleared in turn. The hint
 * shows only while all three conditions hold.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenvedor.decals.DecalSyncPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD hint: drawn with the book and quill in the offhand, a decal selected and no screen open. */
class HudHintTest {
    @TempDir
    static Path configDir;

    @Test
    void hintIsDrawnOnlyWithTheBookASelectionAndNoScreen() {
        HostRun.decal(configDir, "d.png", 4, 4, 0xFFFF0000);
        HostRun run = new HostRun(configDir);
        assertEquals("[render] HUD: Decal controls: < > rotate   [ flip horizontally   ] flip vertically", hud(run));
        run.run("book off");
        assertEquals("[render] HUD: nothing drawn", hud(run));
        // A sneak-use with the book back opens the selection screen, which hides the hint.
        run.run("book on", "sneak on", "use", "sneak off");
        assertFalse(hud(run).contains("Decal controls"), "a screen is open");
        // The screen is closed first so the empty sync below is the only thing keeping the hint
        // off.
        Minecraft.getInstance().setScreen(null);
        PacketDistributor.sendToPlayer(run.host.serverPlayer, new DecalSyncPayload(List.of(), false));
        assertEquals("[render] HUD: nothing drawn", hud(run));
    }

    private static String hud(HostRun run) {
        return run.run("render").get(1);
    }
}
