package org.braretec.tunnelyrefab.security;

import java.net.URI;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Tells whether the configured relay is the default one over TLS. Any other relay can read the
 * game traffic, so the host is warned before using it.
 */
public class RelayValidator {

    public static class RelaySecurityStatus {
        private final boolean trusted;
        public final String message;

        RelaySecurityStatus(boolean trusted, String message) {
            this.trusted = trusted;
            this.message = message;
        }

        public boolean isTrusted() {
            return trusted;
        }
    }

    public static RelaySecurityStatus validateRelayConfig() {
        return validate(TunnelConfig.getInstance().getRelayServerUrl());
    }

    public static RelaySecurityStatus validate(String relayUrl) {
        URI uri;
        try {
            uri = new URI(relayUrl == null ? "" : relayUrl.trim());
        } catch (Exception e) {
            return new RelaySecurityStatus(false, "The relay URL is not a valid address.");
        }
        if (!"wss".equalsIgnoreCase(uri.getScheme())) {
            return new RelaySecurityStatus(false, "The relay connection is not encrypted (not wss://).");
        }
        String defaultHost = URI.create(TunnelConfig.DEFAULT_RELAY_URL).getHost();
        if (!defaultHost.equalsIgnoreCase(uri.getHost())) {
            return new RelaySecurityStatus(false, "This is not the default relay server.");
        }
        return new RelaySecurityStatus(true, "Default relay server over an encrypted connection.");
    }
}
