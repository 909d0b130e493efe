/*
 * Holds each joining player in a lobby dimension until they register or log in with a PIN, and
 * blocks world interaction and chat until then. Joining resets the player's session state and
 * creates a WaitingPlayer. Every server tick then moves or waits for the player to reach the lobby
 * spawn, pins them there, and disconnects them on timeout or failure. The register and login
 * commands act only once that lobby state is ready; success adds the UUID to AUTHENTICATED and
 * drops the waiting entry. All the static maps are shared between the tick loop, commands and
 * event hooks, and onInitialize must set accounts and config before anything else runs.
 */
package io.github.norbetor.registermod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register Mod: PIN-based authentication while held in a lobby.
 *
 * <p>When Lobby Manager is installed, {@code /register} and {@code /login} are only
 * permitted once the player stands at the {@code /setlobby} position read from
 * {@code lobbymanager.json}. Otherwise unauthenticated players are teleported to the
 * spawn of the configured lobby dimension. World interactions and chat are denied
 * until the player has registered or logged in.</p>
 *
 * <p><strong>WARNING: four-digit PINs are weak and easy to guess.</strong></p>
 */
public final class RegisterMod implements ModInitializer {
    public static final Logger LOG = LoggerFactory.getLogger("register-mod");

    /**
     * Five wrong PINs in a row start a lockout and reset the counter to zero.
     */
    private static final int MAX_FAILED = 5;
    /**
     * Ten minutes, i.e. 600,000 ms.
     */
    private static final long LOCKOUT_MS = 10 * 60_000L;
    /**
     * Minimum gap between two counted register or login attempts by the same player.
     */
    private static final long ATTEMPT_COOLDOWN_MS = 2_000L;
    /**
     * At the standard 20 ticks per second this is two minutes from joining.
     */
    private static final int LOGIN_TIMEOUT_TICKS = 2400;

    /**
     * Session-only authentication; join and disconnect both clear the entry, so every reconnect
     * requires a fresh login.
     */
    private static final Set<UUID> AUTHENTICATED = ConcurrentHashMap.newKeySet();
    /**
     * Lobby state for each unauthenticated online player; the entry is removed on successful
     * registration, login or disconnect.
     */
    private static final Map<UUID, WaitingPlayer> WAITING = new ConcurrentHashMap<>();
    /**
     * Wall-clock millisecond time of the last attempt that passed the cooldown check.
     */
    private static final Map<UUID, Long> LAST_ATTEMPT = new ConcurrentHashMap<>();
    private static PinStore accounts;
    private static PinConfig config;
    private static boolean lobbyManagerInstalled;
    /**
     * Server tick counter, used for the position resync interval and the 200-tick reminders.
     */
    private static long ticks;

    private record LobbySpawn(double x, double y, double z, float yaw, float pitch) {
        boolean contains(ServerPlayer player) {
            // A squared distance below 0.25 means the player is within 0.5 blocks of the point in
            // all three dimensions combined.
            return player.distanceToSqr(x, y, z) < 0.25;
        }
    }

    /** Per-player state while waiting in the lobby before authentication. */
    private static final class WaitingPlayer {
        /**
         * Set by lockAt; readyForAuthentication refuses commands until it is true.
         */
        private boolean ready;
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;
        /**
         * Ticks spent unauthenticated since the entry was created, compared against the login
         * timeout, the teleport delay and the Lobby Manager wait.
         */
        private int waitingTicks;
        /**
         * Cached once the Lobby Manager file parses successfully, so later ticks do not reread it
         * for this player.
         */
        private LobbySpawn expectedSpawn;

        /**
         * Copies the spawn into the fields lockToSpawn enforces and marks the player ready to
         * authenticate.
         */
        void lockAt(LobbySpawn spawn) {
            this.x = spawn.x();
            this.y = spawn.y();
            this.z = spawn.z();
            this.yaw = spawn.yaw();
            this.pitch = spawn.pitch();
            this.ready = true;
        }
    }

