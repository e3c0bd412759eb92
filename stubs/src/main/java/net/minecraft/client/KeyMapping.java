// Stand-in for Minecraft's KeyMapping (the real game is not available here): a named, rebindable key
// that counts presses until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    /** Key -> mappings, as of the last resetMapping (or construction); setKey alone does not update it. */
    private static final Map<InputConstants.Key, List<KeyMapping>> LOOKUP = new HashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        synchronized (KeyMapping.class) {
            ALL.add(this);
            LOOKUP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    /** True when this mapping is bound to that keyboard key code (the scan code is not used). */
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    /** Rebinds; takes effect for clicks after the next resetMapping(). */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Rebuilds the key lookup from every mapping's current key. */
    public static synchronized void resetMapping() {
        LOOKUP.clear();
        for (KeyMapping mapping : ALL) {
            LOOKUP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    /** Takes one queued press; false when none is left. */
    public boolean consumeClick() {
        synchronized (KeyMapping.class) {
            if (clickCount == 0) {
                return false;
            }
            clickCount--;
            return true;
        }
    }

    /** Host: one press of a keyboard key; every mapping bound to it (per the lookup) queues a click. */
    public static synchronized void click(int keyCode) {
        List<KeyMapping> mappings = LOOKUP.get(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        if (mappings != null) {
            for (KeyMapping mapping : mappings) {
                mapping.clickCount++;
            }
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

}
