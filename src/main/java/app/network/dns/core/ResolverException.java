/*
 * Checked exception from Resolver.Builder.build and Resolver.query, carrying a message and a cause
 * that may be null.
 */
package app.network.dns.core;

/**
 * The resolver could not be built or could not start a query.
 */
public class ResolverException extends Exception {

    public ResolverException(String message, Throwable cause) {
        super(message, cause);
    }
}