    public static boolean isAuthenticated(ServerPlayer player) {
        // Null-safe; a null player counts as not authenticated.
        return player != null && AUTHENTICATED.contains(player.getUUID());
    }

    /** True for a server player who has not authenticated yet. */
    public static boolean requiresLogin(Player player) {
        // The pattern match makes non-server players and null pass as not needing login, so the
        // hooks deny actions only for server-side players.
        return player instanceof ServerPlayer serverPlayer && !isAuthenticated(serverPlayer);
    }

    @Override
    public void onInitialize() {
        // Any IOException from opening account storage or reading the config aborts startup
        // instead of running without accounts.
        try {
            accounts = new PinStore(FabricLoader.getInstance().getConfigDir()
                    .resolve("registermod").resolve("accounts"));
            config = PinConfig.load(FabricLoader.getInstance().getConfigDir()
                    .resolve("registermod.json"));
            lobbyManagerInstalled = FabricLoader.getInstance().isModLoaded("lobbymanager");
        } catch (IOException error) {
            throw new IllegalStateException("PIN account storage unavailable: refusing startup", error);
        }

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Only the two-argument form registers; bare /register and /register <pin> just show
            // usage. word() accepts one unquoted token per argument.
            dispatcher.register(Commands.literal("register")
                    .executes(c -> showUsage(c.getSource().getPlayerOrException(), config.messages.registerUsage))
                    .then(Commands.argument("pin", StringArgumentType.word())
                            .executes(c -> showUsage(c.getSource().getPlayerOrException(), config.messages.registerUsage))
                            .then(Commands.argument("confirmation", StringArgumentType.word())
                                    .executes(c -> register(c.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(c, "pin"),
                                            StringArgumentType.getString(c, "confirmation"))))));

            // Bare /login shows usage; /login <pin> attempts authentication.
            dispatcher.register(Commands.literal("login")
                    .executes(c -> showUsage(c.getSource().getPlayerOrException(), config.messages.loginUsage))
                    .then(Commands.argument("pin", StringArgumentType.word())
                            .executes(c -> login(c.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(c, "pin")))));
        });

        // Clears leftover authentication and cooldown, and starts a fresh WaitingPlayer so the
        // timeout counts from zero. The greeting depends on whether an account loads; a read
        // failure disconnects the player.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            UUID id = player.getUUID();
            AUTHENTICATED.remove(id);
            LAST_ATTEMPT.remove(id);
            WAITING.put(id, new WaitingPlayer());
            try {
                PinStore.Account account = accounts.load(id);
                if (account == null) {
                    notifyPlayer(player, config.messages.firstJoin, ChatFormatting.GOLD);
                } else {
                    notifyPlayer(player, config.messages.returningJoin, ChatFormatting.YELLOW);
                }
            } catch (IOException error) {
                LOG.error("Could not load PIN account {}", id, error);
                player.connection.disconnect(Component.literal(config.messages.accountReadError));
            }
        });
        // Drops all per-player state so no authentication or cooldown outlives the connection.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.getPlayer().getUUID();
            AUTHENTICATED.remove(id);
            WAITING.remove(id);
            LAST_ATTEMPT.remove(id);
        });
        ServerTickEvents.END_SERVER_TICK.register(RegisterMod::tick);

        // Returning false cancels the break for players who still need to log in.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, entity) -> !requiresLogin(player));
        // FAIL stops the interaction; PASS lets other handlers and vanilla handling continue.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> requiresLogin(player)
                ? InteractionResult.FAIL : InteractionResult.PASS);
        UseItemCallback.EVENT.register((player, world, hand) -> requiresLogin(player)
                ? InteractionResult.FAIL : InteractionResult.PASS);
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> requiresLogin(player)
                ? InteractionResult.FAIL : InteractionResult.PASS);
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> requiresLogin(player)
                ? InteractionResult.FAIL : InteractionResult.PASS);
        // Chat from unauthenticated senders is not delivered.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, chatType) -> !requiresLogin(sender));

        LOG.info("Register Mod loaded (26.3). Lobby {}, Lobby Manager installed: {}. " +
                "WARNING: 4-digit PINs are weak.", config.lobbyDimension, lobbyManagerInstalled);
    }

    /**
     * Resolves the configured dimension each call. It returns null if the dimension is not loaded,
     * or, after logging, if building the key throws IllegalArgumentException. tick then
     * disconnects every waiting player.
     */
    private static ServerLevel findLobby(MinecraftServer server) {
        try {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(config.lobbyDimension));
            return server.getLevel(key);
        } catch (IllegalArgumentException ex) {
            LOG.error("Invalid lobby dimension {}", config.lobbyDimension, ex);
            return null;
        }
    }

    private static boolean inLobby(ServerPlayer player) {
        // Exact string comparison with the dimension identifier's printed form, so the configured
        // value must be written in namespace:path form to match.
        return config.lobbyDimension.equals(player.level().dimension().identifier().toString());
    }

    private static LobbySpawn worldSpawn(ServerLevel lobby) {
        LevelData.RespawnData respawn = lobby.getRespawnData();
        BlockPos pos = respawn.pos();
        // Adds 0.5 to x and z to centre the player on the block; for example, block (10, 64, -3)
        // gives (10.5, 64, -2.5). Y is used unchanged.
        return new LobbySpawn(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                respawn.yaw(), respawn.pitch());
    }

    /**
     * Reads lobbymanager.json from the config directory. Any inconsistency becomes an IOException,
     * so the caller handles one failure type.
     */
    private static LobbySpawn lobbyManagerSpawn(ServerLevel lobby) throws IOException {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("lobbymanager.json");
        try {
            JsonObject settings = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A missing lobbyDimension key raises a runtime exception here, which the catch below
            // wraps.
            if (!config.lobbyDimension.equals(settings.get("lobbyDimension").getAsString())) {
                throw new IOException("Lobby Manager and Register Mod lobbyDimension values differ");
            }
            // An absent lobbyOnJoin key counts as enabled; only an explicit false is rejected.
            if (settings.has("lobbyOnJoin") && !settings.get("lobbyOnJoin").getAsBoolean()) {
                throw new IOException("Lobby Manager lobbyOnJoin is disabled");
            }
            // With no /setlobby position saved, the lobby world's own spawn is the expected
            // position.
            if (!settings.has("lobbySpawn") || settings.get("lobbySpawn").isJsonNull()) {
                return worldSpawn(lobby);
            }
            JsonObject pos = settings.getAsJsonObject("lobbySpawn");
            // A saved position in another world is ignored in favour of the lobby world's spawn.
            if (!config.lobbyDimension.equals(pos.get("world").getAsString())) {
                return worldSpawn(lobby);
            }
            LobbySpawn spawn = new LobbySpawn(pos.get("x").getAsDouble(),
                    pos.get("y").getAsDouble(), pos.get("z").getAsDouble(),
                    pos.get("yaw").getAsFloat(), pos.get("pitch").getAsFloat());
            // NaN or infinite values would make LobbySpawn.contains never succeed, so the player
            // would wait until disconnected; they are rejected up front instead.
            if (!Double.isFinite(spawn.x()) || !Double.isFinite(spawn.y())
                    || !Double.isFinite(spawn.z()) || !Float.isFinite(spawn.yaw())
                    || !Float.isFinite(spawn.pitch())) {
                throw new IOException("Lobby Manager lobbySpawn contains invalid coordinates");
            }
            return spawn;
        } catch (RuntimeException error) {
            throw new IOException("Cannot parse Lobby Manager /setlobby spawn from " + path, error);
        }
    }

    private static void lockToSpawn(ServerPlayer player, WaitingPlayer wait) {
        // Velocity is cleared every tick so the player cannot build up movement while held.
        player.setDeltaMovement(0.0, 0.0, 0.0);
        // Resends the position on every sync interval, or sooner once drift exceeds about 0.12
        // blocks (the square root of 0.015).
        if (ticks % config.positionSyncIntervalTicks == 0
                || player.distanceToSqr(wait.x, wait.y, wait.z) > 0.015) {
            player.connection.teleport(wait.x, wait.y, wait.z, wait.yaw, wait.pitch);
        }
    }

    /**
     * Checks run in a fixed order for each unauthenticated player: timeout first, then the lobby's
     * existence, then the branch for placement into the lobby, then locking and reminders.
     */
    private static void tick(MinecraftServer server) {
        ticks++;
        ServerLevel lobby = findLobby(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (isAuthenticated(player)) {
                continue;
            }
            // Creates an entry if none exists, so every unauthenticated online player is tracked
            // and counted.
            WaitingPlayer wait = WAITING.computeIfAbsent(player.getUUID(), id -> new WaitingPlayer());
            wait.waitingTicks++;
            if (wait.waitingTicks >= LOGIN_TIMEOUT_TICKS) {
                // The timeout check comes before any other so that players stuck at any later
                // stage are still removed.
                player.connection.disconnect(Component.literal(config.messages.loginTimedOut));
                continue;
            }
            if (lobby == null) {
                player.connection.disconnect(Component.literal(config.messages.lobbyMissing));
                continue;
            }
            if (lobbyManagerInstalled) {
                // Register Mod does not move the player itself here: it waits until Lobby
                // Manager has placed them at the /setlobby spawn, then locks them there.
                if (!wait.ready) {
                    // A malformed or unreadable Lobby Manager config disconnects only this
                    // player instead of aborting the tick for everyone else.
                    if (wait.expectedSpawn == null) {
                        // A failure here leaves expectedSpawn null, but the player is disconnected
                        // in the same tick.
                        try {
                            wait.expectedSpawn = lobbyManagerSpawn(lobby);
                        } catch (IOException error) {
                            LOG.error("Cannot obtain Lobby Manager /setlobby position", error);
                            player.connection.disconnect(Component.literal(config.messages.lobbyManagerFailed));
                            continue;
                        }
                    }
                    // Until the player is in the lobby dimension and within 0.5 blocks of the
                    // expected spot, nothing is locked; after waitForLobbyManagerTicks the player
                    // is disconnected instead.
                    if (!inLobby(player) || !wait.expectedSpawn.contains(player)) {
                        if (wait.waitingTicks > config.waitForLobbyManagerTicks) {
                            LOG.warn("Lobby Manager did not take {} to /setlobby in time", player.getUUID());
                            player.connection.disconnect(Component.literal(config.messages.lobbyManagerFailed));
                        }
                        continue;
                    }
                    // Captures the spawn only once the player actually stands on it, so the lock
                    // never pulls them from elsewhere.
                    wait.lockAt(wait.expectedSpawn);
                }
                // After locking, leaving the lobby dimension disconnects the player instead of
                // pulling them back.
                if (!inLobby(player)) {
                    player.connection.disconnect(Component.literal(config.messages.lobbyManagerFailed));
                    continue;
                }
            } else {
                // Without Lobby Manager, a player outside the lobby is teleported only after
                // teleportDelayTicks. Locking starts on a later tick once inLobby succeeds.
                if (!inLobby(player)) {
                    // Teleport to the lobby only after the configured delay.
                    if (wait.waitingTicks >= config.teleportDelayTicks) {
                        // lockAt runs before the teleport so the lock target and the teleport
                        // destination are the same point.
                        wait.lockAt(worldSpawn(lobby));
                        // The empty set requests absolute rather than relative coordinates.
                        boolean moved = player.teleportTo(lobby, wait.x, wait.y, wait.z,
                                Set.of(), wait.yaw, wait.pitch, false);
                        if (!moved) {
                            player.connection.disconnect(Component.literal(config.messages.teleportFailed));
                            LOG.error("Failed to teleport unauthenticated player {} to {}",
                                    player.getUUID(), config.lobbyDimension);
                        }
                    }
                    continue;
                }
                // A player already in the lobby dimension, for example one who joined there, is
                // locked at the world spawn without a cross-dimension teleport; lockToSpawn then
                // pulls them onto it.
                if (!wait.ready) wait.lockAt(worldSpawn(lobby));
            }
            lockToSpawn(player, wait);
            // Every 200 ticks (ten seconds at 20 ticks per second) a reminder tells the player to
            // log in or to register, depending on whether an account exists.
            if (ticks % 200 == 0) {
                try {
                    if (accounts.exists(player.getUUID())) {
                        notifyPlayer(player, config.messages.loginReminder, ChatFormatting.YELLOW);
                    } else {
                        notifyPlayer(player, config.messages.registerReminder, ChatFormatting.GOLD);
                    }
                } catch (RuntimeException error) {
                    // Catching here keeps a failing reminder from aborting the loop for the
                    // remaining players.
                    LOG.warn("Could not display auth reminder", error);
                }
            }
        }
    }

    /**
     * True only once the player is locked and still in the lobby dimension. Both commands check
     * this before cooldown, so early attempts do not use up the cooldown.
     */
    private static boolean readyForAuthentication(ServerPlayer player) {
        WaitingPlayer wait = WAITING.get(player.getUUID());
        if (wait == null || !wait.ready || !inLobby(player)) {
            notifyPlayer(player, config.messages.waitingForLobby, ChatFormatting.YELLOW);
            return false;
        }
        return true;
    }

    /**
     * Returns true to reject an attempt made less than 2000 ms after the last counted one.
     * Rejected attempts do not update the timestamp; for example, attempts at 10,000, 11,500 and
     * 12,000 ms are accepted, rejected and accepted.
     */
    private static boolean cooldown(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long previous = LAST_ATTEMPT.get(player.getUUID());
        if (previous != null && now - previous < ATTEMPT_COOLDOWN_MS) {
            notifyPlayer(player, config.messages.attemptCooldown, ChatFormatting.RED);
            return true;
        }
        // The timestamp is recorded before PIN format checks, so malformed PINs also trigger the
        // cooldown.
        LAST_ATTEMPT.put(player.getUUID(), now);
        return false;
    }

    /**
     * Returns 1 on success and 0 otherwise as the command result. On success the player is
     * authenticated immediately, with no separate login.
     */
    private static int register(ServerPlayer player, String pin, String confirmation) {
        UUID uuid = player.getUUID();
        if (isAuthenticated(player)) {
            notifyPlayer(player, config.messages.alreadyLoggedIn, ChatFormatting.YELLOW);
            return 0;
        }
        if (!readyForAuthentication(player)) return 0;
        if (cooldown(player)) return 0;
        if (!PinCrypto.valid(pin) || !PinCrypto.valid(confirmation)) {
            notifyPlayer(player, config.messages.registerPinInvalid, ChatFormatting.RED);
            return 0;
        }
        if (!pin.equals(confirmation)) {
            notifyPlayer(player, config.messages.pinsDoNotMatch, ChatFormatting.RED);
            return 0;
        }
        try {
            // Refuses to overwrite an existing account; changing a PIN is not possible through
            // this command.
            if (accounts.exists(uuid)) {
                notifyPlayer(player, config.messages.alreadyRegistered, ChatFormatting.YELLOW);
                return 0;
            }
            PinStore.Account account = new PinStore.Account();
            // Each account gets its own fresh salt, and only the salted hash is stored.
            account.salt = PinCrypto.newSalt();
            account.hash = PinCrypto.hash(pin, account.salt);
            accounts.create(uuid, account);
            AUTHENTICATED.add(uuid);
            WAITING.remove(uuid);
            LAST_ATTEMPT.remove(uuid);
            notifyPlayer(player, config.messages.registrationSuccessful, ChatFormatting.GREEN);
            return 1;
        } catch (IOException | GeneralSecurityException error) {
            LOG.error("Could not register PIN for {}", uuid, error);
            notifyPlayer(player, config.messages.registrationFailed, ChatFormatting.RED);
            return 0;
        }
    }

    /**
     * Lockout and failure counts live in the stored account, so they persist across reconnects,
     * unlike the in-memory cooldown.
     */
    private static int login(ServerPlayer player, String pin) {
        UUID uuid = player.getUUID();
        if (isAuthenticated(player)) {
            notifyPlayer(player, config.messages.alreadyLoggedInLogin, ChatFormatting.GREEN);
            // Already-authenticated players get success (1) without any checks.
            return 1;
        }
        if (!readyForAuthentication(player)) return 0;
        if (cooldown(player)) return 0;
        if (!PinCrypto.valid(pin)) {
            notifyPlayer(player, config.messages.loginPinInvalid, ChatFormatting.RED);
            return 0;
        }
        try {
            PinStore.Account account = accounts.load(uuid);
            if (account == null) {
                notifyPlayer(player, config.messages.accountMissing, ChatFormatting.GOLD);
                return 0;
            }
            long now = System.currentTimeMillis();
            if (now < account.lockedUntilEpochMs) {
                // Rounds up to whole seconds; 1500 ms remaining gives (1500 + 999) / 1000 = 2, and
                // exactly 1000 ms gives 1.
                long seconds = (account.lockedUntilEpochMs - now + 999) / 1000;
                notifyPlayer(player, config.messages.accountLocked.replace("{seconds}", Long.toString(seconds)),
                        ChatFormatting.RED);
                return 0;
            }
            if (!PinCrypto.matches(pin, account.salt, account.hash)) {
                // Example: after a third wrong PIN the counter is 3 and the message reports 5 - 3
                // = 2 tries left. On the fifth, the counter resets and a ten-minute lock starts.
                account.failedAttempts++;
                if (account.failedAttempts >= MAX_FAILED) {
                    account.failedAttempts = 0;
                    account.lockedUntilEpochMs = now + LOCKOUT_MS;
                    notifyPlayer(player, config.messages.lockoutStarted, ChatFormatting.RED);
                } else {
                    notifyPlayer(player, config.messages.incorrectPin.replace(
                            "{remaining}", Integer.toString(MAX_FAILED - account.failedAttempts)),
                            ChatFormatting.RED);
                }
                // The failure is persisted before returning, so disconnecting does not reset the
                // count.
                accounts.update(uuid, account);
                return 0;
            }
            // Counters are cleared and saved before the player is marked authenticated; if the
            // update throws, the player stays unauthenticated.
            account.failedAttempts = 0;
            account.lockedUntilEpochMs = 0;
            accounts.update(uuid, account);
            AUTHENTICATED.add(uuid);
            WAITING.remove(uuid);
            LAST_ATTEMPT.remove(uuid);
            notifyPlayer(player, config.messages.loginSuccessful, ChatFormatting.GREEN);
            return 1;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException error) {
            // Malformed account data is reported to the player instead of propagating.
            LOG.error("PIN verification failed for {}", uuid, error);
            notifyPlayer(player, config.messages.loginFailed, ChatFormatting.RED);
            return 0;
        }
    }

    /**
     * Always returns 0 so usage display counts as an unsuccessful command.
     */
    private static int showUsage(ServerPlayer player, String text) {
        notifyPlayer(player, text, ChatFormatting.YELLOW);
        return 0;
    }

    private static void notifyPlayer(ServerPlayer player, String text, ChatFormatting color) {
        // The configured prefix is prepended to every message.
        player.sendSystemMessage(Component.literal(config.messages.prefix + text).withStyle(color));
    }

    /**
     * Strips surrounding whitespace and one leading slash, then compares the first token
     * case-insensitively. For example, "  /Login 1234" is allowed, while "registerx" and null are
     * refused for unauthenticated players.
     */
    public static boolean allowedCommand(ServerPlayer player, String raw) {
        if (isAuthenticated(player)) return true;
        if (raw == null) return false;
        String command = raw.strip();
        if (command.startsWith("/")) command = command.substring(1);
        int split = command.indexOf(' ');
        String root = split < 0 ? command : command.substring(0, split);
        return root.equalsIgnoreCase("register") || root.equalsIgnoreCase("login");
    }
}
