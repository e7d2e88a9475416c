// Stand-in for Minecraft's client main class: starts the mods as Fabric Loader does, joins a world and plays
// the lines read from standard input. The game directory is the working directory.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

public final class Main {
    public final Minecraft client = new Minecraft();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    /** Runs every client entrypoint, hands the command dispatcher to the mods, and joins a world. */
    public Main() {
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { });
        play("join");
    }

    public static void main(String[] args) throws IOException {
        Main game = new Main();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            game.play(line.trim());
        }
    }

    /** One line of input, then 10 ticks, each followed by a frame. */
    public void play(String line) {
        input(line);
        for (int tick = 0; tick < 10; tick++) {
            client.tick();
        }
    }

    /**
     * {@code /<command>}, {@code f5} (next camera type), {@code leave}, {@code join}, {@code shaders on|off}
     * (the Iris shader pack) or {@code f3+t} (reload resources, which closes every post chain).
     */
    public void input(String line) {
        switch (line) {
            case "f5" -> client.options.cameraType = CameraType.values()[(client.options.cameraType.ordinal() + 1) % CameraType.values().length];
            case "leave" -> {
                client.level = null;
                client.player = null;
            }
            case "join" -> {
                client.level = new ClientLevel();
                client.player = new LocalPlayer();
            }
            case "shaders on", "shaders off" -> IrisApi.getInstance().shaderPackInUse = line.equals("shaders on");
            case "f3+t" -> client.getShaderManager().reload();
            default -> {
                if (!line.startsWith("/") || client.player == null) {
                    System.out.println("Not understood here: " + line);
                    return;
                }
                try {
                    dispatcher.execute(line.substring(1), () -> client);
                } catch (CommandSyntaxException exception) {
                    client.player.sendSystemMessage(Component.literal(exception.getMessage()));
                }
            }
        }
    }
}
