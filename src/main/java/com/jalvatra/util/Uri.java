/*
 * Base class holding a scheme, a user and a host. Its toString drives both equals and hashCode, so
 * any subclass that adds a field to toString, as SipUri does with the port, gets that field
 * compared too.
 */
package com.jalvatra.util;

/**
 * An address of the form scheme:user@host. Two URIs are equal when they are of the same kind and
 * give the same text.
 */
public abstract class Uri {
    protected final String scheme;
    protected final String user;
    protected final String host;

    protected Uri(final String scheme, final String user, final String host) {
        this.scheme = scheme;
        this.user = user;
        this.host = host;
    }

    public final String getUser() {
        return user;
    }

    @Override
    public final boolean equals(final Object object) {
        // Needs an exact class match, so instances of two different subclasses are never equal,
        // even when they print the same text.
        return object != null && object.getClass() == getClass() && object.toString().equals(toString());
    }

    @Override
    public final int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // A null user drops both the user and the @, for example sip:localhost.
        return scheme + ":" + (user != null ? user + "@" : "") + host;
    }
}
