package com.bridarix.impl.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
