/*
 * Converts between Message and bytes at the package boundary. query builds a one-question message
 * for Message.encode to serialise, and decode parses a whole reply buffer. decode walks the buffer
 * with one cursor, reading names through WireFormat.readName with a single position-to-name map so
 * compression pointers anywhere in the message resolve. RdataCodecs picks each record's data codec
 * from its type.
 */
package app.network.dns.core.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Public entry into the package: builds a query message and decodes a reply.
 */
public final class MessageCodec {

    private MessageCodec() {
    }

    /** A query with one question of class IN. */
    public static Message query(short id, String name, RecordType type, boolean recursionDesired) {
        // No answer, authority or additional sections; QR, AA, TC and RA are clear and rcode is
        // NO_ERROR.
        return new Message(id, false, Opcode.QUERY, false, false, recursionDesired, false, (byte) 0,
                ResponseCode.NO_ERROR, new Question[] {new Question(name, type, DnsClass.INTERNET)},
                null, null, null);
    }

    /** Decodes the message that starts at b[0]. */
    public static Message decode(byte[] b) {
        // The message starts at b[0], so an array index equals the pointer position that names
        // use.
        final Map<Integer, String> seen = new HashMap<Integer, String>();
        final int flags = WireFormat.readShort(b, 2);
        final Question[] questions = new Question[WireFormat.readShort(b, 4)];
        // Answer, authority and additional sections, sized from the counts at 6, 8 and 10 and
        // filled in that order.
        final ResourceRecord[][] sections = {new ResourceRecord[WireFormat.readShort(b, 6)],
                new ResourceRecord[WireFormat.readShort(b, 8)],
                new ResourceRecord[WireFormat.readShort(b, 10)]};
        // The header is 12 bytes, and the first question starts right after it.
        int p = 12;
        for (int i = 0; i < questions.length; i++) {
            final Box<String> name = WireFormat.readName(b, p, seen);
            p += name.count;
            // The fixed part after a question's name is the type at p and the class at p + 2.
            questions[i] = new Question(name.value, type(b, p), dclass(b, p + 2));
            p += 4;
        }
        for (ResourceRecord[] section : sections) {
            for (int i = 0; i < section.length; i++) {
                final Box<String> name = WireFormat.readName(b, p, seen);
                p += name.count;
                final RecordType type = type(b, p);
                final RdataCodec codec = RdataCodecs.forType(type);
                // The TTL at p + 4 is read as unsigned 32 bits: bytes FF FF FF FF read as -1 and
                // become 4294967295.
                final long ttl = WireFormat.readInt(b, p + 4) & 0xFFFFFFFFL;
                // RDLENGTH sits at p + 8, and the data spans p + 10 up to end. The cursor jumps to
                // end whatever the codec read, so a compressed name in the data still leaves p
                // correct.
                final int end = p + 10 + WireFormat.readShort(b, p + 8);
                section[i] = new ResourceRecord(name.value, type, dclass(b, p + 2), ttl, codec,
                        codec.decode(b, p + 10, end, seen));
                p = end;
            }
        }
        // The inverse of Message.encode's packing; opcode and rcode values without an enum
        // constant come back as null.
        return new Message((short) WireFormat.readShort(b, 0), (flags & 0x8000) != 0,
                Opcode.forCode((flags >> 11) & 0xF), (flags & 0x400) != 0, (flags & 0x200) != 0,
                (flags & 0x100) != 0, (flags & 0x80) != 0, (byte) ((flags >> 4) & 7),
                ResponseCode.forCode(flags & 0xF), questions, sections[0], sections[1], sections[2]);
    }

    private static RecordType type(byte[] b, int off) {
        final int v = WireFormat.readShort(b, off);
        // A value with a declared RecordType yields that constant, so forType's == tests work. An
        // undeclared value such as 999 becomes a new constant named TYPE999, registered the first
        // time it is seen.
        return DnsConstant.canonical(new RecordType((short) v, "TYPE" + v));
    }

    private static DnsClass dclass(byte[] b, int off) {
        final int v = WireFormat.readShort(b, off);
        return DnsConstant.canonical(new DnsClass((short) v, "CLASS" + v));
    }
}
