/*
 * Resolves a name by sending one encoded query over UDP to each server in turn until one answers,
 * using a daemon thread per query. Builder turns "host" or "host:port" strings, or the dns.server
 * override from ConfigProvider, into resolved socket addresses once. query encodes the message and
 * opens the socket on the caller's thread, then hands both to Query.run on the background thread.
 * The caller polls the returned Query with await and reads getAnswers. The latch is released only
 * after run has closed the socket, whether a server replied, every server failed, or an unchecked
 * exception ended the run.
 */
package app.network.dns.core;

import app.network.dns.core.message.Message;
import app.network.dns.core.message.MessageCodec;
import app.network.dns.core.message.RecordType;
import app.network.dns.core.message.ResourceRecord;
import app.network.dns.core.message.WireFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks DNS servers over UDP, one after another until one replies, on a background thread.
 */
public class Resolver {

    /** Time each server has to reply, in milliseconds. */
    private static final int TIMEOUT = 3000;

    /**
     * Shared by every query for message ids; the cast in query keeps only the low 16 bits of
     * nextInt.
     */
    private static final Random IDS = new Random();

    /**
     * Copied into the RD bit of every query this resolver builds.
     */
    private final boolean recursionDesired;

    /**
     * When true, a truncated UDP reply is replaced by a TCP exchange with the same server.
     */
    private final boolean tcpFallback;

    /**
     * Tried in list order; when empty, every query finishes at once with no answers.
     */
    private final List<InetSocketAddress> servers;

    private Resolver(boolean recursionDesired, boolean tcpFallback, List<InetSocketAddress> servers) {
        this.recursionDesired = recursionDesired;
        this.tcpFallback = tcpFallback;
        this.servers = servers;
    }

    public static Builder builder(ConfigProvider config) {
        return new Builder(config);
    }

