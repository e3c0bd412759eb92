// Stand-in for Minecraft's Util (the real game is not available here): only the platform opener,
// which records the path it was asked to open instead of starting a desktop program.
package net.minecraft;

import java.nio.file.Path;
import java.util.function.Consumer;

public final class Util {
    private static final OS PLATFORM = new OS();

    /** Host: the last path openPath was given, or null. */
    public static volatile Path lastOpenedPath;
    /** Host: called with each path openPath is given, if set. */
    public static volatile Consumer<Path> openPathHook;

    private Util() {}

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** The host platform; opens nothing, it records. */
    public static final class OS {
        private OS() {}

        public void openPath(Path path) {
            lastOpenedPath = path;
            Consumer<Path> hook = openPathHook;
            if (hook != null) {
                hook.accept(path);
            }
        }
    }
}
