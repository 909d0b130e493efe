// Stand-in for Minecraft: a server and its players' clients, played from the console; no world.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    /**
     * Only these three levels exist, with fixed spawn points, where Minecraft loads levels and
     * spawns from the world save.
     */
    private MinecraftServer() {
        Map.of("overworld", new BlockPos(0, 64, 0), "the_nether", new BlockPos(8, 70, 8),
                "the_end", new BlockPos(100, 49, 0)).forEach((name, spawn) -> levels.put(dimension(name),
                new ServerLevel(dimension(name), new LevelData.RespawnData(spawn, 0.0F, 0.0F))));
        commands.register(Commands.literal("list").executes(c -> {
            String names = String.join(", ", playerList.getPlayers().stream().map(p -> p.name).toList());
            c.getSource().getPlayerOrException().sendSystemMessage(Component.literal("Online: " + names));
            return 1;
        }));
        // Fabric passes a command build context and a registration environment here; this stub
        // passes null for both.
        CommandRegistrationCallback.EVENT.invoker().register(commands, null, null);
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                server.run(line.strip().split(" +"));
            } catch (RuntimeException error) {
                System.out.println("Cannot run '" + line + "': " + error);
            }
            server.dropDisconnected();
        }
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    private ServerPlayer player(String name) {
        return playerList.getPlayers().stream().filter(p -> p.name.equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name));
    }

    private void run(String[] words) {
        if (words[0].equals("join")) {
            ServerPlayer player = new ServerPlayer(words[1]);
            player.connection = new ServerGamePacketListenerImpl(player, commands);
            ServerLevel overworld = levels.get(dimension("overworld"));
            BlockPos spawn = overworld.getRespawnData().pos();
            player.moveTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
            playerList.getPlayers().add(player);
            System.out.println(player.name + " joined");
            // The packet sender is null here, where Fabric passes one the listener can send
            // packets with.
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, null, this);
        } else if (words[0].equals("leave")) {
            player(words[1]).connection.disconnect(Component.literal("Left the game"));
        } else if (words[0].equals("tick")) {
            for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
                dropDisconnected();
            }
        } else {
            act(player(words[0]), words);
        }
    }

    private void act(ServerPlayer player, String[] words) {
        ServerLevel level = player.level();
        String action = words.length > 1 ? words[1] : "";
        Boolean allowed = switch (action) {
            // Block state and block entity are null here, where Fabric passes the ones found at
            // the position.
            case "break" -> PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos(words), null, null);
            case "use" -> UseBlockCallback.EVENT.invoker().interact(player, level, null, pos(words)) == InteractionResult.PASS;
            // The hand is null here and in the other interaction callbacks in this switch.
            case "useitem" -> UseItemCallback.EVENT.invoker().interact(player, level, null) == InteractionResult.PASS;
            case "useentity" -> UseEntityCallback.EVENT.invoker()
                    .interact(player, level, null, player(words[2]), null) == InteractionResult.PASS;
            case "attack" -> AttackEntityCallback.EVENT.invoker()
                    .interact(player, level, null, player(words[2]), null) == InteractionResult.PASS;
            default -> null;
        };
        String rest = String.join(" ", words).substring(player.name.length()).strip();
        if (allowed != null) {
            System.out.println(player.name + " " + action + (allowed ? " went ahead" : " was denied"));
        } else if (action.equals("hurt")) {
            player.hurtServer(level, new DamageSource(), Float.parseFloat(words[2]));
            System.out.println(player.name + " health " + player.health);
        } else if (action.equals("drop")) {
            boolean dropped = player.drop(new ItemStack(), false, null) != null;
            System.out.println(player.name + (dropped ? " dropped an item" : " dropped nothing"));
        } else if (action.equals("move")) {
            player.moveTo(Objects.requireNonNull(getLevel(dimension(words[2]))), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), Double.parseDouble(words[5]));
        } else if (rest.startsWith("/")) {
            player.connection.performUnsignedChatCommand(rest.substring(1));
        } else if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(rest, player, null)) {
            System.out.println("<" + player.name + "> " + rest);
        }
    }

    private static BlockPos pos(String[] words) {
        return new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    /** A disconnect asked for during a tick or a console line takes effect after it. */
    private void dropDisconnected() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.connection.disconnectReason != null) {
                playerList.getPlayers().remove(player);
                System.out.println(player.name + " disconnected: " + player.connection.disconnectReason.getString());
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
            }
        }
    }
}
