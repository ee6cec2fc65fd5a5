// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype.connector;

import com.skype.Skype;
import com.skype.SkypeException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The link to the client: attaching fails when the client is not running. */
public class Connector {
    public enum Status { ATTACHED, NOT_RUNNING }

    private static final Connector INSTANCE = new Connector();
    private final List<ConnectorListener> listeners = new CopyOnWriteArrayList<>();
    private String applicationName;
    private int connectTimeout;
    private int commandTimeout;

    public static Connector getInstance() {
        return INSTANCE;
    }

    public void sendProtocol() throws ConnectorException {
        boolean running;
        try {
            running = Skype.isRunning();
        } catch (SkypeException exception) {
            running = false;
        }
        if (!running) {
            throw new ConnectorException("The Skype client is not running");
        }
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setCommandTimeout(int commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    public void addConnectorListener(ConnectorListener listener) {
        listeners.add(listener);
    }

    /** The stand-in client's own thread reports a status change here; each listener hears it. */
    public void fireStatusChanged(Status status) {
        Skype.fire(listeners, listener -> listener.statusChanged(status));
    }
}
