/*
 * Low-level encode and decode primitives for DNS messages: fixed-width big-endian integers, plus
 * domain names with compression. writeName and readName each share a map across all name calls for
 * one message, keyed in opposite ways. Writing maps a name suffix to where it was written; reading
 * maps a position to the suffix found there, so later names can point back or be resolved from the
 * cache.
 */
package app.network.dns.core.message;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Big-endian writers and readers of the DNS wire format, names with compression pointers included.
 * Positions kept in the name maps are relative to the message start.
 */
public final class WireFormat {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private WireFormat() {
    }

    static void writeShort(short v, byte[] b, int off) {
        // High byte first: 0x1234 writes 12 then 34.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void writeInt(int v, byte[] b, int off) {
        writeShort((short) (v >> 16), b, off);
        writeShort((short) v, b, off + 2);
    }

    /**
     * Writes name as length-prefixed labels ending in a zero byte, or in a pointer to a suffix
     * already in seen; cmpStart is the message position of off. Returns the bytes written.
     */
    static int writeName(String name, byte[] b, int off, int cmpStart, Map<String, Integer> seen) {
        final int start = off;
        // One trailing dot is dropped, so "example.com." and "example.com" share compression
        // entries. An empty or root name writes just the zero byte.
        String rest = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        while (rest.length() > 0) {
            final Integer pos = seen.get(rest);
            if (pos != null) {
                writeShort((short) (0xC000 | pos), b, off);
                return off + 2 - start;
            }
            // Pointers carry 14 bits, so only positions below 16384 are recorded.
            if (cmpStart + (off - start) < 0x4000) {
                seen.put(rest, cmpStart + (off - start));
            }
            final int dot = rest.indexOf('.');
            final byte[] label = (dot < 0 ? rest : rest.substring(0, dot)).getBytes(ASCII);
            b[off++] = (byte) label.length;
            System.arraycopy(label, 0, b, off, label.length);
            off += label.length;
            rest = dot < 0 ? "" : rest.substring(dot + 1);
        }
        b[off++] = 0;
        return off - start;
    }

    /** Reads an unsigned 16-bit value. */
    public static int readShort(byte[] b, int off) {
        // Each byte is masked, so FF FE gives 65534 and the result is never negative.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    static int readInt(byte[] b, int off) {
        // The result is a signed int: FF FF FF FF gives -1, which is why callers mask it to
        // unsigned.
        return (readShort(b, off) << 16) | readShort(b, off + 2);
    }

    /**
     * Reads the name at off, following pointers, and records every suffix read in seen by its
     * position. The box holds the name (no trailing dot) and the bytes it takes at off.
     */
    static Box<String> readName(byte[] b, int off, Map<Integer, String> seen) {
        final List<Integer> starts = new ArrayList<Integer>();
        final List<String> labels = new ArrayList<String>();
        String suffix = "";
        int p = off;
        while (true) {
            final int len = b[p] & 0xFF;
            // When the top two bits are set, the byte starts a pointer whose low 14 bits are a
            // message position, and the pointer ends the name.
            if ((len & 0xC0) == 0xC0) {
                final int ptr = readShort(b, p) & 0x3FFF;
                // Uses the cached suffix when that position was already read; otherwise reads the
                // name there, which also fills the cache.
                suffix = seen.containsKey(ptr) ? seen.get(ptr) : readName(b, ptr, seen).value;
                p += 2;
                break;
            }
            p++;
            if (len == 0) {
                break;
            }
            starts.add(p - 1);
            labels.add(new String(b, p, len, ASCII));
            p += len;
        }
        // Suffixes are built from the last label backwards, so each label's start maps to the full
        // name from that point on.
        for (int i = labels.size() - 1; i >= 0; i--) {
            suffix = suffix.length() == 0 ? labels.get(i) : labels.get(i) + "." + suffix;
            seen.put(starts.get(i), suffix);
        }
        final Box<String> box = new Box<String>();
        box.value = suffix;
        // Counts only the bytes at off: "04 mail C0 10" gives 7, and a bare root byte gives 1 with
        // an empty name.
        box.count = p - off;
        return box;
    }
}
