/*
 * Immutable summary of what applying a profile would change, held both as a flat list of changes
 * and as the same changes grouped by the file they touch. The groups are built once in the
 * constructor from a copy of the input list, so later edits to the caller's list affect neither
 * view.
 */
package com.galvoto.core.config.profile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProfilePreview {

    private final String profileName;
    private final List<Change> changes;
    private final List<FileGroup> fileGroups;

    /**
     * List.copyOf throws NullPointerException on a null list or a null element, so every change
     * passed in must be non-null.
     */
    public ProfilePreview(String profileName, List<Change> changes) {
        this.profileName = profileName;
        this.changes = List.copyOf(changes);
        this.fileGroups = createFileGroups(this.changes);
    }

    public String getProfileName() {
        return profileName;
    }

    public List<Change> getChanges() {
        return Collections.unmodifiableList(changes);
    }

    public List<FileGroup> getFileGroups() {
        return Collections.unmodifiableList(fileGroups);
    }

    public int getChangeCount() {
        return changes.size();
    }

    public int getFileCount() {
        return fileGroups.size();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /**
     * LinkedHashMap keeps files in order of first appearance: changes for a.toml, b.toml, a.toml
     * give a group for a.toml with two changes, followed by b.toml with one.
     */
    private static List<FileGroup> createFileGroups(List<Change> changes) {
        Map<Path, List<Change>> groupedChanges = new LinkedHashMap<>();

        for (Change change : changes) {
            groupedChanges
                    .computeIfAbsent(change.relativeFile(), ignored -> new ArrayList<>())
                    .add(change);
        }

        List<FileGroup> groups = new ArrayList<>();

        for (Map.Entry<Path, List<Change>> entry : groupedChanges.entrySet()) {
            groups.add(new FileGroup(entry.getKey(), entry.getValue()));
        }

        return List.copyOf(groups);
    }

    public enum ChangeType {
        FILE_CREATED,
        FILE_REPLACED,
        VALUE_CHANGED
    }

    public record Change(
            Path relativeFile,
            String key,
            String currentValue,
            String profileValue,
            ChangeType type
    ) {
        /**
         * A null or blank key marks a change to the whole file, so the file path is shown instead.
         */
        public String getDisplayName() {
            if (key == null || key.isBlank()) {
                return relativeFile.toString();
            }

            return key;
        }
    }

    public record FileGroup(
            Path relativeFile,
            List<Change> changes
    ) {
        public FileGroup {
            changes = List.copyOf(changes);
        }

        public String getFileName() {
            Path fileName = relativeFile.getFileName();

            // getFileName returns null for a path with no name element, such as an empty path, so
            // the full path string is used then.
            if (fileName == null) {
                return relativeFile.toString();
            }

            return fileName.toString();
        }

        public int getChangeCount() {
            return changes.size();
        }
    }
}
