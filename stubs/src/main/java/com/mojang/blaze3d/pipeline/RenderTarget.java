// Stand-in for Minecraft's RenderTarget: a sized frame buffer, numbered in the order of creation.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    private static int created;

    public final int id = ++created;
    public int width;
    public int height;
    public boolean destroyed;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Recreates the buffers at this size, which clears them. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void destroyBuffers() {
        destroyed = true;
    }

    @Override
    public String toString() {
        return "#" + id + " " + width + "x" + height;
    }
}
