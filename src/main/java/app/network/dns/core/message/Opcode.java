/*
 * Opcode values for the 4-bit header field. Message.encode shifts getCode into bits 11 to 14, and
 * MessageCodec maps decoded codes back through forCode.
 */
package app.network.dns.core.message;

/**
 * Header opcode (4 bits).
 */
public enum Opcode {

    QUERY(0), IQUERY(1), STATUS(2);

    private final int code;

    Opcode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Returns the opcode with this code, or null for one not listed. */
    static Opcode forCode(int code) {
        for (Opcode o : values()) {
            if (o.code == code) {
                return o;
            }
        }
        return null;
    }
}
