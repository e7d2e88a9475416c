/*
 * Declares a mixin accessor interface on GameRenderer with no members.
 */
package com.zalralio.mixin;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
}
