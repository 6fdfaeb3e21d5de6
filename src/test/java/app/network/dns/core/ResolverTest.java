/*
 * Tests HostLookup.resolve against DnsStandIn on loopback. A known name returns both table
 * addresses in order, an unknown name returns an empty list, and a server that never replies
 * yields an empty list within a time limit. tearDown runs after every test, clearing the server
 * system property and closing the server so neither leaks into the next test.
 */
package app.network.dns.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtelio.edu.commons.lookup.HostLookup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.dns.DnsStandIn;

/**
 * HostLookup through the resolver against the loopback DNS stand-in (HostLookup logs with
 * android.util.Log, hence Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class ResolverTest {

    private DnsStandIn server;

    @After
    public void tearDown() {
        // Cleared first, so the property is removed even in a test that never created a server.
        System.clearProperty(ConfigProvider.SERVER_PROPERTY);
        if (server != null) {
            server.close();
        }
    }

    private static Map<String, List<String>> table() {
        // One name with two addresses; their order matters because the first test compares whole
        // lists.
        return Collections.singletonMap("api.school.example", Arrays.asList("10.1.2.3", "10.1.2.4"));
    }

    @Test
    public void knownNameResolvesToItsAddressesThroughTheSetting() throws Exception {
        server = new DnsStandIn(table());
        // the setting takes the place of the configured servers (port 1 on loopback would never answer)
        System.setProperty(ConfigProvider.SERVER_PROPERTY, "127.0.0.1:" + server.getPort());

        // Only the property points at the live server, so getting addresses back shows that the
        // property overrides the constructor's list.
        List<String> addresses = new HostLookup(new String[] {"127.0.0.1:1"}).resolve("api.school.example");

        assertEquals(Arrays.asList("10.1.2.3", "10.1.2.4"), addresses);
    }

    @Test
    public void unknownNameGivesEmptyList() throws Exception {
        server = new DnsStandIn(table());

        List<String> addresses = new HostLookup(new String[] {"127.0.0.1:" + server.getPort()})
                .resolve("nowhere.school.example");

        assertEquals(Collections.<String>emptyList(), addresses);
    }

    @Test
    public void serverThatNeverAnswersEndsWithinTheTimeLimit() throws Exception {
        // This server never replies, so only a timeout can end the lookup.
        server = DnsStandIn.silent();
        long start = System.currentTimeMillis();

        List<String> addresses = new HostLookup(new String[] {"127.0.0.1:" + server.getPort()})
                .resolve("api.school.example");

        long elapsed = System.currentTimeMillis() - start;
        assertTrue(addresses.isEmpty());
        // HostLookup polls 21 times for 500 ms; the resolver gives up on the server before that
        assertTrue("took " + elapsed + " ms", elapsed < 10500);
    }
}
