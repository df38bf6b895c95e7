/*
 * Acts as the NeoForge entry point. It runs the shared mod setup, then forwards game-bus events to
 * the common code: command registration goes to TunnelCommand, and server start and stop go to
 * ServerEvents, which may auto-start the tunnel and later shuts it down.
 */
package org.braretec.tunnelyrefab.forge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.braretec.tunnelyrefab.Tunnelyrefab;
import org.braretec.tunnelyrefab.commands.TunnelCommand;
import org.braretec.tunnelyrefab.events.ServerEvents;

/**
 * NeoForge entry point for Tunnely mod.
 */
@Mod("tunnelyrefab")
public final class TunnelyrefabForge {

    /**
     * The mod event bus parameter goes unused because all three handlers below listen on the game
     * bus through register(this).
     */
    public TunnelyrefabForge(IEventBus modEventBus) {
        // Initialize common mod code
        Tunnelyrefab.init();

        // Register to NeoForge event bus for runtime events
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onCommandRegister(RegisterCommandsEvent event) {
        TunnelCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        ServerEvents.onServerStarting(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        ServerEvents.onServerStopping(event.getServer());
    }
}
