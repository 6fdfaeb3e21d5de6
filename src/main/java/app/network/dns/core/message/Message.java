/*
 * Holds one immutable DNS message and writes it to the wire. Construction copies the four section
 * arrays. encode then lays out the 12-byte header (id, packed flags word, four section counts)
 * followed by the questions, answers, authorities and additionals. Each entry gets its position
 * relative to the message start and one shared name map, so names repeated across sections become
 * compression pointers. MessageCodec builds instances both for outgoing queries and for decoded
 * replies.
 */
package app.network.dns.core.message;

import java.util.HashMap;

/**
 * One DNS message: header fields plus the question, answer, authority and additional sections.
 */
public class Message {

    private final short id;

    private final boolean response;

    private final Opcode opcode;

    private final boolean authoritative;

    private final boolean truncated;

    private final boolean recursionDesired;

    private final boolean recursionAvailable;

    /**
     * Only the low three bits belong in the header; encode shifts them into bits 4 to 6.
     */
    private final byte reserved;

    private final ResponseCode responseCode;

    /**
     * Never null after construction; an absent section is an empty array.
     */
    private final Question[] questions;

    private final ResourceRecord[] answers;

    private final ResourceRecord[] authorities;

    private final ResourceRecord[] additionals;

    /**
     * opcode and responseCode are not checked here, but encode calls getCode on both, so they must
     * be non-null before encoding.
     */
    Message(short id, boolean response, Opcode opcode, boolean authoritative,
            boolean truncated, boolean recursionDesired,
            boolean recursionAvailable, byte reserved, ResponseCode responseCode,
            Question[] questions, ResourceRecord[] answers,
            ResourceRecord[] authorities, ResourceRecord[] additionals) {

        this.id = id;
        this.response = response;
        this.opcode = opcode;
        this.authoritative = authoritative;
        this.truncated = truncated;
        this.recursionDesired = recursionDesired;
        this.recursionAvailable = recursionAvailable;
        this.reserved = reserved;
        this.responseCode = responseCode;

        // Arrays are cloned so later changes to the caller's arrays don't reach this message,
        // though the elements are still shared. A null section becomes empty, so its count is zero
        // and encode skips it.
        this.questions = questions != null ? questions.clone() : new Question[0];
        this.answers = answers != null ? answers.clone() : new ResourceRecord[0];
        this.authorities = authorities != null ? authorities.clone() : new ResourceRecord[0];
        this.additionals = additionals != null ? additionals.clone() : new ResourceRecord[0];
    }


    public boolean isTruncated() {
        return truncated;
    }

    public int getAnswerCount() {
        return answers.length;
    }

    public int getAuthorityCount() {
        return authorities.length;
    }

    public int getAdditionalCount() {
        return additionals.length;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException outside 0 to getAnswerCount() - 1; the other section
     * getters behave the same way.
     */
    public ResourceRecord getAnswer(int index) {
        return answers[index];
    }

    public ResourceRecord getAuthority(int index) {
        return authorities[index];
    }

    public ResourceRecord getAdditional(int index) {
        return additionals[index];
    }

    /**
     * Writes the whole message starting at offset and returns the end position, not the number of
     * bytes written.
     */
    public int encode(byte[] b, int offset) {
        // One map is shared by every entry, so names written in any earlier section are visible to
        // the later ones.
        final HashMap<String, Integer> seen = new HashMap<String, Integer>();
        // start anchors relative positions: an entry written at b[start + 12] is at message
        // position 12, whatever offset the caller passed.
        final int start = offset;

        // The post-increment here and the increment below together step past the two-byte id.
        WireFormat.writeShort(id, b, offset++);

        // header flags packed into one 16-bit word
        short flags;
        // Layout from the top bit: QR 15, opcode 11-14, AA 10, TC 9, RD 8, RA 7, reserved 4-6,
        // rcode 0-3.
        flags = (short) (((response ? 1 : 0) << 15) | (short) (opcode.getCode() << 11));
        flags |= ((authoritative ? 1 : 0) << 10);
        flags |= ((truncated ? 1 : 0) << 9);
        flags |= ((recursionDesired ? 1 : 0) << 8);
        flags |= ((recursionAvailable ? 1 : 0) << 7);
        // reserved must fit in three bits, or it spills into the RA bit and above.
        flags |= (reserved << 4);
        // Only codes 0 to 15 fit the low four bits; every ResponseCode constant does.
        flags |= responseCode.getCode();
        offset++;
        WireFormat.writeShort(flags, b, offset);
        // After the flags the offset sits at start + 4, where the four counts begin.
        offset += 2;

        // Counts are cast to 16 bits, so a section over 65535 entries would wrap.
        WireFormat.writeShort((short) questions.length, b, offset);
        offset += 2;
        WireFormat.writeShort((short) answers.length, b, offset);
        offset += 2;
        WireFormat.writeShort((short) authorities.length, b, offset);
        offset += 2;
        WireFormat.writeShort((short) additionals.length, b, offset);
        offset += 2;

        // Sections go out in header order. Each entry gets its position relative to the message
        // start, e.g. 12 for the first question.
        for (Question v : questions) {
            // Question sizes are added directly, without the sized check that records get.
            offset += v.encode(b, offset, offset - start, seen);
        }

        for (ResourceRecord v : answers) {
            offset += sized(v.encode(b, offset, offset - start, seen));
        }

        for (ResourceRecord v : authorities) {
            offset += sized(v.encode(b, offset, offset - start, seen));
        }

        for (ResourceRecord v : additionals) {
            offset += sized(v.encode(b, offset, offset - start, seen));
        }

        // Equals start plus the bytes written; the caller's buffer must be large enough, since
        // nothing here checks its length.
        return offset;
    }

    /** A record's byte count; its -1 (data that cannot be encoded) fails the whole encode. */
    private static int sized(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("record data cannot be encoded");
        }
        return size;
    }

}
