package com.galtelio.edu.zxapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;
import standin.dns.DnsStandIn;

/**
 * Starts the stand-in school server and the loopback DNS server, and points the JVM at them: the
 * HTTP proxy setting for every request, dns.server for the app's own lookup. No request leaves the
 * machine.
 */
public final class StandIns {

    /**
     * Public so that tests can pass it to the Screens helpers and read its state().
     */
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

    /**
     * Lets the tasks the app has queued finish first: one left waiting on a stopped server would hold
     * the background queue for every later test. The proxy setting stays, so a late request fails
     * here instead of leaving the machine.
     */
    public void stop() {
        // A marker task on the serial executor runs only after every task queued before it. Its
        // latch reaching zero therefore means the queue has drained.
        final CountDownLatch reached = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                reached.countDown();
            }
        });
        try {
            long deadline = System.currentTimeMillis() + 20000;
            // The main looper is idled meanwhile, since queued tasks may wait on main-thread work.
            // After 20 s the servers are stopped regardless.
            while (reached.getCount() > 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still goes on to stop both servers.
            Thread.currentThread().interrupt();
        }
        server.stop();
        dns.close();
    }
}
