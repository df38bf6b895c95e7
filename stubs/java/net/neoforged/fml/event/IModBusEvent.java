// Stand-in for NeoForge 21.1's IModBusEvent: events fired on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
