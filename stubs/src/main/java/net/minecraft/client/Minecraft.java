// Stand-in for Minecraft's client: its world, player, renderer and options; a tick ends with Fabric's
// end-of-tick event and is followed by a frame.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ShaderManager shaderManager = new ShaderManager(resourceManager);
    public final GameRenderer gameRenderer = new GameRenderer(shaderManager);

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    /** One client tick, then a rendered frame. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        gameRenderer.render();
    }
}
