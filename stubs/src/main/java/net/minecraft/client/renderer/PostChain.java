// Stand-in for Minecraft's PostChain: a post effect read from its JSON. It runs no shader; processing
// makes sure that each target the JSON marks persistent exists at the main target's size.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class PostChain {
    private final List<Identifier> persistentTargetIds = new ArrayList<>();
    private Map<Identifier, RenderTarget> persistentTargets = new LinkedHashMap<>();

    PostChain(JsonObject json) {
        for (Map.Entry<String, JsonElement> target : json.getAsJsonObject("targets").entrySet()) {
            JsonElement persistent = target.getValue().getAsJsonObject().get("persistent");
            if (persistent != null && persistent.getAsBoolean()) {
                String name = target.getKey();
                int colon = name.indexOf(':');
                persistentTargetIds.add(colon < 0 ? Identifier.fromNamespaceAndPath("minecraft", name)
                        : Identifier.fromNamespaceAndPath(name.substring(0, colon), name.substring(colon + 1)));
            }
        }
    }

    /**
     * The allocator is ignored and no pass is drawn, unlike Minecraft, whose chain runs its passes
     * through a frame graph executed with that allocator.
     */
    public void process(RenderTarget mainTarget, GraphicsResourceAllocator allocator) {
        for (Identifier id : persistentTargetIds) {
            getOrCreatePersistentTarget(id, new RenderTargetDescriptor(mainTarget.width, mainTarget.height));
        }
    }

    private RenderTarget getOrCreatePersistentTarget(Identifier id, RenderTargetDescriptor descriptor) {
        RenderTarget target = persistentTargets.get(id);
        if (target == null) {
            target = new RenderTarget(descriptor.width(), descriptor.height());
            persistentTargets.put(id, target);
        } else if (target.width != descriptor.width() || target.height != descriptor.height()) {
            target.resize(descriptor.width(), descriptor.height());
        }
        return target;
    }

    public void close() {
        persistentTargets.values().forEach(RenderTarget::destroyBuffers);
        persistentTargets.clear();
    }

    /** What the game shows of each frame. */
    public Map<Identifier, RenderTarget> getPersistentTargets() {
        return Collections.unmodifiableMap(persistentTargets);
    }
}
