/*
 * Reads and writes Account records in a directory that the constructor creates, naming each file
 * by the UUID's text. load gives null when no file exists, create writes only a file that does not
 * exist yet, and update creates or overwrites.
 */
package io.github.norbetor.registermod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/** PIN accounts, one JSON file per player UUID. */
final class PinStore {
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path dir;

    /** The salt and the salted hash of the PIN, never the PIN itself. */
    static final class Account {
        public String salt;
        public String hash;
        public int failedAttempts;
        public long lockedUntilEpochMs;
    }

    PinStore(Path dir) throws IOException {
        this.dir = Files.createDirectories(dir);
    }

    private Path file(UUID id) {
        return dir.resolve(id + ".json");
    }

    /** Returns null for a player with no account. */
    Account load(UUID id) throws IOException {
        Path file = file(id);
        if (!Files.exists(file)) return null;
        try {
            return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Account.class);
        } catch (JsonParseException error) {
            // Wrapping Gson's unchecked parse error lets callers treat a corrupt file like a
            // failed read; an empty file instead gives null, the same as no account.
            throw new IOException("Malformed PIN account " + file, error);
        }
    }

    boolean exists(UUID id) {
        return Files.exists(file(id));
    }

    void create(UUID id, Account account) throws IOException {
        // CREATE_NEW throws FileAlreadyExistsException when the file is there, so create never
        // replaces an existing account.
        Files.writeString(file(id), GSON.toJson(account), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    void update(UUID id, Account account) throws IOException {
        Files.writeString(file(id), GSON.toJson(account), StandardCharsets.UTF_8);
    }
}
