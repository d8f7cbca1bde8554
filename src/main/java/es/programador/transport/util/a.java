/*
 * Filters and ranks signing keys by their certificates, which come as two parallel arrays where
 * certs[i] belongs to aliases[i]. certs must be at least as long as aliases, or the loops throw
 * ArrayIndexOutOfBoundsException.
 */
package es.programador.transport.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The surrounding program's certificate helpers: which keys may sign, and which of them to take.
 */
public final class a {

    private a() {
    }

    /**
     * @return the aliases whose certificate is there and, unless {@code keepInvalid}, valid now, in their order
     */
    public static String[] a(String[] aliases, X509Certificate[] certs, boolean keepInvalid) {
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            // An alias with no certificate is never kept, whatever keepInvalid says.
            if (certs[i] == null) {
                continue;
            }
            if (!keepInvalid) {
                try {
                    // An expired or not-yet-valid certificate makes checkValidity throw, which
                    // drops the alias.
                    certs[i].checkValidity();
                } catch (CertificateException invalid) {
                    continue;
                }
            }
            kept.add(aliases[i]);
        }
        return kept.toArray(new String[0]);
    }

    /**
     * @return the alias whose certificate is valid until the latest date, or null when there is none
     */
    public static String a(String[] aliases, X509Certificate[] certs) {
        int chosen = -1;
        for (int i = 0; i < aliases.length; i++) {
            // Only a strictly later end date wins, so on equal dates the earlier alias stays.
            // Expired certificates still compete here.
            if (certs[i] != null && (chosen < 0 || certs[i].getNotAfter().after(certs[chosen].getNotAfter()))) {
                chosen = i;
            }
        }
        return chosen < 0 ? null : aliases[chosen];
    }
}
