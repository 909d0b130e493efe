// Stand-in for Minecraft: a player's connection to the server.
package net.minecraft.server.network;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public Component disconnectReason;
    private final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> commands;

    public ServerGamePacketListenerImpl(ServerPlayer player, CommandDispatcher<CommandSourceStack> commands) {
        this.player = player;
        this.commands = commands;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void disconnect(Component reason) {
        // Only records the first reason; nothing is sent or closed here, unlike Minecraft.
        if (disconnectReason == null) disconnectReason = reason;
    }

    public void teleport(double x, double y, double z, float yaw, float pitch) {
        // Moves the player at once instead of sending a packet to the client.
        player.teleportTo(player.level(), x, y, z, Set.of(), yaw, pitch, false);
    }

    /** The command as typed, without its slash. */
    public void performUnsignedChatCommand(String command) {
        try {
            commands.execute(command, new CommandSourceStack(player));
        } catch (CommandSyntaxException error) {
            player.sendSystemMessage(Component.literal(error.getMessage()));
        }
    }
}
