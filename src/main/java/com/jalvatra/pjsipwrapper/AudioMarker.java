package com.jalvatra.pjsipwrapper;

/**
 * Declares no members; it only marks the types that implement it.
 */
public interface AudioMarker {
}
