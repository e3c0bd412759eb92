// Stand-in for the parent paint mod's physics sub-level paint store: 64x64 ARGB faces kept per sub-level object
// (so a server body and its client copy keep their own), by local block and face.
package com.fenvedor;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import sublevel.SubLevel;

public final class SablePaintData {
    private static final OwnedFaces<SablePaintFaceKey> FACES = new OwnedFaces<>();

    private SablePaintData() {
    }

    /**
     * Stores a copy of a face's 4096 pixels on a sub-level. Answers whether the face changed (a face never painted
     * counts as all zero). Non-sub-levels and malformed arrays are refused (false). Not public: the decals add-on
     * reaches it by reflection with exactly this signature.
     */
    static boolean setFace(Object subLevel, BlockPos pos, Direction face, int[] pixels) {
        if (!(subLevel instanceof SubLevel body) || pos == null || face == null
                || pixels == null || pixels.length != FacePaint.PIXELS) {
            return false;
        }
        return FACES.set(body, new SablePaintFaceKey(body.id(), pos, face), pixels);
    }

    /** Every painted face of the sub-level whose key carries that id, as copies (an empty map when none). */
    public static Map<SablePaintFaceKey, int[]> copyFaces(Object subLevel, UUID subLevelId) {
        Map<SablePaintFaceKey, int[]> copy = FACES.copyAll(subLevel);
        copy.keySet().removeIf(key -> subLevelId != null && !key.subLevelId().equals(subLevelId));
        return copy;
    }

    /** A copy of one face's pixels, or null when it was never painted. */
    public static int[] copyFace(Object subLevel, BlockPos pos, Direction face) {
        if (!(subLevel instanceof SubLevel body)) {
            return null;
        }
        return FACES.copy(body, new SablePaintFaceKey(body.id(), pos, face));
    }
}
