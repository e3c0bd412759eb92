// Stand-in for FML's ModContainer (NeoForge is not available here): the loaded mod's id, built by the host.
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }
}
