// Stand-in for FML's FMLPaths (NeoForge is not available here): CONFIGDIR.get() is the folder the
// host sets with FMLPaths.setConfigDir(Path) before the mod loads.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private volatile Path path;

    /** Throws IllegalStateException until the host has set the folder. */
    public Path get() {
        Path value = path;
        if (value == null) {
            throw new IllegalStateException("FMLPaths." + name() + " is not set; the host must call FMLPaths.setConfigDir first");
        }
        return value;
    }

    public static void setConfigDir(Path path) {
        CONFIGDIR.path = path.toAbsolutePath().normalize();
    }
}
