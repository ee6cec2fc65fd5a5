package com.ralrino.conversation;

import com.ralrino.Settings;
import com.ralrino.skype.Recorder;
import com.skype.Skype;

/**
 * Skype conversations: active calls of the client with the API option on, else a Skype window.
 */
public class SkypeCallDetector extends CallDetector {
    private volatile boolean connected;

    public SkypeCallDetector(Recorder recorder) {
        super(recorder, ConversationType.SKYPE);
    }

    /**
     * Calls are looked for only while connected to the client.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    protected boolean detect() throws Exception {
        if (Settings.getOptUseSkypeAPI()) {
            return connected && Skype.getAllActiveCalls().length > 0;
        }
        return hasConversationWindow();
    }
}
