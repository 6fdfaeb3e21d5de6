/*
 * Converts a record's rdata object to and from wire bytes, and into a requested Java type.
 */
package app.network.dns.core.message;

import java.util.Map;

public interface RdataCodec {


    <T> T decodeAs(Object rdata, Class<T> type);


    int encode(Object rdata, byte[] b, int offset, int cmpStart, Map<String, Integer> seen);


    Object decode(byte[] b, int offset, int end, Map<Integer, String> seen);

}
