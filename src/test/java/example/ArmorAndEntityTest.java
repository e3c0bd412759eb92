/*
 * Starts one host on a temporary config folder, with a 2x2 red decal file named dot. It then sends
 * armor and entity decal requests and use-clicks, and checks the printed replies, usually the last
 * line. All tests share the one run and its world, so a test that moves the player moves it back
 * to (0.5, 64, 0.5) before ending.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedor.ArmorPaintData;
import com.fenvedor.decals.ArmorDecalFragment;
import com.fenvedor.decals.EntityDecalFragment;
import com.fenvedor.decals.RequestPlaceArmorDecalPayload;
import com.fenvedor.decals.RequestPlaceEntityDecalPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server decals on worn armor and on mob and player panels; the fragments must match the decal. */
class ArmorAndEntityTest {
    /**
     * Opaque red, the only colour in the dot decal.
     */
    static final int RED = 0xFFFF0000;
    @TempDir
    static Path configDir;
    static HostRun run;
    /**
     * Entity ids are read once from the shared world and reused as request targets.
     */
    static int armored, plain, lift;

    @BeforeAll
    static void start() {
        HostRun.decal(configDir, "dot.png", 2, 2, RED); // four red pixels
        run = new HostRun(configDir);
        armored = run.host.world.armoredMob.getId();
        plain = run.host.world.plainMob.getId();
        lift = run.host.world.contraptions.get("lift").getId();
    }

    /** count pixels of one colour, from index 0 on. */
    static int[] pixels(int count, int argb) {
        int[] pixels = new int[4096];
        java.util.Arrays.fill(pixels, 0, count, argb);
        return pixels;
    }

    /**
     * Sends one south-face panel 0 fragment and returns the last printed line: the world sound on
     * success, otherwise the action bar reply.
     */
    static String armor(int entityId, EquipmentSlot slot, int count, int argb) {
        List<String> printed = run.send(new RequestPlaceArmorDecalPayload("dot", entityId, slot,
                List.of(new ArmorDecalFragment(Direction.SOUTH, 0, pixels(count, argb)))));
        return printed.get(printed.size() - 1);
    }

    static String entity(int entityId, int count, int argb) {
        List<String> printed = run.send(new RequestPlaceEntityDecalPayload("dot", entityId,
                List.of(new EntityDecalFragment(Direction.SOUTH, 0, pixels(count, argb)))));
        return printed.get(printed.size() - 1);
    }

    @Test
    void useClickStampsTheWornArmorAndThePlainMob() {
        // The player stands two blocks from the armored mob and looks at chest height, so the
        // use-click picks its chestplate. The brush sound is logged at the mob's block (3, 64,
        // -3).
        List<String> printed = run.run("move 3.5 64 -1", "look 3.5 65.2 -3", "use");
        assertEquals("[world] sound minecraft:item.brush.brushing.generic (players) at (3, 64, -3)", printed.get(printed.size() - 1));
        assertTrue(printed.get(0).startsWith("[payload to server] RequestPlaceArmorDecalPayload(decalId=dot, entityId=" + armored + ", slot=CHEST"));
        List<String> chest = run.run("face armor chest");
        assertTrue(chest.get(0).matches("Panel\\[face=SOUTH, panelId=\\d+]:") && chest.get(1).startsWith("4 painted pixel(s)"), chest.toString());

        printed = run.run("move -2.5 64 -1", "look -2.5 65 -3", "use");
        assertTrue(printed.get(1).startsWith("[payload to Steve] EntityPaintFacePayload(entityId=" + plain + ", "), printed.get(1));
        assertEquals(1, run.run("face mob plain").stream().filter(line -> line.startsWith("Panel[")).count());
        run.run("move 0.5 64 0.5");
    }

    @Test
    void armorRules() {
        // The first stamp on the helmet succeeds and sets pixel 3 red. The same stamp again
        // changes nothing and is refused.
        assertEquals("[world] sound minecraft:item.brush.brushing.generic (players) at (3, 64, -3)", armor(armored, EquipmentSlot.HEAD, 4, RED));
        assertEquals(RED, ArmorPaintData.copyFace(run.host.world.armoredMob.getItemBySlot(EquipmentSlot.HEAD), Direction.SOUTH, 0)[3]);
        assertEquals("[action bar] That decal would not change this armor.", armor(armored, EquipmentSlot.HEAD, 4, RED));
        String mismatch = "[action bar] That armor decal request did not match the selected server decal.";
        // The two mismatch cases check the fragment against the decal: five pixels where it has
        // four, and a blue it lacks.
        assertEquals(mismatch, armor(armored, EquipmentSlot.FEET, 5, RED), "more pixels than the decal has");
        assertEquals(mismatch, armor(armored, EquipmentSlot.FEET, 1, 0xFF0000FF), "a colour the decal lacks");
        // The plain mob's chest slot holds no paintable armor, and the lift contraption is no
        // armor target at all.
        assertEquals("[action bar] That armor cannot be painted.", armor(plain, EquipmentSlot.CHEST, 4, RED));
        assertEquals("[action bar] No armor target found.", armor(lift, EquipmentSlot.CHEST, 4, RED));
        run.run("move 30 64 0.5");
        assertEquals("[action bar] That armor is too far away.", armor(armored, EquipmentSlot.LEGS, 4, RED));
        run.run("move 0.5 64 0.5");
    }

    @Test
    void entityRulesForMobsAndPlayers() {
        int steve = run.host.serverPlayer.getId();
        assertEquals(List.of("[payload to Steve] EntityPaintFacePayload(entityId=" + steve + ", face=SOUTH, panelId=0, pixels=4096 px)",
                "[world] sound minecraft:item.brush.brushing.generic (players) at (0, 64, 0)"), run.send(
                new RequestPlaceEntityDecalPayload("dot", steve, List.of(new EntityDecalFragment(Direction.SOUTH, 0, pixels(4, RED))))).subList(1, 3));
        assertEquals("[action bar] That decal would not change this mob or player.", entity(steve, 4, RED));
        assertEquals("[action bar] That entity decal request did not match the selected server decal.", entity(plain, 5, RED));
        assertEquals("[action bar] No mob or player target found.", entity(lift, 4, RED));
        run.run("move 30 64 0.5");
        assertEquals("[action bar] That mob or player is too far away.", entity(plain, 4, RED));
        run.run("move 0.5 64 0.5");
    }
}
