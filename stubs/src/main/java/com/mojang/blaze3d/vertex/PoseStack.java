// Stand-in of the game for running Dynamo Core here: the drawing scale stack (scale only).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[] {1.0F, 1.0F});
    }

    public void pushPose() {
        float[] top = stack.peek();
        stack.push(new float[] {top[0], top[1]});
    }

    public void popPose() {
        stack.pop();
    }

    /**
     * Ignores z, unlike the game's pose stack.
     */
    public void scale(float x, float y, float z) {
        float[] top = stack.peek();
        top[0] *= x;
        top[1] *= y;
    }

    public float scaleX() {
        return stack.peek()[0];
    }

    public float scaleY() {
        return stack.peek()[1];
    }
}
