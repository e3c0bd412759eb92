// Stand-in for NeoForge's InputEvent (the real loader is not available here). Its
// InteractionKeyMappingTriggered is posted when the use, attack or pick-block key fires; cancelling it
// stops the game's own action, and swing-hand says whether the arm swings.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {}

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean useItem;
        private boolean swingHand = true;

        /** Host: true for a use click, false for an attack or pick-block. */
        public InteractionKeyMappingTriggered(boolean useItem) {
            this.useItem = useItem;
        }

        public boolean isUseItem() {
            return useItem;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }

        public boolean shouldSwingHand() {
            return swingHand;
        }
    }
}
