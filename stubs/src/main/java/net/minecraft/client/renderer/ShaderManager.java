// Stand-in for Minecraft's ShaderManager: loads each post effect's chain once, from post_effect/<path>.json.
package net.minecraft.client.renderer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShaderManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShaderManager.class);

    private final ResourceManager resourceManager;
    private final Map<Identifier, Optional<PostChain>> postChains = new HashMap<>();

    public ShaderManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Null when the effect's file is missing or unreadable. */
    public PostChain getPostChain(Identifier id, Set<Identifier> externalTargets) {
        // The target set is ignored here, while Minecraft gives null for a chain that needs
        // targets outside it.
        return postChains.computeIfAbsent(id, this::load).orElse(null);
    }

    private Optional<PostChain> load(Identifier id) {
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "post_effect/" + id.getPath() + ".json");
        try (Reader reader = new InputStreamReader(resourceManager.getResource(file)
                .orElseThrow(() -> new FileNotFoundException(file.toString())).open(), StandardCharsets.UTF_8)) {
            return Optional.of(new PostChain(new Gson().fromJson(reader, JsonObject.class)));
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Failed to load post effect {}: {}", id, exception.toString());
            return Optional.empty();
        }
    }

    /** A resource reload: every chain is closed, and loaded again when it is next asked for. */
    public void reload() {
        postChains.values().forEach(chain -> chain.ifPresent(PostChain::close));
        postChains.clear();
    }
}
