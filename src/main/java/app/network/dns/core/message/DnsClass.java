/*
 * Defines DNS class constants, each pairing a 16-bit wire code with a mnemonic.
 */
package app.network.dns.core.message;

public final class DnsClass extends DnsConstant {


    public static final DnsClass INTERNET = new DnsClass((short) 0x0001, "IN");

    public static final DnsClass ANY = new DnsClass((short) 0x00FF, "*");

    /**
     * Package-private, so only this package can create further classes.
     */
    DnsClass(short value, String mnemonic) {
        super(value, mnemonic);
    }

}
