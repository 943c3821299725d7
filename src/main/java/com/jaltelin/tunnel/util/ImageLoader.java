/*
 * Declares no methods, so implementing it only adds the type.
 */
package com.jaltelin.tunnel.util;

public interface ImageLoader {
}
