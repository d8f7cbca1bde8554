/*
 * Exposes one SystemConfiguration, built when the class loads and shared by every caller, so
 * settings are read from the JVM's system properties.
 */
package es.programador.transport.a;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.SystemConfiguration;

/**
 * The surrounding program's configuration: the system properties.
 */
public final class a {

    private static final Configuration CONFIGURATION = new SystemConfiguration();

    private a() {
    }

    public static Configuration a() {
        return CONFIGURATION;
    }
}
