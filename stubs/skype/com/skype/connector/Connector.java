// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype.connector;

import com.skype.Skype;
import com.skype.SkypeException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/** The link to the client: attaching fails when the client is not running. */
public class Connector {
    public enum Status { ATTACHED, NOT_RUNNING }

    private static final Connector INSTANCE = new Connector();
    private static final Logger LOGGER = Logger.getLogger(Connector.class);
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
        for (ConnectorListener listener : listeners) {
            try {
                listener.statusChanged(status);
            } catch (Exception exception) {
                LOGGER.error("A connector listener failed", exception);
            }
        }
    }
}
