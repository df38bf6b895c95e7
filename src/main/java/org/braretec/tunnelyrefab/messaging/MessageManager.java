package org.braretec.tunnelyrefab.messaging;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.ToastOverlayRenderer;

/**
 * While started, asks the backend for the signed-in player's pending invites every 30 seconds and
 * shows a toast for each invite not seen before, when message notifications are enabled.
 */
public class MessageManager {
    private static final MessageManager INSTANCE = new MessageManager();
    private static final long POLL_SECONDS = 30;

    private final Set<String> seenInvites = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService poller;

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing while already started.
     */
    public synchronized void start() {
        if (poller != null) {
            return;
        }
        poller = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Tunnely-Messages");
            thread.setDaemon(true);
            return thread;
        });
        poller.scheduleWithFixedDelay(this::checkInvites, 0, POLL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (poller != null) {
            poller.shutdownNow();
            poller = null;
        }
        seenInvites.clear();
    }

    private void checkInvites() {
        try {
            SupabaseClient.InviteListResult result = new SupabaseClient().getPendingInvites();
            if (!result.success) {
                System.err.println("[Tunnely] Could not check invites: " + result.error);
                return;
            }
            for (JsonElement element : JsonParser.parseString(result.data).getAsJsonArray()) {
                JsonObject invite = element.getAsJsonObject();
                if (seenInvites.add(invite.get("id").getAsString())
                        && TunnelConfig.getInstance().isMessageNotificationsEnabled()) {
                    ToastOverlayRenderer.show("Invite from " + invite.get("inviter_name").getAsString(),
                            invite.get("server_name").getAsString());
                }
            }
        } catch (RuntimeException e) {
            System.err.println("[Tunnely] Error checking invites: " + e.getMessage());
        }
    }
}
