/*
 * Holds one object reference in a final field set at construction.
 */
package com.sydalio.iscan;

public final class ValueHolder implements ObjectWrapper, ObjectCarrier {
    public final Object value;

    public ValueHolder(Object obj) {
        this.value = obj;
    }
}
