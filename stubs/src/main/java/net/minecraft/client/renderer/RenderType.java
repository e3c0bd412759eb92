// Stand-in for Minecraft's RenderType (the real renderer is not available here): a batch kind.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType DEBUG_QUADS = new RenderType(4);

    private final int verticesPerPrimitive;

    private RenderType(int verticesPerPrimitive) {
        this.verticesPerPrimitive = verticesPerPrimitive;
    }

    /** Untextured coloured quads, four vertices each. */
    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public int verticesPerPrimitive() {
        return verticesPerPrimitive;
    }
}
