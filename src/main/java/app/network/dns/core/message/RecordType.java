/*
 * Defines DNS record type constants, each pairing a 16-bit wire code with its mnemonic. The codes
 * cover 0x0001 to 0x0010, 0x001C, and 0x00FC to 0x00FF. The getValue of a constant is what
 * encoders write as the two-byte type field, so each value must fit in a short.
 */
package app.network.dns.core.message;

public final class RecordType extends DnsConstant {


    public static final RecordType ADDRESS = new RecordType((short) 0x0001, "A");


    public static final RecordType NAME_SERVER = new RecordType((short) 0x0002, "NS");

    public static final RecordType MAIL_DESTINATION = new RecordType((short) 0x0003, "MD");

    public static final RecordType MAIL_FORWARDER = new RecordType((short) 0x0004, "MF");

    public static final RecordType CANONICAL_NAME = new RecordType((short) 0x0005, "CNAME");

    public static final RecordType START_OF_AUTHORITY = new RecordType((short) 0x0006, "SOA");

    public static final RecordType MAILBOX = new RecordType((short) 0x0007, "MB");

    public static final RecordType MAIL_GROUP = new RecordType((short) 0x0008, "MG");

    public static final RecordType MAIL_RENAME = new RecordType((short) 0x0009, "MR");

    public static final RecordType NULL_RECORD = new RecordType((short) 0x000A, "NULL");

    public static final RecordType WELL_KNOWN_SERVICES = new RecordType((short) 0x000B, "WKS");

    public static final RecordType POINTER = new RecordType((short) 0x000C, "PTR");

    public static final RecordType HOST_INFO = new RecordType((short) 0x000D, "HINFO");

    public static final RecordType MAIL_INFO = new RecordType((short) 0x000E, "MINFO");

    public static final RecordType MAIL_EXCHANGE = new RecordType((short) 0x000F, "MX");

    public static final RecordType TEXT = new RecordType((short) 0x0010, "TXT");


    /**
     * AAAA records carry a 16-byte IPv6 address, as A records carry a 4-byte IPv4 one.
     */
    public static final RecordType IPV6_ADDRESS = new RecordType((short) 0x001C, "AAAA");


    /**
     * Codes 0x00FC to 0x00FF are query types that ask for sets of records rather than naming a
     * stored record type.
     */
    public static final RecordType ZONE_TRANSFER = new RecordType((short) 0x00FC, "AXFR");

    public static final RecordType MAILBOX_TRANSFER = new RecordType((short) 0x00FD, "MAILB");

    public static final RecordType MAIL_AGENT_TRANSFER = new RecordType((short) 0x00FE, "MAILA");

    /**
     * Uses the same code and mnemonic as DnsClass.ANY but is a separate RecordType instance.
     */
    public static final RecordType ANY_TYPE = new RecordType((short) 0x00FF, "*");


    /**
     * Package-private, so code outside this package cannot create new record types.
     */
    RecordType(short value, String mnemonic) {
        super(value, mnemonic);
    }

}
