/*
 * Empty interface with no methods; implementing it requires nothing.
 */
package com.sydalio.iscan;

public interface DoubleTapCallback {
}
