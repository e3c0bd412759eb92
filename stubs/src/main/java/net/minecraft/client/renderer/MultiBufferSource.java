// Stand-in for Minecraft's MultiBufferSource (the real renderer is not available here): hands out one
// vertex consumer per render type. Its BufferSource draws nothing; it counts the vertices and quads
// each batch held so the host can say how much a render drew.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Counter> pending = new LinkedHashMap<>();
        private final Map<RenderType, Long> drawnVertices = new LinkedHashMap<>();
        private final Vector3f lastVertex = new Vector3f();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return pending.computeIfAbsent(renderType, type -> new Counter());
        }

        /** Ends (draws) the batch of that type: its pending vertices are counted as drawn. */
        public void endBatch(RenderType renderType) {
            Counter counter = pending.get(renderType);
            int vertices = counter == null ? 0 : counter.vertices;
            if (counter != null) {
                counter.vertices = 0;
            }
            drawnVertices.merge(renderType, (long) vertices, Long::sum);
        }

        /** Host: quads drawn so far (four vertices a quad), all types. */
        public long drawnQuads() {
            long total = 0;
            for (Map.Entry<RenderType, Long> entry : drawnVertices.entrySet()) {
                total += entry.getValue() / entry.getKey().verticesPerPrimitive();
            }
            return total;
        }

        /** Host: the last vertex added, after its pose transform (camera-relative world space). */
        public Vector3f lastVertex() {
            return new Vector3f(lastVertex);
        }

        private final class Counter implements VertexConsumer {
            private int vertices;

            @Override
            public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                vertices++;
                pose.transformPosition(x, y, z, lastVertex);
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }
        }
    }
}
