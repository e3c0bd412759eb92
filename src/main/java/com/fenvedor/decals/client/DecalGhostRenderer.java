/*
 * Draws a translucent preview of the selected decal over what the player is looking at, once per
 * frame after translucent blocks, while the player passes DecalClient.hasBookAndQuill. render
 * picks one target in priority order: armor, then a living entity, then a block placement that may
 * sit on an easel, a sable sub-level, a contraption or a plain block. It asks the matching planner
 * for pixel fragments and hands them to that path's pixel walker. Each walker merges every row of
 * same-coloured pixels into runs with capped alpha and turns each run into one quad, or a clipped
 * fan of triangles on triangular faces, placed through the surface's u,v mapping. Every path draws
 * into the debug-quads buffer, flushes it before returning, and pops each pose it pushes.
 */
package com.fenvedor.decals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.fenvedor.CreateContraptionPaintHelper;
import com.fenvedor.EaselBlockEntity;
import com.fenvedor.EaselPaintTargetHelper;
import com.fenvedor.FacePaint;
import com.fenvedor.PaintSurface;
import com.fenvedor.SablePaintHelper;
import com.fenvedor.client.LivingEntityPaintModel;
import com.fenvedor.decals.ArmorDecalFragment;
import com.fenvedor.decals.Decal;
import com.fenvedor.decals.DecalContraptionTarget;
import com.fenvedor.decals.DecalEaselPlacement;
import com.fenvedor.decals.DecalPlacement;
import com.fenvedor.decals.DecalSableTarget;
import com.fenvedor.decals.DecalSurfaceTarget;
import com.fenvedor.decals.EaselDecalFragment;
import com.fenvedor.decals.EntityDecalFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Holds no state apart from the reflective method cache; all members are static and the private
 * constructor prevents instances.
 */
public final class DecalGhostRenderer {
    /**
     * Distance argument passed to every surface, model-quad and easel position lookup.
     */
    private static final float OFFSET = 0.004F;
    /**
     * Upper bound, out of 255, for a ghost pixel's alpha; ghostColor lowers anything above it, so
     * a fully opaque decal pixel previews at about 52 percent opacity (132/255).
     */
    private static final int MAX_ALPHA = 132;
    /**
     * Kept squared so it can be compared with distanceToSqr without a square root: 128 blocks
     * gives 16384. The armor, entity, sable and contraption paths use it.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 128.0D * 128.0D;
    /**
     * Maps an entity class to its public applyLocalTransforms(PoseStack, float) method; classes
     * without one are stored as Optional.empty, so computeIfAbsent runs the reflective lookup at
     * most once per class.
     */
    private static final Map<Class<?>, Optional<Method>> LOCAL_TRANSFORM_METHODS = new ConcurrentHashMap<>();

    private DecalGhostRenderer() {
    }

    /**
     * Returns early unless the stage is AFTER_TRANSLUCENT_BLOCKS, a level and player exist, the
     * player has a book and quill, and a decal is selected.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !DecalClient.hasBookAndQuill(minecraft.player)) {
            return;
        }

        Decal selected = ClientDecalStore.selected();
        if (selected == null) {
            return;
        }

        // One partial tick is computed here and shared by the look-target queries, so all of them
        // use the same interpolated frame.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Armor takes priority: once an armor target is found, the entity and block queries are
        // never made.
        ArmorDecalPlanner.Target armorTarget = ArmorDecalPlanner.targetForLook(minecraft, partialTick);
        if (armorTarget != null) {
            renderArmor(event, minecraft, selected, armorTarget);
            return;
        }

        EntityDecalPlanner.Target entityTarget = EntityDecalPlanner.targetForLook(minecraft, partialTick);
        if (entityTarget != null) {
            renderEntity(event, minecraft, selected, entityTarget);
            return;
        }

        // Block-style targets are split by flag; the chain checks easel first, then sable, then
        // contraption, and falls back to a plain block when none is set.
        DecalClient.PlacementTarget target = DecalClient.targetForLook(minecraft, partialTick);
        if (target == null) {
            return;
        }

        if (target.easel()) {
            renderEasel(event, minecraft, selected, target);
        } else if (target.sable()) {
            renderSable(event, minecraft, selected, target);
        } else if (target.contraption()) {
            renderContraption(event, minecraft, selected, target);
        } else {
            renderBlock(event, minecraft, selected, target);
        }
    }

    /**
     * Plans armor fragments with the current rotation and both mirror settings. It skips drawing
     * when there are none or when the entity is over 128 blocks from the camera, and it draws each
     * fragment on the model quad its panel id names.
     */
    private static void renderArmor(
        RenderLevelStageEvent event,
        Minecraft minecraft,
        Decal decal,
        ArmorDecalPlanner.Target target) {
        List<ArmorDecalFragment> fragments = ArmorDecalPlanner.fragments(
            decal,
            target,
            DecalClient.rotation(),
            DecalClient.mirrored(),
            DecalClient.verticalMirrored());
        if (fragments.isEmpty()) {
            return;
        }

        Vec3 cameraPos = event.getCamera().getPosition();
        if (cameraPos.distanceToSqr(target.entity().position()) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());

        poseStack.pushPose();
        // Only the camera offset goes on the matrix; ModelQuad.position supplies the rest of each
        // vertex position.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        Matrix4f matrix = poseStack.last().pose();
        for (ArmorDecalFragment fragment : fragments) {
            // A fragment whose panel id matches no quad in the target is skipped without drawing.
            LivingEntityPaintModel.ModelQuad quad = ArmorDecalPlanner.quadByPanelId(target.quads(), fragment.panelId());
            if (quad != null) {
                renderArmorPixels(matrix, consumer, quad, fragment.pixels());
            }
        }
        poseStack.popPose();

        // Flushing here draws the ghost during this stage instead of leaving the quads queued in
        // the shared buffer source.
        bufferSource.endBatch(RenderType.debugQuads());
    }

