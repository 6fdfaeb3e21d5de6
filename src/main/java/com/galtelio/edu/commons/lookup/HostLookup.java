package com.galtelio.edu.commons.lookup;

import app.network.dns.core.ConfigProvider;
import app.network.dns.core.Resolver;
import app.network.dns.core.ResolverException;
import app.network.dns.core.message.RecordType;
import app.network.dns.core.message.ResourceRecord;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resolves host names against the given list of servers.
 */
public class HostLookup {

    private String[] hosts;

    public HostLookup (String[] hosts) {
        this.hosts = hosts;
    }

    /**
     * Resolve an host name to an address.
     * @param name The name of the host
     * @return List of addresses
     */
    public List<String> resolve (final String name) throws ResolverException {
        final ConfigProvider configProvider = new ConfigProvider();

        // The same RecordType.ADDRESS passed with name is the value the records are filtered on below.
        final Resolver.Query query = Resolver.builder(configProvider)
                .recursionDesired(true)
                .tcpFallback(false)
                .servers(Arrays.asList(hosts))
                .build()
                .query(name, RecordType.ADDRESS);

        // poll the query until it reports completion, at most 21 times
        int i = 20;
        boolean done;
        do {
            done = query.await(500);
            i--;
        } while (!done && i >= 0);

        // Read even when the loop ended with done still false.
        final List<ResourceRecord> resourceRecords = query.getAnswers();

        List<String> results = new ArrayList<>();

        // A null or empty record list gives an empty result, never null.
        if (resourceRecords != null && resourceRecords.size() != 0) {
            for (ResourceRecord resourceRecord : resourceRecords) {
                Log.i("zxapp", "resolver: Result: "
                        + resourceRecord.getName()
                        + " - "
                        + resourceRecord.getType()
                        + " - "
                        + resourceRecord.getDataAs(Object.class));

                // Every record is logged, but only those whose getType() is RecordType.ADDRESS are returned.
                if (resourceRecord.getType() == RecordType.ADDRESS) {
                    results.add(resourceRecord.getDataAs(Object.class).toString());
                }
            }
        }

        return results;
    }

}
