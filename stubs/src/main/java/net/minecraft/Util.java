// Stand-in for Minecraft's Util (the real game is not available here): only the platform opener,
// which hands the path it was asked to open to a host hook instead of starting a desktop program.
package net.minecraft;

import java.nio.file.Path;
import java.util.function.Consumer;

public final class Util {
    private static final OS PLATFORM = new OS();

    /** Host: called with each path openPath is given, if set. */
    public static volatile Consumer<Path> openPathHook;

    private Util() {}

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** The host platform; opens nothing, it tells the host. */
    public static final class OS {
        private OS() {}

        public void openPath(Path path) {
            Consumer<Path> hook = openPathHook;
            if (hook != null) {
                hook.accept(path);
            }
        }
    }
}
