package com.bridarix.impl.util;

public class Preconditions {

    /**
     * Throws IllegalArgumentException when the expression is false, with each %s of the
     * message filled from args.
     */
    public static void checkArgument(boolean expression, String message, Object... args) {
        if (!expression)
            throw new IllegalArgumentException(args.length == 0 ? message : String.format(message, args));
    }
}
