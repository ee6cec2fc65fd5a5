// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** A failed request to the client. */
public class SkypeException extends Exception {
    public SkypeException(String message) {
        super(message);
    }
}
