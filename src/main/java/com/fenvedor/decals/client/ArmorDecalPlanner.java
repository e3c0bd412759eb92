/*
 * Turns a decal stamp aimed at a worn armor piece into per-panel 64×64 paint buffers.
 * targetForLook resolves the looked-at armor panel and captures the model quads of that slot, then
 * fragments unfolds neighbouring quads into one flat plane around the hit panel, so a stamp that
 * overflows a panel edge carries on across adjacent panels. Each stamp pixel is resampled from the
 * rotated, mirrored and scaled decal and positioned around the hit pixel. It is then located in
 * whichever unfolded panel contains it and written into that panel's buffer. The Target returned
 * by targetForLook is the input fragments needs.
 */
package com.fenvedor.decals.client;

import com.fenvedor.FacePaint;
import com.fenvedor.client.ArmorPaintModel;
import com.fenvedor.client.LivingEntityPaintModel.ModelQuad;
import com.fenvedor.decals.ArmorDecalFragment;
import com.fenvedor.decals.Decal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ArmorDecalPlanner {
    /**
     * Stamps are drawn at three quarters of the decal's size, so a 16-pixel side becomes
     * round(12.0) = 12; scaledSize never lets a side drop below 1.
     */
    private static final double STAMP_SCALE               = 0.75;
    /**
     * Corners of two quads count as shared when they lie within 0.05 model units of each other
     * (0.05² = 0.0025).
     */
    private static final double EDGE_MATCH_DISTANCE_SQR   = 0.0025;
    /**
     * Resolved once at class load, and null if ArmorPaintModel declares no
     * captureQuads(LivingEntity, EquipmentSlot, float); captureQuads then yields no quads and
     * targetForLook finds no target.
     */
    private static final Method CAPTURE_QUADS             = findCaptureQuads();

    private ArmorDecalPlanner() {}

    /**
     * Returns null when there is no world or player, nothing is hit within the player's
     * interaction range, a block is hit before the armor, or the captured quads hold none with the
     * hit's panel id.
     */
    public static Target targetForLook(Minecraft minecraft, float partialTick) {
        if (minecraft.level == null || minecraft.player == null) return null;
        double range = minecraft.player.entityInteractionRange();
        ArmorPaintModel.Hit hit = ArmorPaintModel.findHit(minecraft.player, range, partialTick);
        if (hit != null && !ArmorPaintModel.isBlockedByBlockHit(minecraft.player, hit, range, partialTick)) {
            List<ModelQuad> quads = captureQuads(hit.entity(), hit.slot(), partialTick);
            ModelQuad quad = quadByPanelId(quads, hit.panelId());
            return quad == null ? null : new Target(hit.entity(), hit.slot(), hit.face(),
                    hit.panelId(), hit.pixel(), hit.distanceSqr(), quad, quads);
        }
        return null;
    }

    public static List<ArmorDecalFragment> fragments(Decal decal, Target target, int rotation, boolean mirrorX) {
        return fragments(decal, target, rotation, mirrorX, false);
    }

    public static List<ArmorDecalFragment> fragments(Decal decal, Target target, int rotation, boolean mirrorX, boolean mirrorY) {
        // The pixel is an index into a 64×64 panel, so only 0..4095 are usable anchors.
        if (decal == null || target == null || target.pixel() < 0 || target.pixel() >= 4096)
            return List.of();

        // floorMod folds negative values too, so a rotation of -1 becomes 3 quarter turns.
        int turns      = Math.floorMod(rotation, 4);
        int sourceW    = decal.width();
        int sourceH    = decal.height();
        // One or three turns swap the sides: a 16×8 decal turned once spans 8×16, which the scale
        // makes 6×12, centred with halfW 3 and halfH 6.
        int effectiveW = rotatedWidth(sourceW, sourceH, turns);
        int effectiveH = rotatedHeight(sourceW, sourceH, turns);
        int finalW     = scaledSize(effectiveW);
        int finalH     = scaledSize(effectiveH);
        int halfW      = finalW / 2;
        int halfH      = finalH / 2;
        // Column and row of the hit pixel; the first frame maps plane coordinates one to one onto
        // these pixel positions.
        int baseX      = target.pixel() % 64;
        int baseY      = target.pixel() / 64;

        List<QuadFrame> frames = buildFrames(target);
        if (frames.isEmpty()) return List.of();

        Map<PanelKey, int[]> buffers = new LinkedHashMap<>();
        int[] pixels = decal.pixels();
        for (int y = 0; y < finalH; y++) {
            for (int x = 0; x < finalW; x++) {
                // Nearest-neighbour resampling runs in rotated space, mirroring flips within that
                // space, and only then is the rotation undone to find the source pixel, so
                // mirroring acts on the stamp as it appears after rotation.
                int tx = sampleCoordinate(x, finalW, effectiveW);
                int ty = sampleCoordinate(y, finalH, effectiveH);
                if (mirrorX) tx = effectiveW - 1 - tx;
                if (mirrorY) ty = effectiveH - 1 - ty;
                SourcePixel source = sourcePixel(tx, ty, sourceW, sourceH, turns);
                int color = pixels[source.y() * sourceW + source.x()];
                // Pixels with a zero alpha byte are skipped, so they never overwrite existing
                // paint in the buffers.
                if ((color >>> 24) == 0) continue;
                // The pixel's centre (+0.5) is placed, offset so the stamp is centred on the hit
                // pixel; points that fall in no unfolded panel are dropped.
                PlacedPixel placed = placePixel(frames, baseX + x - halfW + 0.5, baseY + y - halfH + 0.5);
                if (placed == null) continue;
                // Each face and panel pair gets its own 4096-entry buffer on first use; untouched
                // entries stay 0, and a later pixel landing on the same slot overwrites an earlier
                // one.
                buffers.computeIfAbsent(new PanelKey(placed.face(), placed.panelId()), ignored -> new int[4096])[placed.pixel()] = color;
            }
        }

        // LinkedHashMap keeps insertion order, so fragments come out in the order their panels
        // first received a pixel.
        List<ArmorDecalFragment> result = new ArrayList<>(buffers.size());
        for (Map.Entry<PanelKey, int[]> entry : buffers.entrySet())
            result.add(new ArmorDecalFragment(entry.getKey().face(), entry.getKey().panelId(), entry.getValue()));
        return result;
    }

    /**
     * Linear scan returning the first quad with that id, or null when none matches.
     */
    public static ModelQuad quadByPanelId(List<ModelQuad> quads, int panelId) {
        for (ModelQuad quad : quads) {
            if (quad.panelId() == panelId) return quad;
        }
        return null;
    }

    /**
     * Frames are tried in breadth-first order from the hit panel, so where unfolded panels
     * overlap, the one placed earlier wins. Local coordinates in [0,1) are scaled to 0..63;
     * clamping just below 1 and the min(63) keep rounding from reaching 64.
     */
    private static PlacedPixel placePixel(List<QuadFrame> frames, double x, double y) {
        for (QuadFrame frame : frames) {
            LocalUv local = frame.localUv(x, y);
            if (local == null) continue;
            int u = Math.min(63, (int) (Mth.clamp(local.u(), 0.0, Math.nextDown(1.0)) * 64.0));
            int v = Math.min(63, (int) (Mth.clamp(local.v(), 0.0, Math.nextDown(1.0)) * 64.0));
            return new PlacedPixel(faceFor(frame.quad()), frame.quad().panelId(), FacePaint.index(u, v));
        }
        return null;
    }

    /**
     * Unfolds the quads breadth-first from the hit quad, whose frame has origin (0,0) and axes
     * (64,0) and (0,64). For each edge of a placed frame, the first unplaced quad with an edge
     * sharing both corners in 3D is laid flat beyond that edge. Each quad is placed at most once,
     * and a quad linked to the hit quad by no chain of shared edges gets no frame.
     */
    private static List<QuadFrame> buildFrames(Target target) {
        Map<Integer, QuadFrame> byPanel = new LinkedHashMap<>();
        ArrayDeque<QuadFrame> queue = new ArrayDeque<>();
        QuadFrame first = new QuadFrame(target.quad(), 0.0, 0.0, 64.0, 0.0, 0.0, 64.0);
        byPanel.put(target.quad().panelId(), first);
        queue.add(first);
        Map<Integer, List<Edge>> quadEdges = new LinkedHashMap<>();
        for (ModelQuad quad : target.quads()) quadEdges.put(quad.panelId(), edges(quad));
        while (!queue.isEmpty()) {
            QuadFrame current = queue.removeFirst();
            List<Edge> currentEdges = quadEdges.get(current.quad().panelId());
            if (currentEdges == null) continue;
            for (Edge edge : currentEdges) {
                EdgeCoords currentEdge = current.edgeCoords(edge.side());
                FrameVector outward = current.outward(edge.side());
                for (Map.Entry<Integer, List<Edge>> candidate : quadEdges.entrySet()) {
                    if (byPanel.containsKey(candidate.getKey())) continue;
                    for (Edge otherEdge : candidate.getValue()) {
                        // Null means no shared edge; true means the corners meet in swapped order,
                        // so the current edge's endpoints are passed reversed to keep start at the
                        // plane position of otherEdge.a().
                        Boolean reversed = edgesMatch(edge, otherEdge);
                        if (reversed == null) continue;
                        QuadFrame next = frameFromEdge(otherEdge,
                                reversed ? currentEdge.b() : currentEdge.a(),
                                reversed ? currentEdge.a() : currentEdge.b(),
                                outward);
                        byPanel.put(next.quad().panelId(), next);
                        queue.add(next);
                        break;
                    }
                    // Once a quad has been attached across this edge, no further candidates are
                    // tried for it, so each edge unfolds at most one neighbour.
                    if (byPanel.containsKey(candidate.getKey())) break;
                }
            }
        }
        return List.copyOf(byPanel.values());
    }

    /**
     * Places a quad so its matched edge runs from start to end and its body extends along outward.
     * For a MIN side the origin sits on the edge with that axis pointing outward; for a MAX side
     * the origin is moved one outward step and the axis points back, so local coordinate 1 lands
     * on the edge. The depth across the edge is the current frame's axis length, not the
     * neighbour's own 3D size.
     */
    private static QuadFrame frameFromEdge(Edge edge, FramePoint start, FramePoint end, FrameVector outward) {
        FrameVector edgeVector = end.subtract(start);
        return switch (edge.side()) {
            case U_MIN -> new QuadFrame(edge.quad(), start.x(), start.y(),
                    outward.x(), outward.y(), edgeVector.x(), edgeVector.y());
            case U_MAX -> new QuadFrame(edge.quad(), start.x() + outward.x(),
                    start.y() + outward.y(), -outward.x(), -outward.y(), edgeVector.x(), edgeVector.y());
            case V_MIN -> new QuadFrame(edge.quad(), start.x(), start.y(),
                    edgeVector.x(), edgeVector.y(), outward.x(), outward.y());
            case V_MAX -> new QuadFrame(edge.quad(), start.x() + outward.x(),
                    start.y() + outward.y(), edgeVector.x(), edgeVector.y(), -outward.x(), -outward.y());
        };
    }

    /**
     * Returns false when corners match in the same order, true when they match reversed, and null
     * for the same panel or no match.
     */
    private static Boolean edgesMatch(Edge left, Edge right) {
        if (left.quad().panelId() == right.quad().panelId()) return null;
        if (close(left.a(), right.a()) && close(left.b(), right.b())) return false;
        if (close(left.a(), right.b()) && close(left.b(), right.a())) return true;
        return null;
    }

    private static boolean close(Vec3 a, Vec3 b) {
        return a.distanceToSqr(b) <= EDGE_MATCH_DISTANCE_SQR;
    }

    /**
     * Corners come from quad.position at the four (u, v) parameter corners; each edge is named by
     * the axis value it lies on and runs from its lower-parameter corner to the higher one.
     */
    private static List<Edge> edges(ModelQuad quad) {
        Vec3 p00 = quad.position(0, 0, 0);
        Vec3 p10 = quad.position(1, 0, 0);
        Vec3 p11 = quad.position(1, 1, 0);
        Vec3 p01 = quad.position(0, 1, 0);
        return List.of(
                new Edge(quad, EdgeSide.U_MIN, p00, p01),
                new Edge(quad, EdgeSide.U_MAX, p10, p11),
                new Edge(quad, EdgeSide.V_MIN, p00, p10),
                new Edge(quad, EdgeSide.V_MAX, p01, p11)
        );
    }

    /**
     * The face is the axis direction nearest the quad's normal; fragments keys buffers by it
     * together with the panel id.
     */
    private static Direction faceFor(ModelQuad quad) {
        Vec3 normal = quad.normal();
        return Direction.getNearest(normal.x, normal.y, normal.z);
    }

    @SuppressWarnings("unchecked")
    private static List<ModelQuad> captureQuads(LivingEntity entity, EquipmentSlot slot, float partialTick) {
        // A failure to invoke the method, or a result that is not a List, yields an empty list;
        // the list's elements are cast unchecked.
        if (CAPTURE_QUADS == null) return List.of();
        try {
            Object result = CAPTURE_QUADS.invoke(null, entity, slot, partialTick);
            return result instanceof List<?> list ? (List<ModelQuad>) list : List.of();
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            return List.of();
        }
    }

    private static Method findCaptureQuads() {
        try {
            Method method = ArmorPaintModel.class.getDeclaredMethod(
                    "captureQuads", LivingEntity.class, EquipmentSlot.class, float.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | RuntimeException exception) {
            return null;
        }
    }

    private static RotatedPixel rotate(int x, int y, int width, int height, int turns) {
        return switch (turns) {
            case 1 -> new RotatedPixel(height - 1 - y, x);
            case 2 -> new RotatedPixel(width - 1 - x, height - 1 - y);
            case 3 -> new RotatedPixel(y, width - 1 - x);
            default -> new RotatedPixel(x, y);
        };
    }

    private static int rotatedWidth(int width, int height, int turns) {
        return turns == 1 || turns == 3 ? height : width;
    }

    private static int rotatedHeight(int width, int height, int turns) {
        return turns == 1 || turns == 3 ? width : height;
    }

    private static int scaledSize(int source) {
        return Math.max(1, (int) Math.round(source * STAMP_SCALE));
    }

    private static int sampleCoordinate(int index, int output, int source) {
        // Maps an output index to the source index under its centre: with 6 outputs over 8 source
        // pixels, index 0 samples floor(0.5·8/6) = 0 and index 5 samples floor(5.5·8/6) = 7; the
        // clamp keeps results within 0..source-1.
        return Math.min(source - 1, Math.max(0, (int) (((index + 0.5) * source) / output)));
    }

    /**
     * Maps a pixel of the rotated stamp back to the decal; for one turn, rotated (x, y) reads
     * source (y, sourceH-1-x), so on a 16×8 decal rotated (0, 0) reads source (0, 7).
     */
    private static SourcePixel sourcePixel(int x, int y, int sourceW, int sourceH, int turns) {
        return switch (turns) {
            case 1 -> new SourcePixel(y, sourceH - 1 - x);
            case 2 -> new SourcePixel(sourceW - 1 - x, sourceH - 1 - y);
            case 3 -> new SourcePixel(sourceW - 1 - y, x);
            default -> new SourcePixel(x, y);
        };
    }

    public record Target(LivingEntity entity, EquipmentSlot slot, Direction face, int panelId,
                         int pixel, double distanceSqr, ModelQuad quad, List<ModelQuad> quads) {
        /**
         * quads is copied with List.copyOf, so the target holds an unmodifiable list, and a null
         * list or null element throws.
         */
        public Target(LivingEntity entity, EquipmentSlot slot, Direction face, int panelId,
                      int pixel, double distanceSqr, ModelQuad quad, List<ModelQuad> quads) {
            this.entity     = entity;
            this.slot       = slot;
            this.face       = face;
            this.panelId    = panelId;
            this.pixel      = pixel;
            this.distanceSqr = distanceSqr;
            this.quad       = quad;
            this.quads      = List.copyOf(quads);
        }
    }

    private enum EdgeSide {
        U_MIN,
        U_MAX,
        V_MIN,
        V_MAX
    }

    private record Edge(ModelQuad quad, EdgeSide side, Vec3 a, Vec3 b) {}

    private record EdgeCoords(FramePoint a, FramePoint b) {}

    private record FramePoint(double x, double y) {
        private FrameVector subtract(FramePoint other) {
            return new FrameVector(x - other.x, y - other.y);
        }
    }

    private record FrameVector(double x, double y) {}

    private record LocalUv(double u, double v) {}

    private record PanelKey(Direction face, int panelId) {}

    private record PlacedPixel(Direction face, int panelId, int pixel) {}

    /**
     * Affine map from a quad's local (u, v) to the flat plane: point = origin + u·(uX, uY) +
     * v·(vX, vY).
     */
    private record QuadFrame(ModelQuad quad, double originX, double originY, double uX,
                             double uY, double vX, double vY) {
        /**
         * Inverts the map with Cramer's rule; a near-degenerate frame (determinant under 1e-7) or
         * a point outside [0,1) on either axis gives null.
         */
        private LocalUv localUv(double x, double y) {
            double px = x - originX;
            double py = y - originY;
            double det = uX * vY - uY * vX;
            if (Math.abs(det) < 1e-7) return null;
            double u = (px * vY - py * vX) / det;
            double v = (uX * py - uY * px) / det;
            return u < 0 || u >= 1 || v < 0 || v >= 1 ? null : new LocalUv(u, v);
        }

        /**
         * Endpoints follow the same corner order as edges(), so edges matched by a and b in 3D
         * line up with these plane points.
         */
        private EdgeCoords edgeCoords(EdgeSide side) {
            return switch (side) {
                case U_MIN -> new EdgeCoords(
                        new FramePoint(originX, originY),
                        new FramePoint(originX + vX, originY + vY));
                case U_MAX -> new EdgeCoords(
                        new FramePoint(originX + uX, originY + uY),
                        new FramePoint(originX + uX + vX, originY + uY + vY));
                case V_MIN -> new EdgeCoords(
                        new FramePoint(originX, originY),
                        new FramePoint(originX + uX, originY + uY));
                case V_MAX -> new EdgeCoords(
                        new FramePoint(originX + vX, originY + vY),
                        new FramePoint(originX + vX + uX, originY + vY + uY));
            };
        }

        /**
         * The axis pointing away from the quad across that side; frameFromEdge reuses its length
         * as the neighbour's depth.
         */
        private FrameVector outward(EdgeSide side) {
            return switch (side) {
                case U_MIN -> new FrameVector(-uX, -uY);
                case U_MAX -> new FrameVector(uX, uY);
                case V_MIN -> new FrameVector(-vX, -vY);
                case V_MAX -> new FrameVector(vX, vY);
            };
        }
    }

    private record RotatedPixel(int x, int y) {}

    private record SourcePixel(int x, int y) {}
}
