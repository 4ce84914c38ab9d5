/*
 * Declares no methods, so implementing it adds only the type.
 */
package com.privolor.helper;

public interface Releasable {
}
