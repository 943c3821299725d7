/*
 * Declares no methods; it only marks a type.
 */
package com.jalvatra.contact;

public interface Contact {
}
