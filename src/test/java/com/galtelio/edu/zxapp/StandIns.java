package com.galtelio.edu.zxapp;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;
import standin.dns.DnsStandIn;

/**
 * Starts the stand-in school server and the loopback DNS server, and points the JVM at them: the
 * HTTP proxy setting for every request, dns.server for the app's own lookup. No request leaves the
 * machine.
 */
public final class StandIns {

    public final StandInServer server;
    private final DnsStandIn dns;

    private StandIns(StandInServer server, DnsStandIn dns) {
        this.server = server;
        this.dns = dns;
    }

    public static StandIns start() throws IOException {
        Map<String, List<String>> table = new HashMap<String, List<String>>();
        table.put("test.www.school.example", Arrays.asList("127.0.0.1"));
        table.put("test.upgrade.example", Arrays.asList("127.0.0.1"));
        DnsStandIn dns = new DnsStandIn(table);
        System.setProperty("dns.server", "127.0.0.1:" + dns.getPort());
        return new StandIns(StandInServer.start().useAsProxy(), dns);
    }

    /** The proxy setting stays, so a late request fails here instead of leaving the machine. */
    public void stop() {
        server.stop();
        dns.close();
    }
}
