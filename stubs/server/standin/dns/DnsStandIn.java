/*
 * Runs a loopback UDP DNS server on a background daemon thread that answers from a fixed name
 * table, so a resolver can be tested without reaching a real upstream server.
 */
package standin.dns;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the public DNS server 114.114.114.114 that zxapp/dns/DnsServers names: a UDP DNS
 * server on a free loopback port. It answers A queries from the table it is given (name to dotted
 * addresses), with NXDOMAIN for names not in it and no records for other types; a silent one never
 * answers. Point the resolver at it with -Ddns.server=127.0.0.1:&lt;port&gt;.
 */
public class DnsStandIn implements Closeable {

    private final DatagramSocket socket;

    private final Map<String, List<String>> table;

    /** Answers from table, keyed by lower-case names without a trailing dot. */
    public DnsStandIn(Map<String, List<String>> table) throws IOException {
        this(table, true);
    }

    /** A server that receives queries and never answers. */
    public static DnsStandIn silent() throws IOException {
        return new DnsStandIn(Collections.<String, List<String>>emptyMap(), false);
    }

    private DnsStandIn(Map<String, List<String>> table, boolean answering) throws IOException {
        this.table = table;
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        if (answering) {
            final Thread thread = new Thread("dns stand-in") {
                @Override
                public void run() {
                    serve();
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        final byte[] in = new byte[512];
        while (!socket.isClosed()) {
            try {
                final DatagramPacket packet = new DatagramPacket(in, in.length);
                socket.receive(packet);
                final byte[] reply = answer(in);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Builds the reply to the one-question query in q: header and question copied, then the A records. */
    private byte[] answer(byte[] q) throws IOException {
        final StringBuilder name = new StringBuilder();
        int p = 12;
        while (q[p] != 0) {
            name.append(name.length() > 0 ? "." : "").append(new String(q, p + 1, q[p], "US-ASCII"));
            p += q[p] + 1;
        }
        final int type = ((q[p + 1] & 0xFF) << 8) | (q[p + 2] & 0xFF);
        final int questionEnd = p + 5;
        final List<String> known = table.get(name.toString().toLowerCase(Locale.US));
        final List<String> addresses = known != null && type == 1
                ? known : Collections.<String>emptyList();

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.write(q, 0, 2);
        // QR, the query's opcode and RD, RA; rcode 3 (NXDOMAIN) for an unknown name
        out.writeShort(0x8080 | (((q[2] & 0xFF) << 8) & 0x7900) | (known == null ? 3 : 0));
        out.writeShort(1);
        out.writeShort(addresses.size());
        out.writeShort(0);
        out.writeShort(0);
        out.write(q, 12, questionEnd - 12);
        for (String address : addresses) {
            out.writeShort(0xC00C);
            out.writeShort(1);
            out.writeShort(1);
            // Every answer carries a fixed TTL of 60 seconds, unlike a real server, which returns
            // the TTL held for the record.
            out.writeInt(60);
            out.writeShort(4);
            for (String part : address.split("\\.")) {
                out.writeByte(Integer.parseInt(part));
            }
        }
        return bytes.toByteArray();
    }
}
