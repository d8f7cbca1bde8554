/*
 * Exercises CryptoSession against the library StandIn names, with a fresh copy of the test store
 * for each test. It covers the normal open, list, select, count and close path, the arguments that
 * are refused, and where encrypt stops.
 */
package ru.branora.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoSessionTest {

    @TempDir
    Path folder;

    private CryptoSession session;

    @BeforeEach
    void loadStandIn() throws Exception {
        // A new temporary folder per test means earlier tests leave nothing behind in the store
        // folder.
        StandIn.useFreshStores(folder);
        session = new CryptoSession(StandIn.library());
    }

    @Test
    void opensListsSelectsCountsAndCloses() {
        session.open(StandIn.STORE, StandIn.PIN.toCharArray());
        assertTrue(session.isOpen());
        assertEquals(Set.of("signer", "expired", "secret"), Set.of(session.getSlots()));
        session.setAlias("signer");
        session.setPin("signer");

        MonotonicCounter first = session.getCounter();
        MonotonicCounter second = session.getCounter();
        assertEquals("signer", first.getName());
        // Each getCounter call advances the counter, so two calls in a row differ by exactly one.
        assertEquals(first.getValue() + 1, second.getValue());

        session.close();
        assertFalse(session.isOpen());
    }

    @Test
    void refusesBadInput() {
        assertThrows(IllegalArgumentException.class, () -> new CryptoSession(" "));
        // Asking for aliases before open is a state error, not an argument error.
        assertThrows(IllegalStateException.class, session::getSlots);
        assertThrows(IllegalArgumentException.class, () -> session.open("", StandIn.PIN.toCharArray()));
        assertThrows(IllegalArgumentException.class, () -> session.open(StandIn.STORE, new char[0]));
        // A wrong PIN fails with SecurityException, unlike an empty store name or PIN, which give
        // IllegalArgumentException.
        assertThrows(SecurityException.class, () -> session.open(StandIn.STORE, "654321".toCharArray()));
        assertFalse(session.isOpen());
    }

    @Test
    void encryptSignsThenStopsAtTheHiddenHashAlgorithm() {
        session.open(StandIn.STORE, StandIn.PIN.toCharArray());
        session.setAlias("signer");

        NoSuchAlgorithmException stop = assertThrows(NoSuchAlgorithmException.class,
                () -> session.encrypt("data".getBytes()));
        // The test checks only that HashComputer is somewhere on the stack, not which of its
        // methods threw.
        assertTrue(Arrays.stream(stop.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals(HashComputer.class.getName())));
    }
}
