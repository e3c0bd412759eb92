/*
 * Holds a named image of width × height pixels, each side from 1 to 256, stored row by row. The
 * alpha byte of each int decides whether the pixel is drawn when the image is merged over a
 * 4096-pixel face.
 */
package com.fenvedor.decals;

import java.util.Arrays;

public record Decal(String id, int width, int height, int[] pixels) {
    public static final int MAX_SIZE = 256;
    public static final int MAX_PIXEL_COUNT = MAX_SIZE * MAX_SIZE;

    public Decal(String id, int[] pixels) {
        // The short form assumes a 64x64 image, so pixels must hold exactly 4096 entries or the
        // main constructor throws.
        this(id, 64, 64, pixels);
    }

    public Decal(String id, int width, int height, int[] pixels) {
        if (width <= 0 || width > MAX_SIZE || height <= 0 || height > MAX_SIZE) {
            throw new IllegalArgumentException("A decal must be between 1x1 and " + MAX_SIZE + "x" + MAX_SIZE + " pixels");
        }
        int expectedPixels = width * height;
        if (pixels.length != expectedPixels) {
            throw new IllegalArgumentException("A decal must contain " + expectedPixels + " pixels");
        }
        // The length already equals expectedPixels, so copyOf only makes a private copy of the
        // caller's array.
        pixels = Arrays.copyOf(pixels, expectedPixels);
        this.id = id;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int[] mergeOver(int[] base) {
        // The result always has 4096 entries: a null base starts blank, a shorter base is padded
        // with zeros, a longer one is cut. Pixels are matched by flat index, so decal index i
        // always lands on result index i whatever the width.
        int[] result = base == null ? new int[4096] : Arrays.copyOf(base, 4096);
        int count = Math.min(result.length, pixels.length);
        for (int i = 0; i < count; i++) {
            int argb = pixels[i];
            // Only a zero alpha byte is skipped: 0x00FF0000 leaves the base pixel as it was, while
            // 0x01000000 replaces it.
            if ((argb >>> 24) != 0) result[i] = argb;
        }
        return result;
    }
}
