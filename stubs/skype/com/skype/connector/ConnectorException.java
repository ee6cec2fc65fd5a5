// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype.connector;

/** A failed attach to the client. */
public class ConnectorException extends Exception {
    public ConnectorException(String message) {
        super(message);
    }
}
