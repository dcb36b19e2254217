/*
 * Compiles one translated, rotated and scaled cube before any mixin is loaded, to record the
 * reference vertices. It then loads the mod's mixin config and fires the compile HEAD hook twice,
 * expecting fire to return true and the same vertices in the same order each time. Last, with
 * Optimizations.entityCubes off, the hook must return false and emit nothing.
 */
package de.garvitia.loadshift.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.garvitia.loadshift.opt.Optimizations;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The cube mixin, applied from the mod's mixin config, emits exactly the plain compile's vertices. */
class ModelCubeMixinTest {
    @Test
    void sameVerticesAsThePlainCompile() throws Exception {
        ModelPart.Cube cube = new ModelPart.Cube(-3, 0, -2, 6, 10, 4);
        Matrix4f m = new Matrix4f().translate(1, 2, 3).rotateXYZ(0.3f, 1.1f, -0.4f).scale(0.9375f);
        PoseStack.Pose pose = new PoseStack.Pose(m, new Matrix3f(m).invert().transpose());
        List<String> plain = new ArrayList<>();
        cube.compile(pose, recorder(plain), 15, 10, 0xFFFFFFFF); // no mixins loaded yet

        Mixins.load("loadshift.mixins.json", getClass().getClassLoader());
        for (int pass = 0; pass < 2; pass++) { // the second pass uses the cached corner table
            List<String> mixed = new ArrayList<>();
            assertTrue(Mixins.fire(cube, "compile", "HEAD", pose, recorder(mixed), 15, 10, 0xFFFFFFFF));
            // 24 is six faces of four vertices each.
            assertEquals(24, mixed.size());
            assertEquals(plain, mixed);
        }

        // A static flag, so it stays false for anything run later in the same JVM.
        Optimizations.entityCubes = false;
        List<String> none = new ArrayList<>();
        assertFalse(Mixins.fire(cube, "compile", "HEAD", pose, recorder(none), 15, 10, 0xFFFFFFFF));
        assertTrue(none.isEmpty());
    }

    private static VertexConsumer recorder(List<String> out) {
        // Each vertex becomes the text of its eleven values, so lists compare by exact float
        // values and order.
        return (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> out.add(
                List.of(x, y, z, color, u, v, overlay, light, nx, ny, nz).toString());
    }
}