    /**
     * Follows the same flow as renderArmor but uses the entity planner; it reuses
     * renderArmorPixels because both planners yield ModelQuad panels and 64 by 64 pixel arrays.
     */
    private static void renderEntity(
        RenderLevelStageEvent event,
        Minecraft minecraft,
        Decal decal,
        EntityDecalPlanner.Target target) {
        List<EntityDecalFragment> fragments = EntityDecalPlanner.fragments(
            decal,
            target,
            DecalClient.rotation(),
            DecalClient.mirrored(),
            DecalClient.verticalMirrored());
        if (fragments.isEmpty()) {
            return;
        }

        Vec3 cameraPos = event.getCamera().getPosition();
        if (cameraPos.distanceToSqr(target.entity().position()) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());

        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        Matrix4f matrix = poseStack.last().pose();
        for (EntityDecalFragment fragment : fragments) {
            LivingEntityPaintModel.ModelQuad quad = EntityDecalPlanner.quadByPanelId(target.quads(), fragment.panelId());
            if (quad != null) {
                renderArmorPixels(matrix, consumer, quad, fragment.pixels());
            }
        }
        poseStack.popPose();

        bufferSource.endBatch(RenderType.debugQuads());
    }

    /**
     * Needs an EaselBlockEntity at the target position and returns otherwise; no camera distance
     * cut-off is applied on this path.
     */
    private static void renderEasel(
        RenderLevelStageEvent event,
        Minecraft minecraft,
        Decal decal,
        DecalClient.PlacementTarget target) {
        if (!(minecraft.level.getBlockEntity(target.pos()) instanceof EaselBlockEntity easel)) {
            return;
        }

        // The easel's hasTile predicate lets the planner drop cells that have no tile. The
        // horizontal mirror comes from horizontalMirrorFor(target), not from the global mirrored
        // flag used for armor.
        List<EaselDecalFragment> fragments = DecalEaselPlacement.fragments(
            decal,
            target.cellX(),
            target.cellY(),
            target.anchorPixel(),
            DecalClient.rotation(),
            DecalClient.horizontalMirrorFor(target),
            DecalClient.verticalMirrored(),
            easel::hasTile);
        if (fragments.isEmpty()) {
            return;
        }

        Vec3 cameraPos = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());

        poseStack.pushPose();
        // Moves the origin to the easel block's corner relative to the camera, so surface
        // positions are block-local.
        poseStack.translate(
            target.pos().getX() - cameraPos.x,
            target.pos().getY() - cameraPos.y,
            target.pos().getZ() - cameraPos.z);
        Matrix4f matrix = poseStack.last().pose();
        for (EaselDecalFragment fragment : fragments) {
            // The surface is rebuilt from the current block state for each fragment's cell, so
            // every cell gets its own placement on the easel.
            renderEaselPixels(
                matrix,
                consumer,
                EaselPaintTargetHelper.surface(minecraft.level.getBlockState(target.pos()), fragment.cellX(), fragment.cellY(), OFFSET),
                fragment.pixels());
        }
        poseStack.popPose();

