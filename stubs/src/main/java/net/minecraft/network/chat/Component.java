// Stand-in for Minecraft's Component (the real game is not available here): chat text, plain literals only.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return new Literal(text);
    }

    record Literal(String text) implements Component {
        @Override
        public String getString() {
            return text;
        }
    }
}
