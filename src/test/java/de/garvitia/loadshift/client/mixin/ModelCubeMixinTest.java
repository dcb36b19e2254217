package de.garvitia.loadshift.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.garvitia.loadshift.opt.Optimizations;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The cube mixin's compile emits exactly the vertices of the plain compile, and cancels it. */
class ModelCubeMixinTest {
    @Test
    void sameVerticesAsThePlainCompile() throws Exception {
        ModelPart.Cube cube = new ModelPart.Cube(-3, 0, -2, 6, 10, 4);
        Matrix4f m = new Matrix4f().translate(1, 2, 3).rotateXYZ(0.3f, 1.1f, -0.4f).scale(0.9375f);
        PoseStack.Pose pose = new PoseStack.Pose(m, new Matrix3f(m).invert().transpose());
        List<String> plain = new ArrayList<>();
        cube.compile(pose, recorder(plain), 15, 10, 0xFFFFFFFF);

        ModelCubeMixin mixin = new ModelCubeMixin();
        mixin.polygons = cube.polygons;
        Method handler = ModelCubeMixin.class.getDeclaredMethod("loadshift$compileCorners", PoseStack.Pose.class,
                VertexConsumer.class, int.class, int.class, int.class, CallbackInfo.class);
        handler.setAccessible(true);
        for (int pass = 0; pass < 2; pass++) { // the second pass uses the cached corner table
            List<String> mixed = new ArrayList<>();
            CallbackInfo ci = new CallbackInfo("compile", true);
            handler.invoke(mixin, pose, recorder(mixed), 15, 10, 0xFFFFFFFF, ci);
            assertEquals(24, mixed.size());
            assertEquals(plain, mixed);
            assertTrue(ci.isCancelled());
        }

        Optimizations.entityCubes = false;
        List<String> none = new ArrayList<>();
        CallbackInfo ci = new CallbackInfo("compile", true);
        handler.invoke(mixin, pose, recorder(none), 15, 10, 0xFFFFFFFF, ci);
        assertTrue(none.isEmpty());
        assertFalse(ci.isCancelled());
    }

    private static VertexConsumer recorder(List<String> out) {
        return (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> out.add(
                List.of(x, y, z, color, u, v, overlay, light, nx, ny, nz).toString());
    }
}