        bufferSource.endBatch(RenderType.debugQuads());
    }

    /**
     * Plans fragments across neighbouring blocks using the target's u and v step values. The
     * predicate accepts a position and face only when the block is not air and DecalSurfaceTarget
     * reports at least one paint surface there.
     */
    private static void renderBlock(
        RenderLevelStageEvent event,
        Minecraft minecraft,
        Decal decal,
        DecalClient.PlacementTarget target) {
        List<DecalPlacement.Fragment> fragments = DecalPlacement.fragments(
            decal,
            target.pos(),
            target.storageFace(),
            target.anchorPixel(),
            DecalClient.rotation(),
            DecalClient.horizontalMirrorFor(target),
            DecalClient.verticalMirrored(),
            target.uStep(),
            target.vStep(),
            (pos, face) -> !minecraft.level.getBlockState(pos).isAir()
                && DecalSurfaceTarget.surfacesForFace(
                    minecraft.level,
                    pos,
                    face,
                    event.getPartialTick().getGameTimeDeltaPartialTick(false)).length > 0);
        if (fragments.isEmpty()) {
            return;
        }

        Vec3 cameraPos = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());

        // Each fragment is checked against air again before drawing, then translated to its own
        // block corner because surfaces are block-local. A face may expose several surfaces, and
        // all of them draw from the same pixel array.
        for (DecalPlacement.Fragment fragment : fragments) {
            if (minecraft.level.getBlockState(fragment.pos()).isAir()) {
                continue;
            }
            PaintSurface[] surfaces = DecalSurfaceTarget.surfacesForFace(
                minecraft.level,
                fragment.pos(),
                fragment.face(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
            poseStack.pushPose();
            poseStack.translate(
                fragment.pos().getX() - cameraPos.x,
                fragment.pos().getY() - cameraPos.y,
                fragment.pos().getZ() - cameraPos.z);
            for (PaintSurface surface : surfaces) {
                renderPixels(poseStack.last().pose(), consumer, surface, fragment.pixels());
            }
            poseStack.popPose();
        }

        bufferSource.endBatch(RenderType.debugQuads());
    }

    /**
     * Resolves the sub-level object by id and returns when it is not found; fragments are planned
     * with the sub-level's own block positions and paintability checks.
     */
    private static void renderSable(
        RenderLevelStageEvent event,
        Minecraft minecraft,
        Decal decal,
        DecalClient.PlacementTarget target) {
        Object subLevel = SablePaintHelper.subLevelById(minecraft.level, target.subLevelId());
        if (subLevel == null) {
            return;
        }

        List<DecalPlacement.Fragment> fragments = DecalPlacement.fragments(
            decal,
            target.pos(),
            target.storageFace(),
            target.anchorPixel(),
            DecalClient.rotation(),
            DecalClient.horizontalMirrorFor(target),
            DecalClient.verticalMirrored(),
            target.uStep(),
            target.vStep(),
            (pos, face) -> DecalSableTarget.hasPaintableBlock(subLevel, minecraft.level, pos)
                && SablePaintHelper.paintSurfaces(subLevel, minecraft.level, pos, face).length > 0);
        if (fragments.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cameraPos = event.getCamera().getPosition();
        // Distance is measured from the world position of the target block's centre; a null result
        // from globalPosition also cancels the draw.
        Vec3 targetPos = SablePaintHelper.globalPosition(subLevel, Vec3.atCenterOf(target.pos()), partialTick);
        if (targetPos == null || cameraPos.distanceToSqr(targetPos) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());

        poseStack.pushPose();
        // Only the camera offset goes on the matrix, because emitSableVertex converts each vertex
        // into world space on its own, so the pose stack never carries the sub-level's transform.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        Matrix4f matrix = poseStack.last().pose();

        for (DecalPlacement.Fragment fragment : fragments) {
            if (!DecalSableTarget.hasPaintableBlock(subLevel, minecraft.level, fragment.pos())) {
                continue;
            }
            PaintSurface[] surfaces = SablePaintHelper.paintSurfaces(
                subLevel, minecraft.level, fragment.pos(), fragment.face());
            for (PaintSurface surface : surfaces) {
                renderSablePixels(matrix, consumer, subLevel, fragment, surface, partialTick);
            }
        }

        poseStack.popPose();
        bufferSource.endBatch(RenderType.debugQuads());
    }

    /**
     * Draws fragments on blocks carried by a contraption entity. The pose stack is built in two
     * layers: the entity's interpolated position plus its own local transform, then a per-fragment
     * translation to the block inside it.
     */
    private static void renderContraption(
        RenderLevelStageEvent event,
        Minecraft minecraft,
        Decal decal,
        DecalClient.PlacementTarget target) {
        Entity contraption = minecraft.level.getEntity(target.entityId());
        if (contraption == null || !CreateContraptionPaintHelper.isContraptionEntity(contraption)) {
            return;
        }

        // Without a public applyLocalTransforms method on the entity's class, contraption-local
        // blocks cannot be placed, so nothing is drawn.
        Optional<Method> transform = localTransform(contraption);
        if (transform.isEmpty()) {
            return;
        }

        List<DecalPlacement.Fragment> fragments = DecalPlacement.fragments(
            decal,
            target.pos(),
            target.storageFace(),
            target.anchorPixel(),
            DecalClient.rotation(),
            DecalClient.horizontalMirrorFor(target),
            DecalClient.verticalMirrored(),
            target.uStep(),
            target.vStep(),
            (pos, face) -> DecalContraptionTarget.hasPaintableBlock(contraption, pos)
                && CreateContraptionPaintHelper.paintSurfaces(contraption, pos, face).length > 0);
        if (fragments.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cameraPos = event.getCamera().getPosition();
        // Uses the interpolated position rather than the raw one, so the ghost stays in step with
        // the contraption's rendered motion between ticks.
        Vec3 contraptionPos = interpolatedPosition(contraption, partialTick);
        if (cameraPos.distanceToSqr(contraptionPos) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());

        poseStack.pushPose();
        poseStack.translate(
            contraptionPos.x - cameraPos.x,
            contraptionPos.y - cameraPos.y,
            contraptionPos.z - cameraPos.z);
        // The reflective call adds the contraption's own transform on top of the translation. If
        // the call fails, the pushed pose is popped and the batch flushed before returning, so the
        // stack stays balanced.
        if (!applyLocalTransform(contraption, transform.get(), poseStack, partialTick)) {
            poseStack.popPose();
            bufferSource.endBatch(RenderType.debugQuads());
            return;
        }

        for (DecalPlacement.Fragment fragment : fragments) {
            if (!DecalContraptionTarget.hasPaintableBlock(contraption, fragment.pos())) {
                continue;
            }
            PaintSurface[] surfaces = CreateContraptionPaintHelper.paintSurfaces(
                contraption, fragment.pos(), fragment.face());
            poseStack.pushPose();
            // Block positions are contraption-local, so each fragment is offset inside the already
            // transformed frame.
            poseStack.translate(fragment.pos().getX(), fragment.pos().getY(), fragment.pos().getZ());
            for (PaintSurface surface : surfaces) {
                renderPixels(poseStack.last().pose(), consumer, surface, fragment.pixels());
            }
            poseStack.popPose();
        }

        poseStack.popPose();
        bufferSource.endBatch(RenderType.debugQuads());
    }

    /**
     * Same row-run walk as renderPixels, but each run goes to renderSableRun so its corners are
     * mapped into world space vertex by vertex.
     */
    private static void renderSablePixels(
        Matrix4f matrix,
        VertexConsumer consumer,
        Object subLevel,
        DecalPlacement.Fragment fragment,
        PaintSurface surface,
        float partialTick) {
        // The surface's u,v bounds, converted to pixel columns and rows, restrict the walk to the
        // part of the 64 by 64 grid this surface covers; an empty range draws nothing.
        int uStart = pixelFloor(surface.minU());
        int uEnd = pixelCeil(surface.maxU());
        int vStart = pixelFloor(surface.minV());
        int vEnd = pixelCeil(surface.maxV());
        if (uStart >= uEnd || vStart >= vEnd) {
            return;
        }

        for (int y = vStart; y < vEnd; y++) {
            int previousColor = 0;
            int runStart = -1;
            for (int x = uStart; x < uEnd; x++) {
                int color = ghostColor(fragment.pixels()[FacePaint.index(x, y)]);
                if (color != 0 && !pixelMayTouchSurface(surface, x, y)) {
                    color = 0;
                }
                if (color != previousColor) {
                    if (previousColor != 0) {
                        renderSableRun(matrix, consumer, subLevel, fragment, surface, runStart, y, x, y + 1, previousColor, partialTick);
                    }
                    previousColor = color;
                    runStart = color == 0 ? -1 : x;
                }
            }
            if (previousColor != 0) {
                renderSableRun(matrix, consumer, subLevel, fragment, surface, runStart, y, uEnd, y + 1, previousColor, partialTick);
            }
        }
    }

    /**
     * Draws one surface's share of a face's pixels in the current pose. For example, minU 0.1 and
     * maxU 0.5 give columns 6 up to, but not including, 32.
     */
    private static void renderPixels(Matrix4f matrix, VertexConsumer consumer, PaintSurface surface, int[] pixels) {
        int uStart = pixelFloor(surface.minU());
        int uEnd = pixelCeil(surface.maxU());
        int vStart = pixelFloor(surface.minV());
        int vEnd = pixelCeil(surface.maxV());
        if (uStart >= uEnd || vStart >= vEnd) {
            return;
        }

        // Within a row, neighbouring pixels with the same ghost colour become one run and colour 0
        // marks a gap. For example, A A B 0 A from x=0 to uEnd=5 draws [0,2) A, [2,3) B and,
        // through the check after the loop, [4,5) A.
        for (int y = vStart; y < vEnd; y++) {
            int previousColor = 0;
            int runStart = -1;
            for (int x = uStart; x < uEnd; x++) {
                int color = ghostColor(pixels[FacePaint.index(x, y)]);
                // On triangular surfaces, a pixel lying wholly on the cut-off side is forced to 0,
                // so it ends the current run instead of stretching it across the missing part.
                if (color != 0 && !pixelMayTouchSurface(surface, x, y)) {
                    color = 0;
                }
                if (color != previousColor) {
                    if (previousColor != 0) {
                        renderRun(matrix, consumer, surface, runStart, y, x, y + 1, previousColor);
                    }
                    previousColor = color;
                    runStart = color == 0 ? -1 : x;
                }
            }
            // A run still open at the row's end is closed at uEnd, not at the last pixel index.
            if (previousColor != 0) {
                renderRun(matrix, consumer, surface, runStart, y, uEnd, y + 1, previousColor);
            }
        }
    }

    /**
     * Walks the whole 64 by 64 grid with no surface bounds or triangle test and passes each run to
     * renderArmorRun; the pixel array must cover 64 by 64 cells indexed by FacePaint.index.
     */
    private static void renderArmorPixels(Matrix4f matrix, VertexConsumer consumer, LivingEntityPaintModel.ModelQuad quad, int[] pixels) {
        for (int y = 0; y < 64; y++) {
            int previousColor = 0;
            int runStart = -1;
            for (int x = 0; x < 64; x++) {
                int color = ghostColor(pixels[FacePaint.index(x, y)]);
                if (color != previousColor) {
                    if (previousColor != 0) {
                        renderArmorRun(matrix, consumer, quad, runStart, y, x, y + 1, previousColor);
                    }
                    previousColor = color;
                    runStart = color == 0 ? -1 : x;
                }
            }
            if (previousColor != 0) {
                renderArmorRun(matrix, consumer, quad, runStart, y, 64, y + 1, previousColor);
            }
        }
    }

    /**
     * Walks the full 64 by 64 grid like renderArmorPixels, but places each run through an easel
     * surface via renderEaselRun.
     */
    private static void renderEaselPixels(Matrix4f matrix, VertexConsumer consumer, PaintSurface surface, int[] pixels) {
        for (int y = 0; y < 64; y++) {
            int previousColor = 0;
            int runStart = -1;
            for (int x = 0; x < 64; x++) {
                int color = ghostColor(pixels[FacePaint.index(x, y)]);
                if (color != previousColor) {
                    if (previousColor != 0) {
                        renderEaselRun(matrix, consumer, surface, runStart, y, x, y + 1, previousColor);
                    }
                    previousColor = color;
                    runStart = color == 0 ? -1 : x;
                }
            }
            if (previousColor != 0) {
                renderEaselRun(matrix, consumer, surface, runStart, y, 64, y + 1, previousColor);
            }
        }
    }

    /**
     * Keeps the RGB bits and caps alpha: 0xFF336699 becomes 0x84336699, while 0x40336699 is
     * unchanged. Alpha 0 returns 0, so 0 always means no pixel, because any visible pixel keeps a
     * nonzero alpha byte.
     */
    private static int ghostColor(int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0) {
            return 0;
        }
        return (argb & 0x00FFFFFF) | (Math.min(alpha, MAX_ALPHA) << 24);
    }

    /**
     * Turns one pixel run into sable-space geometry: a quad whose vertex order depends on the
     * face, or a clipped triangle fan on triangular surfaces.
     */
    private static void renderSableRun(
        Matrix4f matrix,
        VertexConsumer consumer,
        Object subLevel,
        DecalPlacement.Fragment fragment,
        PaintSurface surface,
        int x0,
        int y0,
        int x1,
        int y1,
        int argb,
        float partialTick) {
        // Pixel edges become fractions of the 64-pixel face: a run from x=8 to x=12 spans u 0.125
        // to 0.1875.
        float u0 = x0 / 64.0F;
        float v0 = y0 / 64.0F;
        float u1 = x1 / 64.0F;
        float v1 = y1 / 64.0F;
        if (u0 >= u1 || v0 >= v1) {
            return;
        }
        // On a triangular surface the rectangle is clipped to the kept half and emitted as a fan
        // instead of a single quad.
        if (isTriangleAtMinU(surface)) {
            renderTriangleSableRun(matrix, consumer, subLevel, fragment, surface, u0, v0, u1, v1, argb, partialTick);
            return;
        }

        // UP, NORTH and EAST faces emit the corners in the reverse cyclic order from the other
        // faces.
        if (usesFlippedWinding(surface.face())) {
            emitSableVertex(matrix, consumer, subLevel, fragment, surface, u0, v0, argb, partialTick);
            emitSableVertex(matrix, consumer, subLevel, fragment, surface, u0, v1, argb, partialTick);
            emitSableVertex(matrix, consumer, subLevel, fragment, surface, u1, v1, argb, partialTick);
            emitSableVertex(matrix, consumer, subLevel, fragment, surface, u1, v0, argb, partialTick);
        } else {
            emitSableVertex(matrix, consumer, subLevel, fragment, surface, u0, v0, argb, partialTick);
            emitSableVertex(matrix, consumer, subLevel, fragment, surface, u1, v0, argb, partialTick);
            emitSableVertex(matrix, consumer, subLevel, fragment, surface, u1, v1, argb, partialTick);
            emitSableVertex(matrix, consumer, subLevel, fragment, surface, u0, v1, argb, partialTick);
        }
    }

    /**
     * Non-sable counterpart of renderSableRun: the same rectangle, triangle and winding handling,
     * with vertices placed in the current pose.
     */
    private static void renderRun(Matrix4f matrix, VertexConsumer consumer, PaintSurface surface, int x0, int y0, int x1, int y1, int argb) {
        float u0 = x0 / 64.0F;
        float v0 = y0 / 64.0F;
        float u1 = x1 / 64.0F;
        float v1 = y1 / 64.0F;
        if (u0 >= u1 || v0 >= v1) {
            return;
        }
        if (isTriangleAtMinU(surface)) {
            renderTriangleRun(matrix, consumer, surface, u0, v0, u1, v1, argb);
            return;
        }

        if (usesFlippedWinding(surface.face())) {
            emitVertex(matrix, consumer, surface, u0, v0, argb);
            emitVertex(matrix, consumer, surface, u0, v1, argb);
            emitVertex(matrix, consumer, surface, u1, v1, argb);
            emitVertex(matrix, consumer, surface, u1, v0, argb);
        } else {
            emitVertex(matrix, consumer, surface, u0, v0, argb);
            emitVertex(matrix, consumer, surface, u1, v0, argb);
            emitVertex(matrix, consumer, surface, u1, v1, argb);
            emitVertex(matrix, consumer, surface, u0, v1, argb);
        }
    }

    /**
     * Always emits the four corners in one order; model quads get no triangle clipping or per-face
     * winding.
     */
    private static void renderArmorRun(Matrix4f matrix, VertexConsumer consumer, LivingEntityPaintModel.ModelQuad quad, int x0, int y0, int x1, int y1, int argb) {
        float u0 = x0 / 64.0F;
        float v0 = y0 / 64.0F;
        float u1 = x1 / 64.0F;
        float v1 = y1 / 64.0F;
        if (u0 >= u1 || v0 >= v1) {
            return;
        }

        emitArmorVertex(matrix, consumer, quad, u0, v0, argb);
        emitArmorVertex(matrix, consumer, quad, u1, v0, argb);
        emitArmorVertex(matrix, consumer, quad, u1, v1, argb);
        emitArmorVertex(matrix, consumer, quad, u0, v1, argb);
    }

    /**
     * Like renderArmorRun, it uses a fixed corner order with no triangle or winding handling, but
     * it places points through the easel surface.
     */
    private static void renderEaselRun(Matrix4f matrix, VertexConsumer consumer, PaintSurface surface, int x0, int y0, int x1, int y1, int argb) {
        float u0 = x0 / 64.0F;
        float v0 = y0 / 64.0F;
        float u1 = x1 / 64.0F;
        float v1 = y1 / 64.0F;
        if (u0 >= u1 || v0 >= v1) {
            return;
        }

        emitVertex(matrix, consumer, surface, u0, v0, argb);
        emitVertex(matrix, consumer, surface, u1, v0, argb);
        emitVertex(matrix, consumer, surface, u1, v1, argb);
        emitVertex(matrix, consumer, surface, u0, v1, argb);
    }

    /**
     * Clips the run rectangle against the surface's triangle and sends the resulting polygon as a
     * fan of degenerate quads through emitSableVertex; fewer than three points means nothing is
     * left to draw.
     */
    private static void renderTriangleSableRun(
        Matrix4f matrix,
        VertexConsumer consumer,
        Object subLevel,
        DecalPlacement.Fragment fragment,
        PaintSurface surface,
        float u0,
        float v0,
        float u1,
        float v1,
        int argb,
        float partialTick) {
        ArrayList<float[]> polygon = clippedTrianglePolygon(surface, u0, v0, u1, v1);
        if (polygon.size() < 3) {
            return;
        }

        boolean flippedWinding = usesFlippedWinding(surface.face());
        // Fan triangulation; each triangle is sent as a quad with its last vertex repeated.
        for (int i = 1; i + 1 < polygon.size(); i++) {
            float[] a = polygon.get(0);
            float[] b = polygon.get(i);
            float[] c = polygon.get(i + 1);
            if (flippedWinding) {
                emitSableVertex(matrix, consumer, subLevel, fragment, surface, a[0], a[1], argb, partialTick);
                emitSableVertex(matrix, consumer, subLevel, fragment, surface, c[0], c[1], argb, partialTick);
                emitSableVertex(matrix, consumer, subLevel, fragment, surface, b[0], b[1], argb, partialTick);
                emitSableVertex(matrix, consumer, subLevel, fragment, surface, b[0], b[1], argb, partialTick);
            } else {
                emitSableVertex(matrix, consumer, subLevel, fragment, surface, a[0], a[1], argb, partialTick);
                emitSableVertex(matrix, consumer, subLevel, fragment, surface, b[0], b[1], argb, partialTick);
                emitSableVertex(matrix, consumer, subLevel, fragment, surface, c[0], c[1], argb, partialTick);
                emitSableVertex(matrix, consumer, subLevel, fragment, surface, c[0], c[1], argb, partialTick);
            }
        }
    }

    /**
     * Non-sable form of renderTriangleSableRun, emitting through emitVertex in the current pose.
     */
    private static void renderTriangleRun(
        Matrix4f matrix,
        VertexConsumer consumer,
        PaintSurface surface,
        float u0,
        float v0,
        float u1,
        float v1,
        int argb) {
        ArrayList<float[]> polygon = clippedTrianglePolygon(surface, u0, v0, u1, v1);
        if (polygon.size() < 3) {
            return;
        }

        boolean flippedWinding = usesFlippedWinding(surface.face());
        // Fan triangulation; each triangle is sent as a quad with its last vertex repeated.
        for (int i = 1; i + 1 < polygon.size(); i++) {
            float[] a = polygon.get(0);
            float[] b = polygon.get(i);
            float[] c = polygon.get(i + 1);
            if (flippedWinding) {
                emitVertex(matrix, consumer, surface, a[0], a[1], argb);
                emitVertex(matrix, consumer, surface, c[0], c[1], argb);
                emitVertex(matrix, consumer, surface, b[0], b[1], argb);
                emitVertex(matrix, consumer, surface, b[0], b[1], argb);
            } else {
                emitVertex(matrix, consumer, surface, a[0], a[1], argb);
                emitVertex(matrix, consumer, surface, b[0], b[1], argb);
                emitVertex(matrix, consumer, surface, c[0], c[1], argb);
                emitVertex(matrix, consumer, surface, c[0], c[1], argb);
            }
        }
    }

    /**
     * Lists the run rectangle's corners in order (u0,v0), (u1,v0), (u1,v1), (u0,v1) and clips them
     * against the triangle's diagonal.
     */
    private static ArrayList<float[]> clippedTrianglePolygon(
        PaintSurface surface,
        float u0,
        float v0,
        float u1,
        float v1) {
        ArrayList<float[]> polygon = new ArrayList<>(4);
        polygon.add(new float[] {u0, v0});
        polygon.add(new float[] {u1, v0});
        polygon.add(new float[] {u1, v1});
        polygon.add(new float[] {u0, v1});
        return clipTriangleAtMinU(surface, polygon);
    }

    /**
     * Single-edge Sutherland–Hodgman clip: it walks each edge from the previous point to the
     * current one, adds the crossing point when the edge changes side, and keeps inside points.
     * For example, on a surface with bounds 0..1, the square u 0.5..0.75, v 0.375..0.625 has
     * values 0.125, 0.375, 0.125 and -0.125. The outside corner is replaced by (0.5,0.5) and
     * (0.625,0.625), leaving a five-point polygon.
     */
    private static ArrayList<float[]> clipTriangleAtMinU(PaintSurface surface, ArrayList<float[]> polygon) {
        ArrayList<float[]> clipped = new ArrayList<>(polygon.size() + 1);
        for (int i = 0; i < polygon.size(); i++) {
            float[] current = polygon.get(i);
            float[] previous = polygon.get((i + polygon.size() - 1) % polygon.size());
            double currentValue = triangleClipValue(surface, current[0], current[1]);
            double previousValue = triangleClipValue(surface, previous[0], previous[1]);
            // The small negative tolerance keeps points lying on the diagonal, which rounding
            // could otherwise push just outside.
            boolean currentInside = currentValue >= -1.0E-6;
            boolean previousInside = previousValue >= -1.0E-6;
            if (currentInside != previousInside) {
                clipped.add(interpolateUv(previous, current, previousValue, currentValue));
            }
            if (currentInside) {
                clipped.add(current);
            }
        }
        return clipped;
    }

    /**
     * Finds where the edge from a to b crosses value 0 from the ratio of the signed values: -0.125
     * and 0.125 give t 0.5, the midpoint. Callers pass one point on each side, so the denominator
     * is never zero.
     */
    private static float[] interpolateUv(float[] a, float[] b, double aValue, double bValue) {
        double t = aValue / (aValue - bValue);
        return new float[] {
            (float) (a[0] + ((double) b[0] - a[0]) * t),
            (float) (a[1] + ((double) b[1] - a[1]) * t)
        };
    }

    /**
     * Normalises u and v to 0..1 within the surface's own bounds and returns uT minus vT; the clip
     * keeps the side where the result is at least 0. A bound range under 1e-9 is treated as 0.5 to
     * avoid dividing by zero. For example, bounds 0..1 and (0.75, 0.375) give 0.375.
     */
    private static double triangleClipValue(PaintSurface surface, float u, float v) {
        double uRange = surface.maxU() - surface.minU();
        double vRange = surface.maxV() - surface.minV();
        double uT = uRange < 1.0E-9D ? 0.5D : (u - surface.minU()) / uRange;
        double vT = vRange < 1.0E-9D ? 0.5D : (v - surface.minV()) / vRange;
        return uT - vT;
    }

    /**
     * Keeps a pixel if any of three corners is on the kept side. With positive ranges, the
     * unchecked corner (u0,v1) has the smallest uT minus vT, so it cannot be the only corner
     * inside.
     */
    private static boolean pixelMayTouchSurface(PaintSurface surface, int x, int y) {
        if (!isTriangleAtMinU(surface)) {
            return true;
        }
        float u0 = x / 64.0F;
        float v0 = y / 64.0F;
        float u1 = (x + 1) / 64.0F;
        float v1 = (y + 1) / 64.0F;
        return triangleClipValue(surface, u1, v0) >= -1.0E-6
            || triangleClipValue(surface, u1, v1) >= -1.0E-6
            || triangleClipValue(surface, u0, v0) >= -1.0E-6;
    }

    /**
     * Treats the surface as a triangle when p00 and p01 coincide (squared distance under 1e-9); a
     * null p00, p01 or p11 makes it an ordinary quad.
     */
    private static boolean isTriangleAtMinU(PaintSurface surface) {
        return surface.p00() != null
            && surface.p01() != null
            && surface.p11() != null
            && surface.p00().distanceToSqr(surface.p01()) < 1.0E-9D;
    }

    /**
     * Floor for the start and ceil for the end so partly covered pixels are included: 0.1 times 64
     * = 6.4 gives start column 6 and end column 7.
     */
    private static int pixelFloor(double value) {
        int pixel = (int) Math.floor(clamp01(value) * 64.0);
        return Math.max(0, Math.min(64, pixel));
    }

    private static int pixelCeil(double value) {
        int pixel = (int) Math.ceil(clamp01(value) * 64.0);
        return Math.max(0, Math.min(64, pixel));
    }

    /**
     * A non-finite value becomes 0, so a NaN or infinite max bound yields end 0, an empty range,
     * and an early return in the caller.
     */
    private static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Maps u,v to a block-local position, shifts it by the fragment's block position into
     * sub-level coordinates, then converts it with SablePaintHelper.globalPosition; when that
     * returns null the vertex is not added.
     */
    private static void emitSableVertex(
        Matrix4f matrix,
        VertexConsumer consumer,
        Object subLevel,
        DecalPlacement.Fragment fragment,
        PaintSurface surface,
        float u,
        float v,
        int argb,
        float partialTick) {
        Vec3 local = surface.localPosition(u, v, OFFSET)
            .add(fragment.pos().getX(), fragment.pos().getY(), fragment.pos().getZ());
        Vec3 world = SablePaintHelper.globalPosition(subLevel, local, partialTick);
        if (world == null) {
            return;
        }
        consumer.addVertex(matrix, (float) world.x, (float) world.y, (float) world.z).setColor(argb);
    }

    /**
     * The position is relative to the current pose origin, which callers have set to the block or
     * easel corner.
     */
    private static void emitVertex(
        Matrix4f matrix,
        VertexConsumer consumer,
        PaintSurface surface,
        float u,
        float v,
        int argb) {
        Vec3 position = surface.localPosition(u, v, OFFSET);
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z).setColor(argb);
    }

    /**
     * Positions come straight from the model quad, with only the camera-relative matrix applied.
     */
    private static void emitArmorVertex(
        Matrix4f matrix,
        VertexConsumer consumer,
        LivingEntityPaintModel.ModelQuad quad,
        float u,
        float v,
        int argb) {
        Vec3 position = quad.position(u, v, OFFSET);
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z).setColor(argb);
    }

    /**
     * Selects the faces that need reversed vertex order in renderRun and renderSableRun.
     */
    private static boolean usesFlippedWinding(Direction face) {
        return face == Direction.UP || face == Direction.NORTH || face == Direction.EAST;
    }

    /**
     * Looks up the transform method once per concrete entity class through the shared cache.
     */
    private static Optional<Method> localTransform(Entity contraption) {
        return LOCAL_TRANSFORM_METHODS.computeIfAbsent(contraption.getClass(), DecalGhostRenderer::findLocalTransform);
    }

    /**
     * getMethod finds only public methods, inherited ones included; a class without a matching
     * signature yields Optional.empty.
     */
    private static Optional<Method> findLocalTransform(Class<?> type) {
        try {
            return Optional.of(type.getMethod("applyLocalTransforms", PoseStack.class, float.class));
        } catch (NoSuchMethodException ignored) {
            return Optional.empty();
        }
    }

    /**
     * An IllegalAccessException or an exception thrown inside the method is caught and reported as
     * false, so the caller can unwind its pose.
     */
    private static boolean applyLocalTransform(Entity contraption, Method method, PoseStack poseStack, float partialTick) {
        try {
            method.invoke(contraption, poseStack, partialTick);
            return true;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }

    /**
     * Blends the previous tick's position toward the current one: with xOld 10, x 14 and
     * partialTick 0.25, x becomes 11.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        return new Vec3(x, y, z);
    }
}
