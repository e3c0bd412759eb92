// Stand-in for LWJGL's GLFW binding (the real one needs a window and a keyboard): the constants the
// mod names, and glfwGetKey answered from a key table the host sets.
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_LEFT_BRACKET = 91;
    public static final int GLFW_KEY_RIGHT_BRACKET = 93;

    private static final Set<Integer> PRESSED = ConcurrentHashMap.newKeySet();

    private GLFW() {}

    /** GLFW_PRESS while the host holds the key down, else GLFW_RELEASE (any window handle). */
    public static int glfwGetKey(long window, int key) {
        return PRESSED.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** Host: hold a key down (true) or let it go (false). */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            PRESSED.add(key);
        } else {
            PRESSED.remove(key);
        }
    }
}
