package org.braretec.tunnelyrefab.config;

/**
 * An extra port a detected mod serves (for example voice chat over UDP), offered for forwarding
 * through the relay next to the game port.
 */
public class PortForwardingConfig {
    private final String serviceName;
    private final int port;
    private final String protocol; // "TCP" or "UDP"
    private boolean enabled;

    public PortForwardingConfig(String serviceName, int port, String protocol, boolean enabled) {
        this.serviceName = serviceName;
        this.port = port;
        this.protocol = protocol;
        this.enabled = enabled;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getShortDisplayString() {
        return protocol + " " + port;
    }

    public String getDisplayString() {
        return serviceName + " (" + getShortDisplayString() + ")";
    }
}
