// Stand-in for Minecraft's LocalPlayer: its chat is printed and kept.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final List<String> messages = new ArrayList<>();

    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[CHAT] " + message.getString());
    }
}
