// Stand-in for Minecraft's ClientLevel: the world the player is in.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
