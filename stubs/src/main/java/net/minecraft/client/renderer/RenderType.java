// Stand-in for Minecraft's RenderType (the real renderer is not available here): a named batch kind.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", 4);

    private final String name;
    private final int verticesPerPrimitive;

    private RenderType(String name, int verticesPerPrimitive) {
        this.name = name;
        this.verticesPerPrimitive = verticesPerPrimitive;
    }

    /** Untextured coloured quads, four vertices each. */
    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public String name() {
        return name;
    }

    public int verticesPerPrimitive() {
        return verticesPerPrimitive;
    }

    @Override
    public String toString() {
        return name;
    }
}
