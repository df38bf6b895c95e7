package org.braretec.tunnelyrefab.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/**
 * The /tunnel server command. Not available yet: nothing is registered.
 */
public class TunnelCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    }
}
