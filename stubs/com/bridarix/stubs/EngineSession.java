/*
 * Stand-in: one SQL session of a database engine process, for the JDBC driver (see README).
 * SQL runs on H2. Placeholder until the engine side is written.
 */
package com.bridarix.stubs;

import com.bridarix.net.CryptoInputStream;
import com.bridarix.net.CryptoOutputStream;
import com.bridarix.xml.Tag;

import java.io.IOException;

public class EngineSession {

    /**
     * Serves one driver connection whose Connection Service="SQL2" frame the caller has already
     * read from in, until the driver closes it.
     */
    public static void serve(CryptoInputStream in, CryptoOutputStream out, Tag connection,
            String user, String password) throws IOException {
        throw new IOException("no SQL engine yet");
    }
}
