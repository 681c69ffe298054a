// Stand-in of the game for running Dynamo Core here: keyboard and mouse keys by GLFW code and by
// the names the game writes (key.keyboard.*, key.mouse.*). Keys are interned.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Map<String, String> KEYBOARD_NAMES = new HashMap<>();

    static {
        for (char letter = 'a'; letter <= 'z'; letter++) {
            KEYBOARD_NAMES.put(String.valueOf(65 + letter - 'a'), String.valueOf(letter));
        }
        for (int digit = 0; digit <= 9; digit++) {
            KEYBOARD_NAMES.put(String.valueOf(48 + digit), String.valueOf(digit));
        }
        for (int function = 1; function <= 25; function++) {
            KEYBOARD_NAMES.put(String.valueOf(289 + function), "f" + function);
        }
        String[][] named = {
                {"32", "space"}, {"47", "slash"}, {"256", "escape"}, {"257", "enter"}, {"258", "tab"},
                {"259", "backspace"}, {"260", "insert"}, {"261", "delete"}, {"262", "right"}, {"263", "left"},
                {"264", "down"}, {"265", "up"}, {"340", "left.shift"}, {"341", "left.control"},
                {"342", "left.alt"}, {"344", "right.shift"}, {"345", "right.control"}, {"346", "right.alt"}
        };
        for (String[] entry : named) {
            KEYBOARD_NAMES.put(entry[0], entry[1]);
        }
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    /** The key with this name; a name the game does not know throws IllegalArgumentException. */
    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key != null) {
            return key;
        }
        String prefix = name.startsWith("key.mouse.") ? "key.mouse." : "key.keyboard.";
        Type type = prefix.equals("key.mouse.") ? Type.MOUSE : Type.KEYSYM;
        for (int code = type == Type.MOUSE ? 0 : -1; code <= 350; code++) {
            if (type.nameOf(code).equals(name)) {
                return type.getOrCreate(code);
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        public Key getOrCreate(int code) {
            return BY_NAME.computeIfAbsent(nameOf(code), name -> new Key(code, name));
        }

        private String nameOf(int code) {
            if (this == MOUSE) {
                return switch (code) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (code + 1);
                };
            }
            // A code outside this small table is named key.keyboard.unknown here, so getOrCreate
            // returns the UNKNOWN key with value -1; the game names every GLFW key and keeps keys
            // per type by code.
            return "key.keyboard." + KEYBOARD_NAMES.getOrDefault(String.valueOf(code), "unknown");
        }
    }

    public static final class Key {
        private final int value;
        private final String name;

        private Key(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** A readable label: "R", "LEFT SHIFT", "MOUSE LEFT"; the unknown key reads "NONE". */
        public String getDisplayName() {
            if (this == UNKNOWN) {
                return "NONE";
            }
            // Gives a plain String here; in the game getDisplayName returns a text Component.
            return name.replace("key.keyboard.", "").replace("key.", "").replace('.', ' ').toUpperCase(Locale.ROOT);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
