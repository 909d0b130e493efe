/*
 * Runs the mod end to end: each run starts the Launcher main class in a child JVM working in a
 * temporary folder, pipes a script of lines such as "join Al" and "tick 1" to its standard input,
 * and returns all it printed. Files that tests write beforehand steer a run, and runs within one
 * test share the folder.
 */
package io.github.norbetor.registermod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobsTest {
    @TempDir
    Path dir;

    private String run(String... lines) throws Exception {
        // Same java and class path as this JVM; the working directory makes relative paths such as
        // config and mods land in the temporary folder.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.Launcher")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        // Closing standard input ends the script; reading to the end waits until the child closes
        // its output.
        process.getOutputStream().close();
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private Path write(String file, String text) throws Exception {
        Files.createDirectories(dir.resolve(file).getParent());
        return Files.writeString(dir.resolve(file), text);
    }

    private Path account(String name) {
        // The well-known offline-mode player UUID, so tests can reach an account file before or
        // after a run.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return dir.resolve("config/registermod/accounts/" + id + ".json");
    }

    private static void has(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), part + " missing from:\n" + output);
    }

    @Test
    void start() throws Exception {
        // A plain file in place of the accounts folder's parent must make startup refuse; once it
        // is gone, the next run must create the folders and the default config.
        write("config/registermod", "");
        has(run(), "refusing startup");
        Files.delete(dir.resolve("config/registermod"));
        has(run(), "Register Mod loaded", "Lobby minecraft:overworld, Lobby Manager installed: false");
        assertTrue(Files.isDirectory(dir.resolve("config/registermod/accounts")));
        has(Files.readString(dir.resolve("config/registermod.json")), "\"teleportDelayTicks\": 20");
    }

    @Test
    void joinAndLeave() throws Exception {
        // A lone "{" makes Eve's account unreadable; Al's /login right after rejoining, before any
        // tick, must get the wait-for-lobby text.
        write(account("Eve").toString(), "{");
        has(run("join Al", "tick 1", "Al /register 1234 1234", "leave Al", "join Al", "Al /login 1234", "join Eve"),
                "Welcome! Choose", "Al disconnected: Left", "Welcome back!", "Wait until", "Eve disconnected: Your");
    }

    @Test
    void lobbyHoldWithoutLobbyManager() throws Exception {
        write("config/registermod.json", "{\"lobbyDimension\": \"minecraft:the_nether\"}");
        String moved = "Al teleported to minecraft:the_nether 8.5 70.0 8.5\n";
        // 19 ticks and then 1 more put the first teleport at tick 20, the default
        // teleportDelayTicks; the second teleport line must follow at once, so moving away gets Al
        // put back.
        has(run("join Al", "tick 19", "Al drop", "tick 1", "Al move minecraft:the_nether 9 70 9", "tick 2380"),
                "Al dropped nothing\n" + moved + moved, "Register: /register", "Al disconnected: You took too long");
        write("config/registermod.json", "{\"lobbyDimension\": \"minecraft:nowhere\"}");
        has(run("join Al", "tick 1"), "Al disconnected: The lobby is not");
    }

    @Test
    void lobbyHoldWithLobbyManager() throws Exception {
        write("mods/lobbymanager/fabric.mod.json", "{\"id\": \"lobbymanager\"}");
        write("config/registermod.json", "{\"lobbyDimension\": \"minecraft:the_end\"}");
        write("config/lobbymanager.json", "{\"lobbyDimension\": \"minecraft:the_end\", \"lobbySpawn\": {\"world\": "
                + "\"minecraft:the_end\", \"x\": 100.5, \"y\": 50, \"z\": 0.5, \"yaw\": 9, \"pitch\": 0}}");
        // Standing 0.2 blocks from lobbySpawn must count as being in the lobby, so the second
        // /login gets "no account"; after Al leaves, 200 ticks, the default
        // waitForLobbyManagerTicks, must disconnect both players.
        has(run("join Al", "join Bo", "tick 1", "Al /login 1234", "Al move minecraft:the_end 100.7 50 0.5", "tick 1",
                "Al /login 1234", "Al move minecraft:overworld 0 64 0", "tick 200"), "installed: true", "Wait until",
                "Al teleported to minecraft:the_end 100.5 50.0 0.5", "You have no account", "Al disconnected: Lobby",
                "Bo disconnected: Lobby");
    }

    @Test
    void register() throws Exception {
        String rejoin = "leave Al\njoin Al\ntick 1\nAl /register ";
        // "1234 1234" sent straight after the failed "12 12" must hit the cooldown; each later
        // attempt follows a leave, join and tick.
        has(run("join Al", "Al /register", "tick 1", "Al /register 12 12", "Al /register 1234 1234",
                rejoin + "1234 4321", rejoin + "1234 1234", rejoin + "5555 5555"), "Usage: /register", "be four digits",
                "Wait a moment", "do not match", "Registered", "already registered");
        String stored = Files.readString(account("Al"));
        has(stored, "\"salt\"", "\"hash\"");
        assertFalse(stored.contains("1234\""));
    }

    @Test
    void loginWithLockout() throws Exception {
        String wrong = "leave Al\njoin Al\ntick 1\nAl /login 1111";
        has(run("join Al", "tick 1", "Al /register 1234 1234", wrong, wrong, wrong, wrong, wrong, "Al /login 1234"),
                "4 tries left", "1 tries left", "locked for 10 minutes");
        has(run("join Al", "tick 1", "Al /login 1234"), "Try again in");
        Path file = account("Al");
        // The lockout file holds failedAttempts 0; setting the lock time to 0 and the count to 4
        // checks that a correct PIN still logs in and resets the count.
        String locked = Files.readString(file).replaceAll("\"lockedUntilEpochMs\": \\d+", "\"lockedUntilEpochMs\": 0");
        Files.writeString(file, locked.replace("\"failedAttempts\": 0", "\"failedAttempts\": 4"));
        has(run("join Al", "tick 1", "Al /login 1234", "Al /login 1234"), "Logged in.", "already logged in");
        has(Files.readString(file), "\"failedAttempts\": 0");
        // "#" is not Base64, so decoding throws: the login must report a failure, not a wrong PIN.
        Files.writeString(file, locked.replaceAll("\"hash\": \"[^\"]*\"", "\"hash\": \"#\""));
        has(run("join Al", "tick 1", "Al /login 1234"), "Login failed.");
    }

    @Test
    void noWorldActionsBeforeLogin() throws Exception {
        String actions = "Al break 1 64 1\nAl use 1 64 1\nAl useitem\nAl useentity Bo\nAl attack Bo\nAl hi";
        String output = run("join Al", "join Bo", "tick 1", actions, "Al /register 1234 1234", actions);
        // Before the success line all five actions must be denied and no chat sent; after it they
        // must go ahead.
        String before = output.substring(0, output.indexOf("Registered"));
        for (String action : new String[] {"break", "use", "useitem", "useentity", "attack"}) {
            has(before, "Al " + action + " was denied");
            has(output, "Al " + action + " went ahead");
        }
        assertFalse(before.contains("<Al> hi"));
        has(output, "<Al> hi");
    }

    @Test
    void noDamageBeforeLogin() throws Exception {
        has(run("join Al", "tick 1", "Al hurt 2", "Al /register 1234 1234", "Al hurt 2"),
                "Al health 20.0", "Registered and logged in.\nAl health 18.0");
    }

    @Test
    void noDropsBeforeLogin() throws Exception {
        has(run("join Al", "tick 1", "Al drop", "Al /register 1234 1234", "Al drop"),
                "Al dropped nothing", "Registered and logged in.\nAl dropped an item");
    }

    @Test
    void onlyRegisterAndLoginBeforeLogin() throws Exception {
        // A bare /login still reaches the mod's usage text, while /list gets its Online reply only
        // after registration.
        String output = run("join Al", "tick 1", "Al /list", "Al /login", "Al /register 4321 4321", "Al /list");
        has(output, "Usage: /login <pin>", "Registered and logged in.\n[to Al] Online: Al");
        assertTrue(output.indexOf("Online") > output.indexOf("Registered"));
    }
}
