package org.braretec.tunnelyrefab.mixin;

import java.lang.reflect.Field;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Mixin to control whether the server uses authentication based on the config.
 * In offline mode, disable authentication so players can connect without Mojang auth.
 * Also allows setting the maximum number of players for LAN worlds.
 */
@Mixin(IntegratedServer.class)
public abstract class IntegratedServerMixin {

    /**
     * Inject after the integrated server sets authentication to apply the config value.
     */
    @Inject(
        method = "initServer()Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/server/IntegratedServer;setUsesAuthentication(Z)V",
            shift = At.Shift.AFTER
        )
    )
    private void onInitServer(CallbackInfoReturnable<Boolean> cir) {
        // Config is read at each server init, so a change applies the next time a world is opened.
        TunnelConfig config = TunnelConfig.getInstance();
        boolean offlineMode = config.isOfflineMode();
        
        // Set authentication based on offline mode setting
        IntegratedServer server = (IntegratedServer) (Object) this;
        // Runs right after vanilla's own setUsesAuthentication call, so this value replaces it.
        // Injecting before that call would let vanilla overwrite it.
        server.setUsesAuthentication(!offlineMode);
        
        if (offlineMode) {
            System.out.println("[Tunnely] Server started in OFFLINE mode - authentication disabled");
        } else {
            System.out.println("[Tunnely] Server started in ONLINE mode - authentication enabled");
        }
    }

    /**
     * Inject after publishServer to set the max number of players for the LAN world.
     */
    @Inject(
        method = "publishServer(Lnet/minecraft/world/level/GameType;ZI)Z",
        at = @At("RETURN")
    )
    private void onPublishServer(GameType gameType, boolean allowCheats, int port, CallbackInfoReturnable<Boolean> cir) {
        // Only a successful publish changes the limit; a failed one leaves it as it was.
        if (cir.getReturnValue()) {
            // Get our configured max players
            TunnelConfig config = TunnelConfig.getInstance();
            // Used as is, with no range check, and written straight into the player list.
            int configuredMaxPlayers = config.getMaxPlayers();
            
            try {
                IntegratedServer server = (IntegratedServer) (Object) this;
                PlayerList playerList = server.getPlayerList();
                
                if (playerList != null) {
                    // Use reflection to access the private maxPlayers field
                    Field maxPlayersField = PlayerList.class.getDeclaredField("maxPlayers");
                    // The field is found by the name "maxPlayers". If no such field exists, the
                    // lookup throws, the catch below logs it, and the limit stays unchanged.
                    maxPlayersField.setAccessible(true);
                    
                    // Get the current value before we change it
                    int oldValue = maxPlayersField.getInt(playerList);
                    
                    // Set the new value from our config
                    maxPlayersField.setInt(playerList, configuredMaxPlayers);
                    
                    System.out.println("[Tunnely] Set max players to: " + configuredMaxPlayers + " (was: " + oldValue + ")");
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to set max players: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
