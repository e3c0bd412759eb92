/*
 * Builds a fixed scene into the given level in its constructor and keeps handles to the targets:
 * both mobs, the named contraptions, the ship sub-level and the easel. The host and tests reach
 * the entities through those handles. assemble adds contraptions while running, and fillInventory
 * equips a player. printFace and panels read painted pixels back from the paint data classes, and
 * picture turns them into a text grid with a colour legend.
 */
package example;

import com.fenvedor.ArmorPaintData;
import com.fenvedor.CanvasBlock;
import com.fenvedor.CanvasBlockEntity;
import com.fenvedor.ContraptionPaintData;
import com.fenvedor.DyeResolver;
import com.fenvedor.EaselBlock;
import com.fenvedor.EaselBlockEntity;
import com.fenvedor.EntityPaintData;
import com.fenvedor.NamedPaintColor;
import com.fenvedor.PaintBucketData;
import com.fenvedor.PaintedWorldData;
import com.fenvedor.SablePaintData;

import contraption.ContraptionEntity;
import copycat.CopycatPanelBlock;
import sublevel.SubLevel;
import sublevel.SubLevelRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The example's small world: one target of each kind, in front of a player who stands at (0.5, 64, 0.5).
 * <pre>
 *   stone wall      x -2..2, y 64..66, z 4 (north faces toward the player), turning south at x 2 (z 5, 6)
 *   canvas          (-4, 65, 4) facing north        copycat panel  (-6, 65, 4) on its north side
 *   easel           (5, 64, 1) board facing west, tiles in rows 0 and 1 and at (1, 2)
 *   armored mob     (3.5, 64, -3) in iron armor     plain mob      (-2.5, 64, -3)
 *   contraption "lift" anchored at (8, 64, 6), targetable without sneaking; "cart" at (-10, 64, 6), sneak only
 *   sub-level "ship" with blocks (0..1, 0, 0) at world offset (-1, 70, 6)
 * </pre>
 */
final class ExampleWorld {
    /**
     * One block shared by the wall, contraption and ship blocks.
     */
    static final Block STONE = new Block("minecraft:stone");

    final ServerLevel level;
    final LivingEntity armoredMob;
    final LivingEntity plainMob;
    /**
     * Keeps insertion order, "lift" then "cart". assemble with an existing name replaces that
     * entry.
     */
    final Map<String, ContraptionEntity> contraptions = new LinkedHashMap<>();
    final SubLevel ship;
    final EaselBlockEntity easel;

