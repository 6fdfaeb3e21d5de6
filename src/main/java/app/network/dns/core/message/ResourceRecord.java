/*
 * Holds one resource record: owner name, type, class, TTL, and rdata kept as an opaque object next
 * to the codec that understands it. Both getDataAs and encode delegate the rdata work to that
 * codec.
 */
package app.network.dns.core.message;

import java.util.Map;

public final class ResourceRecord implements DnsRecord {


    private final String name;

    private final RecordType type;

    private final DnsClass dclass;

    private final long ttl;

    private final RdataCodec codec;

    private final Object data;

    ResourceRecord(String name, RecordType type, DnsClass dclass, long ttl,
            RdataCodec codec, Object data) {
        this.name = name;
        this.type = type;
        this.dclass = dclass;
        this.ttl = ttl;
        this.codec = codec;
        this.data = data;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public RecordType getType() {
        return type;
    }

    @Override
    public DnsClass getDClass() {
        return dclass;
    }

    public long getTtl() {
        return ttl;
    }

    public <T> T getDataAs(Class<T> type) {
        return codec.decodeAs(data, type);
    }


    int encode(byte[] b, int offset, int cmpStart, Map<String, Integer> seen) {
        final int start = offset;
        offset += WireFormat.writeName(name, b, offset, cmpStart, seen);
        WireFormat.writeShort(type.getValue(), b, offset);
        offset += 2;
        WireFormat.writeShort(dclass.getValue(), b, offset);
        offset += 2;
        // The long ttl is cast to int, so only its low 32 bits are written.
        WireFormat.writeInt((int) ttl, b, offset);
        offset += 4;
        // leave room for the rdata length, written once the rdata is encoded
        offset += 2;

        // Passes the rdata position measured from cmpStart, keeping the offsets recorded in seen
        // consistent.
        final int size = codec.encode(data, b, offset, cmpStart + (offset - start), seen);

        // A negative codec size abandons the record, and -1 goes back to the caller.
        if (size < 0) {
            return -1;
        }

        // Back-fills the reserved length slot. For example, 4-byte A rdata writes 4 at offset - 2,
        // and the method returns the header length plus 4.
        WireFormat.writeShort((short) size, b, offset - 2);

        return offset + size - start;
    }
}
