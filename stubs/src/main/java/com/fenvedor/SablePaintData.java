// Stand-in for the parent paint mod's physics sub-level paint store: 64x64 ARGB faces kept per sub-level object
// (so a server body and its client copy keep their own), by local block and face.
package com.fenvedor;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import sublevel.SubLevel;

public final class SablePaintData {
    private static final Map<SubLevel, Map<SablePaintFaceKey, int[]>> FACES = Collections.synchronizedMap(new WeakHashMap<>());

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
        SablePaintFaceKey key = new SablePaintFaceKey(body.id(), pos, face);
        synchronized (FACES) {
            Map<SablePaintFaceKey, int[]> faces = FACES.computeIfAbsent(body, ignored -> new LinkedHashMap<>());
            int[] previous = faces.get(key);
            if (Arrays.equals(previous == null ? new int[FacePaint.PIXELS] : previous, pixels)) {
                return false;
            }
            faces.put(key, pixels.clone());
            return true;
        }
    }

    /** Every painted face of the sub-level whose key carries that id, as copies (an empty map when none). */
    public static Map<SablePaintFaceKey, int[]> copyFaces(Object subLevel, UUID subLevelId) {
        Map<SablePaintFaceKey, int[]> copy = new LinkedHashMap<>();
        synchronized (FACES) {
            Map<SablePaintFaceKey, int[]> faces = subLevel instanceof SubLevel body ? FACES.get(body) : null;
            if (faces != null) {
                faces.forEach((key, pixels) -> {
                    if (subLevelId == null || key.subLevelId().equals(subLevelId)) {
                        copy.put(key, pixels.clone());
                    }
                });
            }
        }
        return copy;
    }

    /** A copy of one face's pixels, or null when it was never painted. */
    public static int[] copyFace(Object subLevel, BlockPos pos, Direction face) {
        if (!(subLevel instanceof SubLevel body)) {
            return null;
        }
        synchronized (FACES) {
            Map<SablePaintFaceKey, int[]> faces = FACES.get(body);
            int[] pixels = faces == null ? null : faces.get(new SablePaintFaceKey(body.id(), pos, face));
            return pixels == null ? null : pixels.clone();
        }
    }
}
