/*
 * Checks the rules that need no server: the PIN format, that two salts differ, that
 * PinStore.create refuses an existing account, and which command texts RegisterMod.allowedCommand
 * passes with a null player.
 */
package io.github.norbetor.registermod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @Test
    void pinFormatAndSalt() {
        assertTrue(PinCrypto.valid("0123"));
        // Fullwidth digits are Unicode digits outside [0-9]; null must give false rather than
        // throw.
        for (String bad : new String[] {null, "123", "12345", "１２３４"}) assertFalse(PinCrypto.valid(bad), bad);
        assertNotEquals(PinCrypto.newSalt(), PinCrypto.newSalt());
    }

    @Test
    void storeNeverOverwrites(@TempDir Path dir) throws Exception {
        PinStore store = new PinStore(dir);
        UUID id = UUID.randomUUID();
        store.create(id, new PinStore.Account());
        assertThrows(FileAlreadyExistsException.class, () -> store.create(id, new PinStore.Account()));
    }

    @Test
    void onlyRegisterAndLoginBeforeAuthentication() {
        // Leading spaces, a slash, upper case and extra words are accepted; "registerx" and "tp
        // login" show that the name must be the whole first word.
        for (String ok : new String[] {"register 1 2", " /LOGIN", "Login"}) assertTrue(RegisterMod.allowedCommand(null, ok));
        for (String no : new String[] {null, "", " ", "/", "list", "registerx", "tp login"}) {
            assertFalse(RegisterMod.allowedCommand(null, no), no);
        }
    }
}
