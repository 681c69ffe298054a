// Stand-in of the game for running Dynamo Core here: a named control bound to a key. A key press
// reaches the mapping bound to it through a lookup that resetMapping() rebuilds.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<InputConstants.Key, KeyMapping> BY_KEY = new HashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;

    /**
     * The conflict context is ignored here; NeoForge keeps it to decide when the mapping is
     * active.
     */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(code);
        ALL.add(this);
        BY_KEY.put(key, this);
    }

    public KeyMapping(String name, int code, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, code, category);
    }

    public static void resetMapping() {
        BY_KEY.clear();
        for (KeyMapping keyMapping : ALL) {
            if (keyMapping.key != InputConstants.UNKNOWN) {
                BY_KEY.put(keyMapping.key, keyMapping);
            }
        }
    }

    /** The host's key press: counts a click on the mapping bound to that key. */
    public static void click(InputConstants.Key key) {
        KeyMapping keyMapping = BY_KEY.get(key);
        if (keyMapping != null) {
            keyMapping.clickCount++;
        }
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(key.getDisplayName());
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
