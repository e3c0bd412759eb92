// Stand-in for the parent paint mod's FacePaint: the 64x64 pixel layout shared by every painted face.
package com.fenvedor;

public final class FacePaint {
    public static final int SIZE = 64;
    public static final int PIXELS = SIZE * SIZE;

    private FacePaint() {
    }

    public static int index(int x, int y) {
        return y * SIZE + x;
    }

    /** Stand-in support for the paint stores: true when no pixel holds paint (every one is 0). */
    static boolean isBlank(int[] pixels) {
        for (int pixel : pixels) {
            if (pixel != 0) {
                return false;
            }
        }
        return true;
    }
}
