package com.ralrino.skype;

import com.ralrino.Settings;
import com.skype.Call;
import com.skype.CallStatusChangedListener;
import com.skype.SkypeException;
import com.skype.User;

/**
 * Tells each participant of a call in progress that it is recorded, when that option is on.
 */
public class ChatNotificationListener implements CallStatusChangedListener {
    private final Call call;
    private final CallTracker callTracker;

    public ChatNotificationListener(Call call, CallTracker callTracker) {
        this.call = call;
        this.callTracker = callTracker;
    }

    @Override
    public void statusChanged(Call.Status status) throws SkypeException {
        if (status == Call.Status.INPROGRESS && Settings.getOptSendMsg()) {
            for (User user : call.getParticipants()) {
                callTracker.sendChatMessage(user);
            }
        }
    }
}
