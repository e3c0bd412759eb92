// Stand-in for Minecraft's VertexConsumer (the real renderer is not available here): takes vertices
// and their colours; the buffer source's consumer only counts them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** Starts a vertex at (x, y, z) transformed by pose. */
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    /** Colour of the current vertex, ARGB. */
    VertexConsumer setColor(int argb);
}
