/*
 * Holds one question entry (name, type and class) and can write it into a byte array in wire
 * order.
 */
package app.network.dns.core.message;

import java.util.Map;

public final class Question implements DnsRecord {


    private final String name;

    private final RecordType type;

    private final DnsClass dclass;

    Question(String name, RecordType type, DnsClass dclass) {
        this.name = name;
        this.type = type;
        this.dclass = dclass;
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

    /**
     * Writes the name through WireFormat.writeName, passing cmpStart and the seen map along, then
     * the two-byte type and class codes. It returns the bytes written so the caller can advance
     * its own offset. For example, a 13-byte encoded name returns 17.
     */
    int encode(byte[] b, int offset, int cmpStart, Map<String, Integer> seen) {
        final int start = offset;
        offset += WireFormat.writeName(name, b, offset, cmpStart, seen);
        WireFormat.writeShort(type.getValue(), b, offset);
        offset += 2;
        WireFormat.writeShort(dclass.getValue(), b, offset);
        offset += 2;
        return offset - start;
    }
}
