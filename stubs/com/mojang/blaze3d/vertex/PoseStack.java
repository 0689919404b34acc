// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex): plain replacement written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of translations only (no rotation or scale). GuiGraphics adds the top x/y to what it records. */
public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[3]);
    }

    /** pushPose: the new top starts as a copy of the current one. */
    public void m_85836_() {
        stack.push(stack.peek().clone());
    }

    /** translate */
    public void m_252880_(float x, float y, float z) {
        float[] t = stack.peek();
        t[0] += x;
        t[1] += y;
        t[2] += z;
    }

    /** popPose */
    public void m_85849_() {
        // Real PoseStack does not check here, so popping the base pose empties its stack instead
        // of throwing.
        if (stack.size() <= 1) throw new IllegalStateException("PoseStack popped more often than pushed");
        stack.pop();
    }

    /** Stand-in accessors: the current translation. */
    public float x() { return stack.peek()[0]; }
    public float y() { return stack.peek()[1]; }
    public float z() { return stack.peek()[2]; }

    /** Stand-in: true when every push has been popped. */
    public boolean isClear() { return stack.size() == 1; }
}
