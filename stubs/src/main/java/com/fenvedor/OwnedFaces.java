// Stand-in support for the parent paint mod's contraption and physics sub-level paint stores (ContraptionPaintData,
// SablePaintData): 64x64 ARGB faces kept per owner object (so a server body and its client copy keep their own), by key.
package com.fenvedor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class OwnedFaces<K> {
    private final Map<Object, Map<K, int[]>> faces = new WeakHashMap<>();

    /** Stores a copy of the pixels; answers whether the face changed (a face never painted counts as all zero). */
    synchronized boolean set(Object owner, K key, int[] pixels) {
        Map<K, int[]> ownerFaces = faces.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        int[] previous = ownerFaces.get(key);
        if (Arrays.equals(previous == null ? new int[FacePaint.PIXELS] : previous, pixels)) {
            return false;
        }
        ownerFaces.put(key, pixels.clone());
        return true;
    }

    /** Every painted face of the owner, as copies (an empty map when none). */
    synchronized Map<K, int[]> copyAll(Object owner) {
        Map<K, int[]> copy = new LinkedHashMap<>();
        Map<K, int[]> ownerFaces = faces.get(owner);
        if (ownerFaces != null) {
            ownerFaces.forEach((key, pixels) -> copy.put(key, pixels.clone()));
        }
        return copy;
    }

    /** A copy of one face's pixels, or null when it was never painted. */
    synchronized int[] copy(Object owner, K key) {
        Map<K, int[]> ownerFaces = faces.get(owner);
        int[] pixels = ownerFaces == null ? null : ownerFaces.get(key);
        return pixels == null ? null : pixels.clone();
    }
}
