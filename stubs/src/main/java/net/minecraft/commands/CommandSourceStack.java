// Stand-in for Minecraft.
package net.minecraft.commands;

import net.minecraft.server.level.ServerPlayer;

/**
 * getPlayerOrException returns the player, even null, where Minecraft throws when the source is
 * not a player.
 */
public record CommandSourceStack(ServerPlayer player) {
    public ServerPlayer getPlayerOrException() {
        return player;
    }
}
