/*
 * Supplies the RdataCodec for a record's data, chosen by forType from the record type.
 * MessageCodec.decode calls decode with the data span and the shared name map. decodeAs only
 * casts, so callers must ask for String from ADDRESS and NAME data and byte[] from RAW data.
 */
package app.network.dns.core.message;

import java.util.Arrays;
import java.util.Map;

/**
 * The record data codecs: A as a dotted address string, CNAME/NS/PTR as a name, and raw bytes for
 * every other type.
 */
final class RdataCodecs {

    private RdataCodecs() {
    }

    private abstract static class Codec implements RdataCodec {
        @Override
        public <T> T decodeAs(Object rdata, Class<T> type) {
            return type.cast(rdata);
        }
    }

    static final RdataCodec ADDRESS = new Codec() {
        @Override
        public int encode(Object rdata, byte[] b, int offset, int cmpStart, Map<String, Integer> seen) {
            // Expects four dotted decimal parts, each cast to a byte, so 192 is stored as 0xC0.
            // Fewer than four parts throws ArrayIndexOutOfBoundsException.
            final String[] parts = ((String) rdata).split("\\.");
            for (int i = 0; i < 4; i++) {
                b[offset + i] = (byte) Integer.parseInt(parts[i]);
            }
            return 4;
        }

        @Override
        public Object decode(byte[] b, int offset, int end, Map<Integer, String> seen) {
            // & 0xFF undoes the signed byte, so 0xC0 reads back as 192 rather than -64.
            return (b[offset] & 0xFF) + "." + (b[offset + 1] & 0xFF) + "."
                    + (b[offset + 2] & 0xFF) + "." + (b[offset + 3] & 0xFF);
        }
    };

    static final RdataCodec NAME = new Codec() {
        @Override
        public int encode(Object rdata, byte[] b, int offset, int cmpStart, Map<String, Integer> seen) {
            // Names inside record data take part in compression like any other name, since they
            // share the message's map.
            return WireFormat.writeName((String) rdata, b, offset, cmpStart, seen);
        }

        @Override
        public Object decode(byte[] b, int offset, int end, Map<Integer, String> seen) {
            // end is ignored; the name's zero byte or pointer bounds the read.
            return WireFormat.readName(b, offset, seen).value;
        }
    };

    static final RdataCodec RAW = new Codec() {
        @Override
        public int encode(Object rdata, byte[] b, int offset, int cmpStart, Map<String, Integer> seen) {
            final byte[] data = (byte[]) rdata;
            // The whole array is copied and its length returned as the data size.
            System.arraycopy(data, 0, b, offset, data.length);
            return data.length;
        }

        @Override
        public Object decode(byte[] b, int offset, int end, Map<Integer, String> seen) {
            // Copies exactly the RDLENGTH span, so the result does not share the message buffer.
            return Arrays.copyOfRange(b, offset, end);
        }
    };

    static RdataCodec forType(RecordType type) {
        // == works because decoded types are canonical instances from DnsConstant.
        if (type == RecordType.ADDRESS) {
            return ADDRESS;
        }
        if (type == RecordType.CANONICAL_NAME || type == RecordType.NAME_SERVER
                || type == RecordType.POINTER) {
            return NAME;
        }
        return RAW;
    }
}
