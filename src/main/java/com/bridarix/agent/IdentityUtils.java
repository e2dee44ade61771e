package com.bridarix.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class IdentityUtils {

    /**
     * Reads the host's stable id ("host:<UUID>") from idFile, or writes a new one there when the
     * file is absent or force is set.
     */
    public static String generateStableID(File idFile, boolean force) throws IOException {
        if (idFile.exists() && !force)
            return new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8).trim();
        String stableId = "host:" + UUID.randomUUID();
        Files.write(idFile.toPath(), stableId.getBytes(StandardCharsets.UTF_8));
        return stableId;
    }
}
