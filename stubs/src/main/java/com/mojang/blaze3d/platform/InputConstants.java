// Stand-in for Minecraft's InputConstants (the real game is not available here): the key codes the
// mod names, the key type enum and the key value objects a KeyMapping is bound to.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final int KEY_COMMA = 44;
    public static final int KEY_PERIOD = 46;
    public static final int KEY_LBRACKET = 91;
    public static final int KEY_RBRACKET = 93;

    private InputConstants() {}

    /** How a key value is read: a keyboard key code (the only kind this stand-in knows). */
    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        /** One shared Key object per (type, code). */
        public Key getOrCreate(int keyCode) {
            return keys.computeIfAbsent(keyCode, code -> new Key(this, code));
        }
    }

    /** A bound key: its type and its code. Type.getOrCreate shares one per (type, code), so == is equality. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