    ExampleWorld(ServerLevel level) {
        this.level = level;
        // Three rows of five wall blocks at z 4, plus two per row at x 2 going south, so the wall
        // turns a corner.
        for (int y = 64; y <= 66; y++) {
            for (int x = -2; x <= 2; x++) {
                level.setBlock(new BlockPos(x, y, 4), STONE.defaultBlockState());
            }
            level.setBlock(new BlockPos(2, y, 5), STONE.defaultBlockState());
            level.setBlock(new BlockPos(2, y, 6), STONE.defaultBlockState());
        }
        BlockPos canvasPos = new BlockPos(-4, 65, 4);
        level.setBlock(canvasPos, new BlockState(new CanvasBlock("fenvedor:canvas"), Direction.NORTH));
        level.setBlockEntity(new CanvasBlockEntity(canvasPos));
        level.setBlock(new BlockPos(-6, 65, 4), new CopycatPanelBlock().facing(Direction.NORTH));

        BlockPos easelPos = new BlockPos(5, 64, 1);
        level.setBlock(easelPos, new EaselBlock().facing(Direction.WEST));
        easel = new EaselBlockEntity(easelPos);
        // Cell index to column and row: cells 0 to 5 give (0,0), (1,0), (2,0), (0,1), (1,1),
        // (2,1), then one more tile at (1,2).
        for (int cell = 0; cell < 6; cell++) {
            easel.putTile(cell % 3, cell / 3);
        }
        easel.putTile(1, 2);
        level.setBlockEntity(easel);

        // Both mobs stand at z -3, behind the player's start, with x 3.5 and -2.5.
        armoredMob = mob(3.5D, -3.0D);
        armoredMob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(new Item("minecraft:iron_helmet")));
        armoredMob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(new Item("minecraft:iron_chestplate")));
        armoredMob.setItemSlot(EquipmentSlot.LEGS, new ItemStack(new Item("minecraft:iron_leggings")));
        armoredMob.setItemSlot(EquipmentSlot.FEET, new ItemStack(new Item("minecraft:iron_boots")));
        plainMob = mob(-2.5D, -3.0D);

        contraptions.put("lift", contraption(new BlockPos(8, 64, 6), true));
        contraptions.put("cart", contraption(new BlockPos(-10, 64, 6), false));
        ship = new SubLevel(UUID.randomUUID(), twoBlocks(), new Vec3(-1.0D, 70.0D, 6.0D));
        SubLevelRegistry.add(level, ship);
    }

    private LivingEntity mob(double x, double z) {
        LivingEntity mob = new LivingEntity(level);
        mob.setPos(x, 64.0D, z);
        mob.setPos(x, 64.0D, z); // twice, so its previous position is the same
        level.addFreshEntity(mob);
        return mob;
    }

    private ContraptionEntity contraption(BlockPos anchor, boolean targetableWithoutSneaking) {
        ContraptionEntity contraption = new ContraptionEntity(level, anchor, twoBlocks(), targetableWithoutSneaking);
        level.addFreshEntity(contraption);
        return contraption;
    }

    /** Lifts the world block at pos into a new one-block contraption "NAME", as a contraption mod assembles one. */
    ContraptionEntity assemble(String name, BlockPos pos) {
        // The block state is read before the position becomes air. It sits at the contraption's
        // local origin, and the contraption is anchored where the block was.
        ContraptionEntity contraption = new ContraptionEntity(level, pos, Map.of(BlockPos.ZERO, level.getBlockState(pos)), true);
        level.setBlock(pos, Block.AIR.defaultBlockState());
        level.addFreshEntity(contraption);
        contraptions.put(name, contraption);
        return contraption;
    }

    /**
     * Returns a new map each call; keys are offsets from the anchor, two stone blocks side by side
     * along x.
     */
    private static Map<BlockPos, BlockState> twoBlocks() {
        return Map.of(BlockPos.ZERO, STONE.defaultBlockState(), new BlockPos(1, 0, 0), STONE.defaultBlockState());
    }

    /** The book and quill in the offhand, dyes and a paint bucket in the inventory. */
    void fillInventory(Player player) {
        // Inventory slot 0 is left as it was; dyes go in slots 1 to 3 and the bucket in slot 4.
        player.getInventory().offhand.set(0, new ItemStack(Items.WRITABLE_BOOK));
        player.getInventory().items.set(1, new ItemStack(DyeResolver.dyeItem("red")));
        player.getInventory().items.set(2, new ItemStack(DyeResolver.dyeItem("blue")));
        player.getInventory().items.set(3, new ItemStack(DyeResolver.dyeItem("yellow")));
        player.getInventory().items.set(4, PaintBucketData.bucket(new NamedPaintColor(0xFF2E8B57, "Sea Green")));
    }

    /** face world|canvas|easel|contraption|sublevel ...: prints a painted face's pixels; face armor|mob ...: every painted panel's. */
    void printFace(String[] words, Consumer<String> out) {
        if (words[1].equals("armor") || words[1].equals("mob")) {
            out.accept(String.join("\n", panels(words)));
            return;
        }
        int[] pixels = switch (words[1]) {
            case "world" -> PaintedWorldData.get(level).copyFace(pos(words, 2), direction(words[5]));
            case "canvas" -> level.getBlockEntity(pos(words, 2)) instanceof CanvasBlockEntity canvas ? canvas.pixels() : null;
            case "easel" -> easel.hasTile(Integer.parseInt(words[2]), Integer.parseInt(words[3]))
                    ? easel.tile(Integer.parseInt(words[2]), Integer.parseInt(words[3])).paint().copyPixels() : null;
            case "contraption" -> ContraptionPaintData.copyFace(contraptions.get(words[2]), pos(words, 3), direction(words[6]));
            case "sublevel" -> SablePaintData.copyFace(ship, pos(words, 2), direction(words[5]));
            default -> throw new IllegalArgumentException("no such face kind: " + words[1]);
        };
        out.accept(String.join("\n", picture(pixels)));
    }

    /** face armor SLOT | face mob armored|plain: each painted panel's face and id, then its pixels. */
    private List<String> panels(String[] words) {
        List<String> lines = new ArrayList<>();
        if (words[1].equals("armor")) {
            // The slot word is upper-cased for valueOf, so "chest" picks CHEST. Armor is always
            // read from the armored mob.
            ItemStack stack = armoredMob.getItemBySlot(EquipmentSlot.valueOf(words[2].toUpperCase(Locale.ROOT)));
            for (ArmorPaintData.Panel panel : ArmorPaintData.paintedPanels(stack)) {
                lines.add(panel + ":");
                lines.addAll(picture(ArmorPaintData.copyFace(stack, panel.face(), panel.panelId())));
            }
        } else {
            LivingEntity mob = words[2].equals("plain") ? plainMob : armoredMob;
            for (EntityPaintData.Panel panel : EntityPaintData.paintedPanels(mob)) {
                lines.add(panel + ":");
                lines.addAll(picture(EntityPaintData.copyFace(mob, panel.face(), panel.panelId())));
            }
        }
        // No painted panels gives the single "(unpainted)" line.
        return lines.isEmpty() ? picture(null) : lines;
    }

    /** The painted part of a 64x64 face, one character a pixel, with a legend. */
    static List<String> picture(int[] pixels) {
        List<String> lines = new ArrayList<>();
        if (pixels == null) {
            lines.add("(unpainted)");
            return lines;
        }
        int minX = 64, minY = 64, maxX = -1, maxY = -1, painted = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] >>> 24 != 0) {
                painted++;
                minX = Math.min(minX, i % 64);
                maxX = Math.max(maxX, i % 64);
                minY = Math.min(minY, i / 64);
                maxY = Math.max(maxY, i / 64);
            }
        }
        lines.add(painted + " painted pixel(s)" + (painted == 0 ? "" : ", x " + minX + ".." + maxX + ", y " + minY + ".." + maxY + " (y=" + minY + " first)"));
        List<Integer> colours = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = minX; x <= maxX; x++) {
                int argb = pixels[y * 64 + x];
                if (argb >>> 24 == 0) {
                    row.append('.');
                    continue;
                }
                if (!colours.contains(argb)) {
                    colours.add(argb);
                }
                row.append((char) ('A' + colours.indexOf(argb) % 26));
            }
            lines.add(row.toString());
        }
        for (int i = 0; i < colours.size(); i++) {
            lines.add((char) ('A' + i % 26) + " = #" + String.format("%08X", colours.get(i)));
        }
        return lines;
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static Direction direction(String word) {
        return Direction.valueOf(word.toUpperCase(Locale.ROOT));
    }
}
