// Stand-in for the parent paint mod's PaintedWorldData: the 64x64 face paint of world blocks, kept per server level.
package com.fenvedor;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public final class PaintedWorldData {
    private static final Map<ServerLevel, PaintedWorldData> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    /** Painted faces by block; a face whose pixels are all 0 is never stored (it counts as unpainted). */
    private final Map<BlockPos, EnumMap<Direction, int[]>> faces = new LinkedHashMap<>();

    private PaintedWorldData() {
    }

    /** The level's paint store, made empty on first use. */
    public static PaintedWorldData get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, ignored -> new PaintedWorldData());
    }

    /** A copy of the face's 4096 ARGB pixels (index FacePaint.index(x, y)), or null when the face is unpainted. */
    public synchronized int[] copyFace(BlockPos pos, Direction face) {
        EnumMap<Direction, int[]> blockFaces = faces.get(pos);
        int[] pixels = blockFaces == null ? null : blockFaces.get(face);
        return pixels == null ? null : pixels.clone();
    }

    /**
     * Stores a copy of the pixels as the face's paint; null or all-transparent pixels make the face unpainted.
     * Answers whether the stored paint changed.
     */
    public synchronized boolean setFace(BlockPos pos, Direction face, int[] pixels) {
        if (pixels != null && pixels.length != FacePaint.PIXELS) {
            throw new IllegalArgumentException("A face holds " + FacePaint.PIXELS + " pixels, not " + pixels.length);
        }
        boolean blank = pixels == null || FacePaint.isBlank(pixels);
        EnumMap<Direction, int[]> blockFaces = faces.get(pos);
        int[] old = blockFaces == null ? null : blockFaces.get(face);
        if (blank) {
            if (old == null) {
                return false;
            }
            blockFaces.remove(face);
            if (blockFaces.isEmpty()) {
                faces.remove(pos);
            }
            return true;
        }
        if (old != null && Arrays.equals(old, pixels)) {
            return false;
        }
        faces.computeIfAbsent(pos.immutable(), ignored -> new EnumMap<>(Direction.class)).put(face, pixels.clone());
        return true;
    }

    /** Drops every painted face of the block; answers whether it had any. */
    public synchronized boolean clearBlock(BlockPos pos) {
        return faces.remove(pos) != null;
    }
}
