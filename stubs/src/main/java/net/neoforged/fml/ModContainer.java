// Stand-in for FML's ModContainer (NeoForge is not available here): the loaded mod, built by the host and handed to
// the mod's constructor, which asks nothing of it.
package net.neoforged.fml;

public class ModContainer {
}
