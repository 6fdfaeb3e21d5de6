/*
 * Response codes for the 4-bit RCODE field. Message.encode ORs getCode into the low bits, and
 * MessageCodec decodes through forCode, which gives null for 6 to 15.
 */
package app.network.dns.core.message;

/**
 * Header response code (RCODE, 4 bits).
 */
public enum ResponseCode {

    NO_ERROR(0), FORMAT_ERROR(1), SERVER_FAILURE(2), NAME_ERROR(3), NOT_IMPLEMENTED(4), REFUSED(5);

    private final int code;

    ResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Returns the response code with this code, or null for one not listed. */
    static ResponseCode forCode(int code) {
        for (ResponseCode r : values()) {
            if (r.code == code) {
                return r;
            }
        }
        return null;
    }
}
