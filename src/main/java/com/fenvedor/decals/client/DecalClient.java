/*
 * Handles client-side decal placement while the player holds a writable book in the offhand. Each
 * client tick turns the rotate key mappings and the raw bracket key states into shared static
 * rotation and mirror settings. The use-item key is intercepted and sent to the first target that
 * yields something: armor, then a whole entity, then whatever targetForLook finds (easel, sable
 * sub-level, contraption or plain block face). Decals the server already knows are sent as an id
 * plus anchor and transform. Local-only decals are cut into fragments here and sent as fragment
 * lists. The same settings are readable through public getters, and the GUI hint and ghost preview
 * are driven from render events.
 */
package com.fenvedor.decals.client;

import com.fenvedor.CreateContraptionPaintHelper;
import com.fenvedor.EaselBlockEntity;
import com.fenvedor.EaselPaintTargetHelper;
import com.fenvedor.SablePaintHelper;
import com.fenvedor.decals.ArmorDecalFragment;
import com.fenvedor.decals.ClientDecalFragment;
import com.fenvedor.decals.Decal;
import com.fenvedor.decals.DecalContraptionTarget;
import com.fenvedor.decals.DecalEaselPlacement;
import com.fenvedor.decals.DecalPlacement;
import com.fenvedor.decals.DecalSableTarget;
import com.fenvedor.decals.DecalSurfaceTarget;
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "fenvedor_decals", value = Dist.CLIENT)
public final class DecalClient {

    /**
     * Quarter turns, always kept in 0..3 by rotate(); multiplied by 90 only for the on-screen
     * message.
     */
    private static int rotation;
    /**
     * The user's horizontal flip toggle; it is never sent on its own but is XORed with the
     * face-dependent mirror in horizontalMirrorFor.
     */
    private static boolean mirrored;
    /**
     * The vertical flip toggle, sent to the server and the fragment planners unchanged.
     */
    private static boolean verticalMirrored;
    /**
     * Bracket key states from the previous tick, used for press-edge detection. They are cleared
     * whenever the tick bails out, so a bracket still held when control returns counts as a fresh
     * press.
     */
    private static boolean leftBracketWasDown;
    private static boolean rightBracketWasDown;

    private DecalClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the gate below, so the flip bindings are re-pinned every tick even without
        // the book in hand.
        DecalKeyMappings.forcePlacementFlipKeys();
        // Controls apply only in-world, with no screen open and the book in the offhand; otherwise
        // the edge state is reset and keys are ignored.
        if (mc.screen != null || mc.player == null || !hasBookAndQuill(mc.player)) {
            leftBracketWasDown = false;
            rightBracketWasDown = false;
            return;
        }

