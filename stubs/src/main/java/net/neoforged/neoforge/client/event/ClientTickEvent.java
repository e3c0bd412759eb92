// Stand-in for NeoForge's ClientTickEvent (the real loader is not available here): posted once per
// client tick; Post comes after the tick's work.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    /** After the client tick. */
    public static class Post extends ClientTickEvent {
        public Post() {}
    }
}
