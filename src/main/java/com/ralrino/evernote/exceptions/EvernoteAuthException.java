package com.ralrino.evernote.exceptions;

/**
 * Evernote refused the account's token.
 */
public class EvernoteAuthException extends Exception {
    public EvernoteAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
