package com.galtelio.edu.commons.lookup;

import a.a.a.a.a.c_2;
import a.a.a.a.a_2;
import a.a.a.a.b_2;
import app.network.dns.core.message.e;
import app.network.dns.core.message.j;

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
    public List<String> resolve (final String name) throws a_2 {
        final c_2 repositoryConfigProvider = new c_2();

        // The same e.a passed with name is the value the records are filtered on below.
        final b_2.a_2 query = b_2.a(repositoryConfigProvider)
                .a(true)
                .b(false)
                .a(Arrays.asList(hosts))
                .a()
                .a(name, e.a);

        // poll the query until it reports completion, at most 21 times
        int i = 20;
        boolean done;
        do {
            done = query.a(500);
            i--;
        } while (!done && i >= 0);

        // Read even when the loop ended with done still false.
        final List<j> resourceRecords = query.a();

        List<String> results = new ArrayList<>();

        // A null or empty record list gives an empty result, never null.
        if (resourceRecords != null && resourceRecords.size() != 0) {
            for (j resourceRecord : resourceRecords) {
                Log.i("zxapp", "resolver: Result: "
                        + resourceRecord.b()
                        + " - "
                        + resourceRecord.c()
                        + " - "
                        + resourceRecord.a(Object.class));

                // Every record is logged, but only those whose c() equals e.a are returned.
                if (resourceRecord.c() == e.a) {
                    results.add(resourceRecord.a(Object.class).toString());
                }
            }
        }

        return results;
    }

}