    /** Starts a query for name and returns at once. */
    public Query query(String name, RecordType type) throws ResolverException {
        // The cast keeps the low 16 bits, e.g. nextInt 0x1234FFFE gives id -2, which goes out on
        // the wire as FF FE.
        final short id = (short) IDS.nextInt();
        // The query is encoded into a 512-byte buffer and trimmed to the end position that encode
        // returns, so it must fit in 512 bytes. Encoding from 0 makes that end position the byte
        // length.
        final byte[] buffer = new byte[512];
        final byte[] message = Arrays.copyOf(buffer,
                MessageCodec.query(id, name, type, recursionDesired).encode(buffer, 0));
        final DatagramSocket socket;
        try {
            // The socket is opened here rather than on the thread, so a failure reaches the caller
            // as ResolverException. The timeout applies to each receive, not to the whole query.
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT);
        } catch (SocketException e) {
            throw new ResolverException("cannot open a UDP socket", e);
        }
        final Query query = new Query();
        // One thread per query, marked daemon so a query still waiting on servers does not keep
        // the JVM alive.
        final Thread thread = new Thread("dns query " + name) {
            @Override
            public void run() {
                query.run(socket, id, message);
            }
        };
        thread.setDaemon(true);
        thread.start();
        return query;
    }

    private static Message askUdp(DatagramSocket socket, InetSocketAddress server, short id,
            byte[] message) throws IOException {
        socket.send(new DatagramPacket(message, message.length, server));
        // One datagram's worth; bytes of a longer datagram beyond 512 are dropped by receive,
        // which is the case the TC bit and the TCP fallback handle.
        final byte[] reply = new byte[512];
        final DatagramPacket packet = new DatagramPacket(reply, reply.length);
        // Datagrams whose first two bytes differ from the id are skipped, such as a late reply to
        // an earlier query. id & 0xFFFF matches readShort's unsigned value, so id -2 compares as
        // 65534. Each receive may wait the full timeout, and its SocketTimeoutException is an
        // IOException that moves run on to the next server.
        do {
            socket.receive(packet);
        } while (WireFormat.readShort(reply, 0) != (id & 0xFFFF));
        return MessageCodec.decode(reply);
    }

    /**
     * Opens a fresh TCP connection for each call and closes it in finally whatever happens.
     */
    private static Message askTcp(InetSocketAddress server, byte[] message) throws IOException {
        final Socket socket = new Socket();
        try {
            // The connect and each later read get the same 3-second limit.
            socket.connect(server, TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // TCP messages carry a two-byte length prefix. The reply's prefix sizes the buffer,
            // and readFully waits until all of it arrives or fails with EOFException.
            out.writeShort(message.length);
            out.write(message);
            out.flush();
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final byte[] reply = new byte[in.readUnsignedShort()];
            in.readFully(reply);
            return MessageCodec.decode(reply);
        } finally {
            socket.close();
        }
    }

    /** A running query, polled with await. */
    public class Query {

        /**
         * Counted down once, by run's finally, when the query is over.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        /**
         * volatile so the list written by the query thread is seen by the thread calling
         * getAnswers. It is assigned only after the list is fully built.
         */
        private volatile List<ResourceRecord> answers = Collections.emptyList();

        /** Waits up to ms milliseconds; true once the query has finished, answered or not. */
        public boolean await(long ms) {
            try {
                return done.await(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the query as unfinished.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /** The answer records so far: empty until a reply has come. */
        public List<ResourceRecord> getAnswers() {
            return answers;
        }

        /**
         * The first server whose reply decodes ends the loop; later servers are not asked. A reply
         * counts even when its rcode reports an error, and then usually leaves answers empty.
         */
        private void run(DatagramSocket socket, short id, byte[] message) {
            try {
                for (InetSocketAddress server : servers) {
                    try {
                        Message reply = askUdp(socket, server, id, message);
                        // Without fallback, the truncated reply's answers are used as they stand.
                        // A TCP failure lands in the same catch and moves on to the next server.
                        if (reply.isTruncated() && tcpFallback) {
                            reply = askTcp(server, message);
                        }
                        // Copied out of the message so callers get a plain list.
                        final List<ResourceRecord> list = new ArrayList<ResourceRecord>();
                        for (int i = 0; i < reply.getAnswerCount(); i++) {
                            list.add(reply.getAnswer(i));
                        }
                        answers = list;
                        return;
                    } catch (IOException e) {
                        // no reply in time: ask the next server
                    }
                }
            } finally {
                // Runs on every exit, including an unchecked exception from decode, so await
                // callers are released and the socket is closed.
                socket.close();
                done.countDown();
            }
        }
    }

    /**
     * Collects options for one Resolver; both flags default to false and the server list defaults
     * to empty.
     */
    public static class Builder {

        private final ConfigProvider config;

        private boolean recursionDesired;

        private boolean tcpFallback;

        private List<String> servers = Collections.emptyList();

        Builder(ConfigProvider config) {
            this.config = config;
        }

        /** Sets the RD bit: the server is to resolve the name fully on our behalf. */
        public Builder recursionDesired(boolean recursionDesired) {
            this.recursionDesired = recursionDesired;
            return this;
        }

        /** Asks again over TCP when the UDP reply comes truncated. */
        public Builder tcpFallback(boolean tcpFallback) {
            this.tcpFallback = tcpFallback;
            return this;
        }

        /** Server addresses, "host" or "host:port" (port 53 when none is given). */
        public Builder servers(List<String> servers) {
            this.servers = servers;
            return this;
        }

        /**
         * Host lookups happen here, once, so an unknown server shows up as ResolverException from
         * build and not during a query.
         */
        public Resolver build() throws ResolverException {
            final List<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
            for (String server : config.servers(servers)) {
                final int colon = server.lastIndexOf(':');
                final InetSocketAddress address = colon < 0
                        ? new InetSocketAddress(server, ConfigProvider.DEFAULT_PORT)
                        : new InetSocketAddress(server.substring(0, colon),
                                Integer.parseInt(server.substring(colon + 1)));
                // isUnresolved is true when the host lookup done by the InetSocketAddress
                // constructor failed.
                if (address.isUnresolved()) {
                    throw new ResolverException("unknown DNS server " + server, null);
                }
                addresses.add(address);
            }
            return new Resolver(recursionDesired, tcpFallback, addresses);
        }
    }
}
