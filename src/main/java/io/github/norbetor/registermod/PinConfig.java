/*
 * Holds every setting and player-facing text as public fields that Gson fills from JSON, with the
 * nested Messages class giving the texts their own object. load is the single entry point: it
 * writes a file from a fresh instance when none exists and then always parses the file, so the
 * first start and later starts get their object the same way. PinStore's shared GSON instance does
 * both the writing and the reading, so the file is pretty-printed.
 */
package io.github.norbetor.registermod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Settings from config/registermod.json. Fields absent from the file keep their defaults. */
final class PinConfig {
    public String lobbyDimension = "minecraft:overworld";
    public int teleportDelayTicks = 20;
    public int positionSyncIntervalTicks = 20;
    public int waitForLobbyManagerTicks = 200;
    public Messages messages = new Messages();

    /**
     * Gson builds this through its constructor as well, so a "messages" object that sets only some
     * texts keeps the default strings for the rest.
     */
    static final class Messages {
        public String prefix = "[Register Mod] ";
        public String registerUsage = "Usage: /register <pin> <pin>";
        public String loginUsage = "Usage: /login <pin>";
        public String firstJoin = "Welcome! Choose a PIN: /register <pin> <pin>";
        public String returningJoin = "Welcome back! Log in: /login <pin>";
        public String accountReadError = "Your account could not be read.";
        public String loginTimedOut = "You took too long to log in.";
        public String lobbyMissing = "The lobby is not available.";
        public String lobbyManagerFailed = "Lobby Manager did not place you in the lobby.";
        public String teleportFailed = "You could not be moved to the lobby.";
        public String loginReminder = "Log in: /login <pin>";
        public String registerReminder = "Register: /register <pin> <pin>";
        public String waitingForLobby = "Wait until you are in the lobby.";
        public String attemptCooldown = "Wait a moment before trying again.";
        public String alreadyLoggedIn = "You are already logged in.";
        public String registerPinInvalid = "The PIN must be four digits.";
        public String pinsDoNotMatch = "The two PINs do not match.";
        public String alreadyRegistered = "You are already registered.";
        public String registrationSuccessful = "Registered and logged in.";
        public String registrationFailed = "Registration failed.";
        public String alreadyLoggedInLogin = "You are already logged in.";
        public String loginPinInvalid = "The PIN must be four digits.";
        public String accountMissing = "You have no account yet.";
        public String accountLocked = "Locked. Try again in {seconds} seconds.";
        public String lockoutStarted = "Too many wrong PINs: locked for 10 minutes.";
        public String incorrectPin = "Wrong PIN. {remaining} tries left.";
        public String loginSuccessful = "Logged in.";
        public String loginFailed = "Login failed.";
    }

    /** Writes the defaults first when the file is absent. */
    static PinConfig load(Path path) throws IOException {
        // An existing file is never rewritten, so settings missing from it stay missing on disk
        // and only take their defaults in memory.
        if (!Files.exists(path)) {
            Files.writeString(path, PinStore.GSON.toJson(new PinConfig()), StandardCharsets.UTF_8);
        }
        // A file that exists but is empty makes Gson return null, which load passes on; malformed
        // JSON throws Gson's unchecked JsonSyntaxException, which is not an IOException.
        return PinStore.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), PinConfig.class);
    }
}
