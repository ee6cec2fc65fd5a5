package com.ralrino.conversation;

import com.ralrino.Settings;
import com.ralrino.skype.Recorder;

/**
 * Facebook, Hangouts and Viber conversations: a window of the type, looked for only while its
 * recording option is on (which needs the PRO licence).
 */
public class ExternalCallDetector extends CallDetector {

    public ExternalCallDetector(Recorder recorder, ConversationType type) {
        super(recorder, type);
    }

    @Override
    protected boolean detect() {
        return Settings.getOptRecord(getType()) && hasConversationWindow();
    }
}
