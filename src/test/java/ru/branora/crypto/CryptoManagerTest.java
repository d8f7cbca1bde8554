/*
 * Checks that CryptoManager's first getInstance fails inside static initialization, with the
 * IllegalArgumentException raised by CryptoSession.open as the cause.
 */
package ru.branora.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CryptoManager's holder starts once per JVM: the build gives each test class a JVM of its own. */
class CryptoManagerTest {

    @Test
    void startsUpToTheHiddenPinSetting(@TempDir Path folder) throws Exception {
        StandIn.useFreshStores(folder);
        CryptoManager.setConfigPath(StandIn.library());

        // After this failure the JVM marks the class as erroneous, so any later use raises
        // NoClassDefFoundError instead of repeating the start.
        ExceptionInInitializerError start = assertThrows(ExceptionInInitializerError.class, CryptoManager::getInstance);
        Throwable stop = start.getCause();
        assertInstanceOf(IllegalArgumentException.class, stop);
        // The top frame names the method that threw, which ties the failure to CryptoSession.open
        // itself.
        StackTraceElement where = stop.getStackTrace()[0];
        assertEquals(CryptoSession.class.getName() + ".open", where.getClassName() + "." + where.getMethodName());
    }
}
