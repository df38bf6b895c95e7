package org.braretec.tunnelyrefab.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

/**
 * /tunnel start and /tunnel autostart on|off, for operators.
 */
public class TunnelCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tunnel")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("start").executes(context -> start(context.getSource())))
                .then(Commands.literal("autostart")
                        .then(Commands.literal("on").executes(context -> setAutoStart(context.getSource(), true)))
                        .then(Commands.literal("off").executes(context -> setAutoStart(context.getSource(), false)))));
    }

    /**
     * Starts with the saved visibility and name. The relay is reached off the server thread; the
     * answer follows when it is known.
     */
    private static int start(CommandSourceStack source) {
        TunnelManager manager = TunnelManager.getInstance();
        if (manager.getStatus().connected) {
            source.sendFailure(Component.literal("The tunnel is already running: " + manager.getStatus().publicEndpoint));
            return 0;
        }
        TunnelConfig config = TunnelConfig.getInstance();
        source.sendSuccess(() -> Component.literal("Starting the tunnel..."), true);
        new Thread(() -> {
            if (manager.initializeTunnel(source.getServer(), config.getSavedVisibility(), config.getSavedServerName())) {
                source.sendSuccess(() -> Component.literal("Tunnel started: " + manager.getStatus().publicEndpoint), true);
            } else {
                source.sendFailure(Component.literal("Tunnel failed to start: " + manager.getLastError()));
            }
        }, "Tunnely-Command").start();
        return 1;
    }

    private static int setAutoStart(CommandSourceStack source, boolean enabled) {
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAutoStartTunnel(enabled);
        config.save();
        source.sendSuccess(() -> Component.literal("Tunnel auto-start " + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }
}
