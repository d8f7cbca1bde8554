/*
 * Command-line walk through CryptoSession: with exactly four arguments it opens the named store
 * with the PIN, prints the store's key aliases, selects the alias and prints the counter twice.
 * Exit status is 2 on wrong usage, 1 on any failure and 0 otherwise.
 */
package ru.branora.crypto.example;

import ru.branora.crypto.CryptoSession;
import ru.branora.crypto.MonotonicCounter;

/**
 * README's example: opens a key store through the key-store library, prints its key aliases,
 * selects one key for signing and for counters, prints the counter twice and closes the store.
 * Arguments: the key-store library's file, the store's name, its PIN and the key's alias.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: Example LIBRARY STORE PIN ALIAS");
            System.exit(2);
        }
        int status = 0;
        CryptoSession session = null;
        try {
            session = new CryptoSession(args[0]);
            session.open(args[1], args[2].toCharArray());
            System.out.println("key aliases in " + args[1] + ": " + String.join(", ", session.getSlots()));
            session.setAlias(args[3]);
            // setPin receives the alias, not the PIN, which is the same call CryptoSessionTest
            // makes before reading counters.
            session.setPin(args[3]);
            for (int i = 0; i < 2; i++) {
                MonotonicCounter counter = session.getCounter();
                System.out.println("counter of " + counter.getName() + ": " + counter.getValue());
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.err.println("error: " + e);
            status = 1;
        } finally {
            // The session is null only when its constructor threw, and then there is nothing to
            // close.
            if (session != null) {
                session.close();
            }
        }
        System.exit(status);
    }
}
