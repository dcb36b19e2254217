// Stand-in for the game's PoseStack: the current pose, a position and a normal matrix.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f(), new Matrix3f());

    public Pose last() {
        return pose;
    }

    public record Pose(Matrix4f pose, Matrix3f normal) {
        public Vector3f transformNormal(Vector3fc normal, Vector3f dest) {
            return this.normal.transform(normal, dest).normalize();
        }
    }
}
