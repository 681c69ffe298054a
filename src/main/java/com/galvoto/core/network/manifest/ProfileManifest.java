/*
 * Names a profile and lists its files; a null list becomes empty, any other list becomes an
 * unmodifiable copy.
 */
package com.galvoto.core.network.manifest;

import java.util.List;

public record ProfileManifest(String profileName, List<Entry> files) {
    public ProfileManifest {
        files = files == null ? List.of() : List.copyOf(files);
    }

    public record Entry(String relativePath, long size, String sha256) {
    }
}
