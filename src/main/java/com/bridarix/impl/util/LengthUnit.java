/*
 * Byte-size units with their factor in bytes; a megabyte is 1,048,576 bytes.
 */
package com.bridarix.impl.util;

public enum LengthUnit {

    MEGABYTES(1024 * 1024);

    private final long factor;

    LengthUnit(long factor) {
        this.factor = factor;
    }

    public long getFactor() {
        return factor;
    }
}
