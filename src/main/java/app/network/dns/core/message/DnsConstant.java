/*
 * Gives record-type and record-class constants a shared registry so that values decoded from the
 * wire map back to the declared constant objects. Each constructor registers itself under its
 * runtime class and value unless an entry already exists. canonical then looks that key up, which
 * is how MessageCodec turns a freshly built constant into the declared one.
 */
package app.network.dns.core.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the code constants (record types and classes): a 16-bit wire value and its mnemonic.
 * The first instance made for a kind and value is the canonical one, so a decoded value is the
 * same object as the constant and can be compared with ==.
 */
public abstract class DnsConstant {

    /**
     * Keyed by class name and value, e.g. "app.network.dns.core.message.RecordType:5"; every
     * access synchronizes on the map itself.
     */
    private static final Map<String, DnsConstant> CANONICAL = new HashMap<String, DnsConstant>();

    private final short value;

    private final String mnemonic;

    DnsConstant(short value, String mnemonic) {
        this.value = value;
        this.mnemonic = mnemonic;
        synchronized (CANONICAL) {
            // getClass gives the runtime subclass, so RecordType and DnsClass values never share
            // an entry.
            if (!CANONICAL.containsKey(key(getClass(), value))) {
                CANONICAL.put(key(getClass(), value), this);
            }
        }
    }

    private static String key(Class<?> kind, short value) {
        return kind.getName() + ":" + value;
    }

    /**
     * Returns the canonical constant of c's kind with c's value (c itself when the value is new).
     */
    @SuppressWarnings("unchecked")
    static <T extends DnsConstant> T canonical(T c) {
        synchronized (CANONICAL) {
            // Returns c itself when c was the first of its kind and value, because its constructor
            // registered it.
            return (T) CANONICAL.get(key(c.getClass(), c.getValue()));
        }
    }

    public short getValue() {
        return value;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    @Override
    public String toString() {
        return mnemonic;
    }
}