        // consumeClick is drained in a loop so several presses queued within one tick each rotate
        // once.
        while (DecalKeyMappings.ROTATE_LEFT_KEY.consumeClick()) {
            rotate(-1);
        }
        while (DecalKeyMappings.ROTATE_RIGHT_KEY.consumeClick()) {
            rotate(1);
        }
        // The flips read GLFW directly instead of the MIRROR and FLIP mappings, so only the
        // physical bracket keys count.
        handleBracketFlipKeys(mc);
    }

    @SubscribeEvent
    public static void onInteractionKeyMappingTriggered(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (mc.level == null || player == null || !hasBookAndQuill(player)) {
            return;
        }
        // Sneak-use asks the server for a fresh decal list before opening the picker; the event is
        // cancelled without a hand swing.
        if (player.isShiftKeyDown()) {
            PacketDistributor.sendToServer(new RequestDecalSyncPayload());
            mc.setScreen(new DecalSelectionScreen());
            consume(event, false);
            return;
        }

        Decal selected = ClientDecalStore.selected();
        if (selected == null) {
            return;
        }

        // Targets are read at partial tick 1.0. If an armor or entity target exists but yields no
        // fragments, the code falls through to the next kind of target instead of stopping.
        ArmorDecalPlanner.Target armorTarget = ArmorDecalPlanner.targetForLook(mc, 1.0F);
        if (armorTarget != null) {
            List<ArmorDecalFragment> armorFragments = ArmorDecalPlanner.fragments(selected, armorTarget, rotation, mirrored, verticalMirrored);
            if (!armorFragments.isEmpty()) {
                PacketDistributor.sendToServer(new RequestPlaceArmorDecalPayload(
                        selected.id(),
                        armorTarget.entity().getId(),
                        armorTarget.slot(),
                        armorFragments
                ));
                consume(event, true);
                return;
            }
        }

        EntityDecalPlanner.Target entityTarget = EntityDecalPlanner.targetForLook(mc, 1.0F);
        if (entityTarget != null) {
            List<EntityDecalFragment> entityFragments = EntityDecalPlanner.fragments(selected, entityTarget, rotation, mirrored, verticalMirrored);
            if (!entityFragments.isEmpty()) {
                PacketDistributor.sendToServer(new RequestPlaceEntityDecalPayload(
                        selected.id(),
                        entityTarget.entity().getId(),
                        entityFragments
                ));
                consume(event, true);
                return;
            }
        }

        PlacementTarget target = targetForLook(mc, 1.0F);
        if (target == null) {
            return;
        }
        // Local-only decals never use the id-only requests below. If no fragments could be built,
        // the event stays uncancelled and nothing is sent.
        if (ClientDecalStore.selectedIsLocalOnly()) {
            if (sendClientProvidedDecal(mc, selected, target)) {
                consume(event, true);
            }
            return;
        }

        // For server-known decals only the anchor and transform are sent. The easel request
        // carries cell coordinates and no u/v steps, because easel targets always use EAST/UP.
        if (target.easel()) {
            PacketDistributor.sendToServer(new RequestPlaceEaselDecalPayload(
                    selected.id(),
                    target.pos(),
                    target.cellX(),
                    target.cellY(),
                    target.anchorPixel(),
                    rotation,
                    horizontalMirrorFor(target),
                    verticalMirrored
            ));
        } else if (target.sable()) {
            PacketDistributor.sendToServer(new RequestPlaceSableDecalPayload(
                    selected.id(),
                    target.subLevelId(),
                    target.pos(),
                    target.storageFace(),
                    target.anchorPixel(),
                    rotation,
                    horizontalMirrorFor(target),
                    verticalMirrored,
                    target.uStep(),
                    target.vStep()
            ));
        } else if (target.contraption()) {
            PacketDistributor.sendToServer(new RequestPlaceContraptionDecalPayload(
                    selected.id(),
                    target.entityId(),
                    target.pos(),
                    target.storageFace(),
                    target.anchorPixel(),
                    rotation,
                    horizontalMirrorFor(target),
                    verticalMirrored,
                    target.uStep(),
                    target.vStep()
            ));
        } else {
            // Plain blocks send clickedFace, which targetForLook sets equal to storageFace for
            // block targets.
            PacketDistributor.sendToServer(new RequestPlaceDecalPayload(
                    selected.id(),
                    target.pos(),
                    target.clickedFace(),
                    target.anchorPixel(),
                    rotation,
                    horizontalMirrorFor(target),
                    verticalMirrored,
                    target.uStep(),
                    target.vStep()
            ));
        }
        consume(event, true);
    }

    /**
     * Builds fragments on the client with a per-(pos, side) predicate that says whether that face
     * can take paint. It returns true only when a non-empty list was sent, and false when the
     * target block entity, sub-level or entity is gone or nothing fits.
     */
    private static boolean sendClientProvidedDecal(Minecraft mc, Decal decal, PlacementTarget target) {
        if (target.easel()) {
            // The easel branch needs an easel block entity at the position; easel::hasTile decides
            // which cells may receive fragments.
            if (mc.level.getBlockEntity(target.pos()) instanceof EaselBlockEntity easel) {
                List<EaselDecalFragment> fragments = DecalEaselPlacement.fragments(
                        decal,
                        target.cellX(),
                        target.cellY(),
                        target.anchorPixel(),
                        rotation,
                        horizontalMirrorFor(target),
                        verticalMirrored,
                        easel::hasTile
                );
                if (fragments.isEmpty()) {
                    return false;
                }
                PacketDistributor.sendToServer(new RequestPlaceClientEaselDecalPayload(decal.id(), target.pos(), fragments));
                return true;
            }
            return false;
        }

        if (target.sable()) {
            // A sub-level that no longer resolves in this level aborts placement.
            Object subLevel = SablePaintHelper.subLevelById(mc.level, target.subLevelId());
            if (subLevel == null) {
                return false;
            }
            List<ClientDecalFragment> fragments = clientFragments(DecalPlacement.fragments(
                    decal,
                    target.pos(),
                    target.storageFace(),
                    target.anchorPixel(),
                    rotation,
                    horizontalMirrorFor(target),
                    verticalMirrored,
                    target.uStep(),
                    target.vStep(),
                    (pos, side) -> DecalSableTarget.hasPaintableBlock(subLevel, mc.level, pos)
                            && SablePaintHelper.paintSurfaces(subLevel, mc.level, pos, side).length > 0
            ));
            if (fragments.isEmpty()) {
                return false;
            }
            PacketDistributor.sendToServer(new RequestPlaceClientSableDecalPayload(
                    decal.id(),
                    target.subLevelId(),
                    fragments
            ));
            return true;
        }

        if (target.contraption()) {
            // The contraption is looked up by its network entity id; if it is not loaded
            // client-side, nothing is sent.
            Entity entity = mc.level.getEntity(target.entityId());
            if (entity == null) {
                return false;
            }
            List<ClientDecalFragment> fragments = clientFragments(DecalPlacement.fragments(
                    decal,
                    target.pos(),
                    target.storageFace(),
                    target.anchorPixel(),
                    rotation,
                    horizontalMirrorFor(target),
                    verticalMirrored,
                    target.uStep(),
                        target.vStep(),
                        (pos, side) -> DecalContraptionTarget.hasPaintableBlock(entity, pos)
                                && CreateContraptionPaintHelper.paintSurfaces(entity, pos, side).length > 0
            ));
            if (fragments.isEmpty()) {
                return false;
            }
            PacketDistributor.sendToServer(new RequestPlaceClientContraptionDecalPayload(
                    decal.id(),
                    target.entityId(),
                    fragments
            ));
            return true;
        }

        // Plain world blocks accept a face only if the block is not air and DecalSurfaceTarget
        // reports at least one surface for that side.
        List<ClientDecalFragment> fragments = clientFragments(DecalPlacement.fragments(
                decal,
                target.pos(),
                target.storageFace(),
                target.anchorPixel(),
                rotation,
                horizontalMirrorFor(target),
                verticalMirrored,
                target.uStep(),
                target.vStep(),
                (pos, side) -> !mc.level.getBlockState(pos).isAir()
                        && DecalSurfaceTarget.surfacesForFace(mc.level, pos, side, 1.0F).length > 0
        ));
        if (fragments.isEmpty()) {
            return false;
        }
        PacketDistributor.sendToServer(new RequestPlaceClientDecalPayload(decal.id(), fragments));
        return true;
    }

    /**
     * Converts planner fragments one to one, keeping their order; the list is presized to the
     * input count.
     */
    private static List<ClientDecalFragment> clientFragments(List<DecalPlacement.Fragment> fragments) {
        List<ClientDecalFragment> result = new ArrayList<>(fragments.size());
        for (DecalPlacement.Fragment fragment : fragments) {
            result.add(ClientDecalFragment.fromPlacement(fragment));
        }
        return result;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        DecalGhostRenderer.render(event);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Uses the same gate as the tick handler, plus a selected decal, so the hint shows only
        // while placement is possible.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null || !hasBookAndQuill(mc.player) || ClientDecalStore.selected() == null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        String text = "Decal controls: < > rotate   [ flip horizontally   ] flip vertically";
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        int textWidth = mc.font.width(text);
        int x = width / 2;
        // Places the hint 92 scaled pixels above the bottom, clamped to at least 8. For example,
        // height 240 gives y 148, and height 90 gives max(8, -2) = 8.
        int y = Math.max(8, height - 92);
        // A translucent black box (alpha 0x88) padded 4 pixels left and right and spanning y-3 to
        // y+10 around the text line.
        graphics.fill(x - textWidth / 2 - 4, y - 3, x + textWidth / 2 + 4, y + 10, 0x88000000);
        graphics.drawCenteredString(mc.font, text, x, y, 0xFFFFFFFF);
    }

    public static boolean hasBookAndQuill(LocalPlayer player) {
        // Only the offhand is checked; a book held in the main hand does not enable decal
        // controls.
        return player.getOffhandItem().is(Items.WRITABLE_BOOK);
    }

    /**
     * Tries targets in a fixed order and returns the first match: easel, sable sub-level,
     * contraption, then world block surface. Returns null when no level or player exists or
     * nothing is hit within block reach.
     */
    public static PlacementTarget targetForLook(Minecraft mc, float partialTick) {
        if (mc.level == null || mc.player == null) {
            return null;
        }
        double reach = mc.player.blockInteractionRange();
        EaselPaintTargetHelper.Hit easelHit = EaselPaintTargetHelper.findHit(mc.level, mc.player, reach, partialTick, true);
        // Easel and contraption hits are dropped when the vanilla hit result is judged to block
        // them; sable hits have no such check here.
        if (easelHit != null && !EaselPaintTargetHelper.isBlockedByVanillaHit(mc.player, easelHit, reach, partialTick)) {
            return PlacementTarget.easel(
                    easelHit.pos(),
                    easelHit.cellX(),
                    easelHit.cellY(),
                    easelHit.pixel(),
                    easelHit.surface().face()
            );
        }

        SablePaintHelper.Hit sableHit = SablePaintHelper.findHit(mc.player, reach, partialTick);
        if (sableHit != null) {
            DecalSableTarget.Target sableTarget = DecalSableTarget.fromHit(mc.level, sableHit);
            if (sableTarget != null) {
                return PlacementTarget.sable(
                        sableTarget.subLevelId(),
                        sableTarget.pos(),
                        sableTarget.face(),
                        sableTarget.pixel(),
                        sableTarget.uStep(),
                        sableTarget.vStep()
                );
            }
        }

        CreateContraptionPaintHelper.Hit contraptionHit = CreateContraptionPaintHelper.findHit(mc.player, reach, partialTick);
        if (contraptionHit != null
                && DecalContraptionTarget.canTarget(mc.player, contraptionHit.entity())
                && !CreateContraptionPaintHelper.isBlockedByVanillaHit(mc.player, contraptionHit, reach, partialTick)) {
            DecalContraptionTarget.Target contraptionTarget = DecalContraptionTarget.fromHit(contraptionHit);
            if (contraptionTarget != null) {
                return PlacementTarget.contraption(
                        contraptionTarget.entity().getId(),
                        contraptionTarget.pos(),
                        contraptionTarget.face(),
                        contraptionTarget.pixel(),
                        contraptionTarget.uStep(),
                        contraptionTarget.vStep()
                );
            }
        }

        // The vanilla crosshair result is passed on only when it is a block hit; otherwise the
        // surface search gets null.
        BlockHitResult blockHit = mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                ? hit
                : null;
        Vec3 eye = mc.player.getEyePosition(partialTick);
        // The look vector scaled to reach gives the end point of the ray cast from the eye.
        Vec3 view = mc.player.getViewVector(partialTick).scale(reach);
        DecalSurfaceTarget.Target target = DecalSurfaceTarget.find(mc.level, eye, eye.add(view), blockHit, partialTick);
        if (target == null) {
            return null;
        }
        return PlacementTarget.block(target.pos(), target.face(), target.face(), target.pixel(), target.uStep(), target.vStep());
    }

    public static int rotation() {
        return rotation;
    }

    public static boolean mirrored() {
        return mirrored;
    }

    public static boolean verticalMirrored() {
        return verticalMirrored;
    }

    /**
     * Combines the mirror implied by the face and its u direction with the user toggle by XOR. For
     * example, an implied mirror of true with the toggle off gives true, and with the toggle on
     * gives false. A null target gives false.
     */
    public static boolean horizontalMirrorFor(PlacementTarget target) {
        if (target == null) {
            return false;
        }
        return DecalPlacement.viewerHorizontalMirror(target.storageFace(), target.uStep()) ^ mirrored;
    }

    private static void rotate(int direction) {
        // floorMod keeps the value in 0..3 for negative steps. For example, 0 + (-1) becomes 3,
        // shown as "270 deg".
        rotation = Math.floorMod(rotation + direction, 4);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // The true flag shows the message on the action bar instead of in chat.
            mc.player.displayClientMessage(Component.literal("Decal rotation: " + (rotation * 90) + " deg"), true);
        }
    }

    private static void toggleMirror() {
        mirrored = !mirrored;
    }

    private static void toggleVerticalMirror() {
        verticalMirrored = !verticalMirrored;
    }

    // Toggles only on the press edge of each bracket key.
    private static void handleBracketFlipKeys(Minecraft mc) {
        // Native GLFW window handle used for polling the raw key state.
        long window = mc.getWindow().getWindow();
        boolean leftDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_BRACKET) == GLFW.GLFW_PRESS;
        boolean rightDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_BRACKET) == GLFW.GLFW_PRESS;
        if (leftDown && !leftBracketWasDown) {
            toggleMirror();
        }
        if (rightDown && !rightBracketWasDown) {
            toggleVerticalMirror();
        }
        // Saved after toggling so the next tick compares against this tick's state.
        leftBracketWasDown = leftDown;
        rightBracketWasDown = rightDown;
    }

    private static void consume(InputEvent.InteractionKeyMappingTriggered event, boolean swingHand) {
        // Cancelling stops the vanilla use action; swingHand decides whether the arm swing
        // animation still plays.
        event.setCanceled(true);
        event.setSwingHand(swingHand);
    }

    /**
     * Describes one non-entity placement target. The factories set at most one of easel, sable or
     * contraption, with all three false for world blocks. Fields that do not apply are null or -1:
     * subLevelId is set only for sable, entityId only for contraption, and cellX/cellY only for
     * easel.
     */
    public record PlacementTarget(
            boolean easel,
            boolean sable,
            boolean contraption,
            UUID subLevelId,
            int entityId,
            BlockPos pos,
            Direction clickedFace,
            Direction storageFace,
            int anchorPixel,
            int cellX,
            int cellY,
            Direction uStep,
            Direction vStep
    ) {
        public static PlacementTarget block(
                BlockPos pos,
                Direction clickedFace,
                Direction storageFace,
                int anchorPixel,
                Direction uStep,
                Direction vStep
        ) {
            return new PlacementTarget(false, false, false, null, -1, pos, clickedFace, storageFace, anchorPixel, -1, -1, uStep, vStep);
        }

        public static PlacementTarget contraption(
                int entityId,
                BlockPos pos,
                Direction face,
                int anchorPixel,
                Direction uStep,
                Direction vStep
        ) {
            return new PlacementTarget(false, false, true, null, entityId, pos, face, face, anchorPixel, -1, -1, uStep, vStep);
        }

        public static PlacementTarget sable(
                UUID subLevelId,
                BlockPos pos,
                Direction face,
                int anchorPixel,
                Direction uStep,
                Direction vStep
        ) {
            return new PlacementTarget(false, true, false, subLevelId, -1, pos, face, face, anchorPixel, -1, -1, uStep, vStep);
        }

        public static PlacementTarget easel(BlockPos pos, int cellX, int cellY, int anchorPixel, Direction easelSurface) {
            // Easels use a fixed EAST/UP u/v step, so horizontalMirrorFor and the planners treat
            // every easel face the same way.
            return new PlacementTarget(true, false, false, null, -1, pos, easelSurface, easelSurface, anchorPixel, cellX, cellY, Direction.EAST, Direction.UP);
        }
    }
}
