/*
 * Chooses the DNS server list for the resolver. A non-empty dns.server property replaces the
 * configured list with a one-entry list holding that value. Otherwise the configured list passes
 * through unchanged.
 */
package app.network.dns.core;

import java.util.Collections;
import java.util.List;

/**
 * The resolver's settings. The system property dns.server ("host" or "host:port") names the one
 * DNS server to ask instead of the configured list, e.g. a loopback stand-in for tests and runs.
 */
public class ConfigProvider {

    public static final String SERVER_PROPERTY = "dns.server";

    public static final int DEFAULT_PORT = 53;

    List<String> servers(List<String> configured) {
        final String server = System.getProperty(SERVER_PROPERTY);
        // An empty property value counts as unset, so setting dns.server to nothing keeps the
        // configured list.
        return server != null && server.length() > 0 ? Collections.singletonList(server) : configured;
    }
}
