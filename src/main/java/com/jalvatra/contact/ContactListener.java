/*
 * Declares no methods; implementing it adds only the type.
 */
package com.jalvatra.contact;

public interface ContactListener {
}
