/*
 * Listens to the Skype connector's status changes, logs each one, and runs the given handler when
 * the client is reported as not running.
 */
package com.ralrino.skype;

import com.skype.connector.Connector;
import com.skype.connector.ConnectorListener;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Runs the handler when the Skype client stops running.
 */
public class SkypeConnectionListener implements ConnectorListener {
    private static final Logger LOGGER = Logger.getLogger(SkypeConnectionListener.class);
    private final RecorderActionHandler handler;

    public SkypeConnectionListener(RecorderActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void statusChanged(Connector.Status status) {
        LOGGER.info(MessageFormat.format("Skype connection status: {0}", status));
        // Every other status is only logged; the handler runs again each time NOT_RUNNING is
        // reported.
        if (status == Connector.Status.NOT_RUNNING) {
            handler.handle();
        }
    }
}
