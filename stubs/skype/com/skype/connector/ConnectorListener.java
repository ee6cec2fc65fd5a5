// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype.connector;

/** Hears the connector's status changes. */
public interface ConnectorListener {
    void statusChanged(Connector.Status status);
}
