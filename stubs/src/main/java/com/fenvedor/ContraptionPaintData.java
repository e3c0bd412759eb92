// Stand-in for the parent paint mod's contraption paint store: 64x64 ARGB faces kept per contraption entity
// (by entity object, so a server entity and its client copy keep their own), by local block and face.
package com.fenvedor;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

public final class ContraptionPaintData {
    private static final OwnedFaces<ContraptionPaintFaceKey> FACES = new OwnedFaces<>();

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
        return FACES.set(entity, new ContraptionPaintFaceKey(entity.getId(), localPos, face), pixels);
    }

    /** Every painted face of the entity, as copies (an empty map when none). */
    public static Map<ContraptionPaintFaceKey, int[]> copyFaces(Entity entity) {
        return FACES.copyAll(entity);
    }

    /** A copy of one face's pixels, or null when it was never painted. */
    public static int[] copyFace(Entity entity, BlockPos localPos, Direction face) {
        return FACES.copy(entity, new ContraptionPaintFaceKey(entity.getId(), localPos, face));
    }
}
