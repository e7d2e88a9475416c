// Stand-in for Minecraft's GraphicsResourceAllocator, handed to the post chains as they process.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
