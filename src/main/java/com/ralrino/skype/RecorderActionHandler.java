package com.ralrino.skype;

/**
 * An action the recorder runs when something happens to a call or to the Skype connection.
 */
public interface RecorderActionHandler {
    void handle();
}
