// Stand-in for Minecraft's GameRenderer: each frame processes the chain of every requested post effect
// that loads, in order, and prints itself when its effects or their "previous" targets change.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class GameRenderer {
    private final ShaderManager shaderManager;
    /**
     * Fixed at 854 by 480 here, while Minecraft's main target follows the window size.
     */
    private final RenderTarget mainTarget = new RenderTarget(854, 480);
    private final GraphicsResourceAllocator allocator = new GraphicsResourceAllocator() { };
    /**
     * Minecraft's renderer holds at most one post effect, while this list may hold several, each
     * processed in turn.
     */
    private final List<Identifier> requestedPostEffects = new ArrayList<>();
    private List<Identifier> appliedPostEffects = List.of();
    private int frame;
    private String lastFrame = "";

    public GameRenderer(ShaderManager shaderManager) {
        this.shaderManager = shaderManager;
    }

    public List<Identifier> getRequestedPostEffects() {
        return requestedPostEffects;
    }

    /** The post effects that the last frame processed. */
    public List<Identifier> getAppliedPostEffects() {
        return appliedPostEffects;
    }

    public void render() {
        frame++;
        List<Identifier> applied = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (Identifier id : requestedPostEffects) {
            PostChain chain = shaderManager.getPostChain(id, LevelTargetBundle.MAIN_TARGETS);
            if (chain != null) {
                chain.process(mainTarget, allocator);
                applied.add(id);
                line.append(' ').append(id);
                chain.getPersistentTargets().forEach((target, buffer) -> {
                    if (target.getPath().equals("previous")) {
                        line.append(" previous ").append(buffer);
                    }
                });
            }
        }
        appliedPostEffects = applied;
        if (!line.toString().equals(lastFrame)) {
            lastFrame = line.toString();
            System.out.println("frame " + frame + ":" + (applied.isEmpty() ? " no post effect" : lastFrame));
        }
    }
}
