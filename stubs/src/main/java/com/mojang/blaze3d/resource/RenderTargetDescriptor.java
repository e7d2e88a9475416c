// Stand-in for Minecraft's RenderTargetDescriptor: the size of a target to create.
package com.mojang.blaze3d.resource;

public record RenderTargetDescriptor(int width, int height) {
}
