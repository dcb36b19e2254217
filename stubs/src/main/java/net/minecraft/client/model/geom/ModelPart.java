// Stand-in for the game's ModelPart: a box of six four-vertex polygons, compiled vertex by vertex
// through the pose (the plain compile the cube mixin is checked against).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.loader.impl.Mixins;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Only Cube is usable here: this part has no cubes, children, pose or render method, unlike the
 * game's ModelPart.
 */
public class ModelPart {
    private ModelPart() {
    }

    /** A vertex in model units (1/16 block); world coordinates are in blocks. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public float worldX() { return x / 16f; }
        public float worldY() { return y / 16f; }
        public float worldZ() { return z / 16f; }
    }

    public record Polygon(Vertex[] vertices, Vector3f normal) {
    }

    public static class Cube {
        public final Polygon[] polygons;

        public Cube(float x, float y, float z, float w, float h, float d) {
            float x2 = x + w, y2 = y + h, z2 = z + d;
            polygons = new Polygon[] {
                face(0, -1, 0, x, y, z, x2, y, z, x2, y, z2, x, y, z2),
                face(0, 1, 0, x, y2, z2, x2, y2, z2, x2, y2, z, x, y2, z),
                face(-1, 0, 0, x, y, z2, x, y2, z2, x, y2, z, x, y, z),
                face(0, 0, -1, x, y, z, x, y2, z, x2, y2, z, x2, y, z),
                face(1, 0, 0, x2, y, z, x2, y2, z, x2, y2, z2, x2, y, z2),
                face(0, 0, 1, x2, y, z2, x2, y2, z2, x, y2, z2, x, y, z2),
            };
        }

        private static Polygon face(float nx, float ny, float nz, float... c) {
            Vertex[] v = new Vertex[4];
            // Every face maps the whole 0–1 texture square, whereas the game's cubes take their
            // UVs from the texture offset and cube size.
            float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            for (int i = 0; i < 4; i++) {
                v[i] = new Vertex(c[i * 3], c[i * 3 + 1], c[i * 3 + 2], uv[i][0], uv[i][1]);
            }
            return new Polygon(v, new Vector3f(nx, ny, nz));
        }

        public void compile(PoseStack.Pose pose, VertexConsumer builder, int lightCoords, int overlayCoords, int color) {
            if (Mixins.fire(this, "compile", "HEAD", pose, builder, lightCoords, overlayCoords, color)) {
                return;
            }
            Matrix4f matrix = pose.pose();
            Vector3f normal = new Vector3f();
            Vector3f pos = new Vector3f();
            for (Polygon polygon : polygons) {
                pose.transformNormal(polygon.normal(), normal);
                for (Vertex vertex : polygon.vertices()) {
                    matrix.transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), pos);
                    builder.addVertex(pos.x(), pos.y(), pos.z(), color, vertex.u(), vertex.v(),
                            overlayCoords, lightCoords, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }
}
