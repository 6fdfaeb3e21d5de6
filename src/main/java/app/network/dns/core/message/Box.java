/*
 * A mutable holder that pairs one value with an int count, both public fields.
 */
package app.network.dns.core.message;

public class Box<T> {

    public T value;
    public int count;
}
