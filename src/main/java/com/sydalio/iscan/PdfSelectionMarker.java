/*
 * Declares no methods, so implementing it only tags a type.
 */
package com.sydalio.iscan;

public interface PdfSelectionMarker {
}
