// Stand-in for NeoForge's RegisterPayloadHandlersEvent (NeoForge is not available here): posted on
// the mod bus by the host; listeners get registrars for their payloads. Client and server are one
// JVM running the same code, so the network version a registrar is asked for is never compared.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public RegisterPayloadHandlersEvent() {
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
