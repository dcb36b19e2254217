package de.garvitia.loadshift.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.garvitia.loadshift.opt.Optimizations;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the cube's {@code compile()} with a version that transforms each unique corner position
 * only once. The polygons' vertices share corners, so a table maps every vertex to its corner and
 * the transformed positions are looked up from it.
 *
 * `require = 0`: if the injection does not apply, vanilla compile stays intact.
 */
@Mixin(ModelPart.Cube.class)
public class ModelCubeMixin {
	@Shadow
	@Final
	public ModelPart.Polygon[] polygons;

	@Unique
	private float[] loadshift$corners;
	@Unique
	private int[] loadshift$vertexCorner;

	// Per-thread scratch so the transform allocates nothing.
	@Unique
	private static final ThreadLocal<Vector3f> LOADSHIFT$SCRATCH = ThreadLocal.withInitial(Vector3f::new);
	@Unique
	private static final ThreadLocal<float[]> LOADSHIFT$TRANSFORMED = ThreadLocal.withInitial(() -> new float[72]); // 24 corners

	@Inject(method = "compile", at = @At("HEAD"), cancellable = true, require = 0)
	private void loadshift$compileCorners(
			PoseStack.Pose pose,
			VertexConsumer builder,
			int lightCoords,
			int overlayCoords,
			int color,
			CallbackInfo ci) {
		if (!Optimizations.entityCubes) {
			return;
		}
		int[] vertexCorner = loadshift$vertexCorner;
		// Built lazily on first compile. A failed build stores nothing, so it is retried on every
		// call and each call falls back to vanilla.
		if (vertexCorner == null) {
			if (!loadshift$buildCornerTable()) {
				return; // unsupported geometry, vanilla path
			}
			vertexCorner = loadshift$vertexCorner;
		}
		float[] corners = loadshift$corners;

		Matrix4f matrix = pose.pose();
		Vector3f scratch = LOADSHIFT$SCRATCH.get();
		int cornerCount = corners.length / 3;
		float[] transformed = LOADSHIFT$TRANSFORMED.get();
		// The larger buffer replaces this thread's buffer and is kept for later calls.
		if (transformed.length < cornerCount * 3) { // only non-standard cube geometry gets here
			transformed = new float[cornerCount * 3];
			LOADSHIFT$TRANSFORMED.set(transformed);
		}
		for (int i = 0; i < cornerCount; i++) {
			Vector3f p = matrix.transformPosition(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2], scratch);
			// Stash into an array so the scratch stays free for the normal transform below.
			transformed[i * 3] = p.x();
			transformed[i * 3 + 1] = p.y();
			transformed[i * 3 + 2] = p.z();
		}

		ModelPart.Polygon[] polys = polygons;
		for (int p = 0; p < polys.length; p++) {
			ModelPart.Polygon polygon = polys[p];
			Vector3f normal = pose.transformNormal(polygon.normal(), scratch);
			float nx = normal.x();
			float ny = normal.y();
			float nz = normal.z();
			ModelPart.Vertex[] vertices = polygon.vertices();
			for (int k = 0; k < vertices.length; k++) {
				ModelPart.Vertex vertex = vertices[k];
				// p * 4 + k matches the table layout. Polygons with fewer than four vertices leave
				// their trailing slots unused.
				int c = vertexCorner[p * 4 + k] * 3;
				builder.addVertex(transformed[c], transformed[c + 1], transformed[c + 2],
						color, vertex.u(), vertex.v(), overlayCoords, lightCoords, nx, ny, nz);
			}
		}
		// Cancel only after every vertex is emitted, so vanilla compile does not add them a second
		// time.
		ci.cancel();
	}

	@Unique
	private boolean loadshift$buildCornerTable() {
		ModelPart.Polygon[] polys = polygons;
		// Worst case: every vertex is a distinct corner.
		float[] corners = new float[polys.length * 4 * 3]; // at most one unique corner per vertex
		int[] table = new int[polys.length * 4];
		int count = 0;
		for (int p = 0; p < polys.length; p++) {
			ModelPart.Vertex[] vertices = polys[p].vertices();
			if (vertices.length > 4) {
				return false; // does not fit the four-slot table, fall back
			}
			for (int k = 0; k < vertices.length; k++) {
				float x = vertices[k].worldX();
				float y = vertices[k].worldY();
				float z = vertices[k].worldZ();
				int found = -1;
				for (int i = 0; i < count; i++) {
					// Only exact matches merge. Float.compare treats 0.0 and -0.0 as different, so
					// such corners stay separate and are transformed twice, with the same output.
					if (Float.compare(corners[i * 3], x) == 0
							&& Float.compare(corners[i * 3 + 1], y) == 0
							&& Float.compare(corners[i * 3 + 2], z) == 0) {
						found = i;
						break;
					}
				}
				if (found < 0) {
					found = count++;
					corners[found * 3] = x;
					corners[found * 3 + 1] = y;
					corners[found * 3 + 2] = z;
				}
				table[p * 4 + k] = found;
			}
		}
		// Commit only once the table is complete, a partial build must not be cached.
		loadshift$corners = Arrays.copyOf(corners, count * 3);
		loadshift$vertexCorner = table;
		return true;
	}
}
