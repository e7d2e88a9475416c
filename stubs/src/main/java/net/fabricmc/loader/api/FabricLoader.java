// Stand-in for Fabric Loader: finds the mods by the fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new Gson().fromJson(reader, JsonObject.class));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The game directory is the working directory. */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    /**
     * Only fabric.mod.json files on the class path count; Fabric Loader also reports built-in mods
     * such as minecraft.
     */
    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> mod.get("id").getAsString().equals(id));
    }

    /** The mixin configs that the mods name, for the mixin agent. */
    public List<String> getMixinConfigs() {
        return strings(mod -> mod.getAsJsonArray("mixins"));
    }

    /**
     * Takes only plain class names with a no-argument constructor; Fabric Loader also accepts
     * entry objects and method or field references.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (String name : strings(mod -> mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints").getAsJsonArray(key) : null)) {
            try {
                entrypoints.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot create entrypoint " + name, exception);
            }
        }
        return entrypoints;
    }

    private List<String> strings(Function<JsonObject, JsonArray> field) {
        List<String> values = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonArray array = field.apply(mod);
            if (array != null) {
                for (JsonElement element : array) {
                    values.add(element.getAsString());
                }
            }
        }
        return values;
    }
}
