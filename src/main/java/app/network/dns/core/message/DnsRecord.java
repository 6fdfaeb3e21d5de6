/*
 * Read access to owner name, type and class, shared by questions and resource records.
 */
package app.network.dns.core.message;

public interface DnsRecord {


    String getName();


    RecordType getType();


    DnsClass getDClass();

}
