// Stand-in for the parent paint mod's contraption paint store: 64x64 ARGB faces kept per contraption entity
// (by entity object, so a server entity and its client copy keep their own), by local block and face.
package com.fenvedor;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

public final class ContraptionPaintData {
    private static final Map<Entity, Map<ContraptionPaintFaceKey, int[]>> FACES = Collections.synchronizedMap(new WeakHashMap<>());

    private ContraptionPaintData() {
    }

    /**
     * Stores a copy of a face's 4096 pixels on a contraption entity. Answers whether the face changed (a face never
     * painted counts as all zero). Non-contraption entities and malformed arrays are refused (false).
     */
    public static boolean setFace(Entity entity, BlockPos localPos, Direction face, int[] pixels) {
        if (!CreateContraptionPaintHelper.isContraptionEntity(entity) || localPos == null || face == null
                || pixels == null || pixels.length != FacePaint.PIXELS) {
            return false;
        }
        ContraptionPaintFaceKey key = new ContraptionPaintFaceKey(entity.getId(), localPos, face);
        synchronized (FACES) {
            Map<ContraptionPaintFaceKey, int[]> faces = FACES.computeIfAbsent(entity, ignored -> new LinkedHashMap<>());
            int[] previous = faces.get(key);
            if (Arrays.equals(previous == null ? new int[FacePaint.PIXELS] : previous, pixels)) {
                return false;
            }
            faces.put(key, pixels.clone());
            return true;
        }
    }

    /** Every painted face of the entity, as copies (an empty map when none). */
    public static Map<ContraptionPaintFaceKey, int[]> copyFaces(Entity entity) {
        Map<ContraptionPaintFaceKey, int[]> copy = new LinkedHashMap<>();
        synchronized (FACES) {
            Map<ContraptionPaintFaceKey, int[]> faces = FACES.get(entity);
            if (faces != null) {
                faces.forEach((key, pixels) -> copy.put(key, pixels.clone()));
            }
        }
        return copy;
    }

    /** A copy of one face's pixels, or null when it was never painted. */
    public static int[] copyFace(Entity entity, BlockPos localPos, Direction face) {
        synchronized (FACES) {
            Map<ContraptionPaintFaceKey, int[]> faces = FACES.get(entity);
            int[] pixels = faces == null ? null : faces.get(new ContraptionPaintFaceKey(entity.getId(), localPos, face));
            return pixels == null ? null : pixels.clone();
        }
    }
}
