/*
 * Listens to Skype chat traffic and forwards qualifying messages to the CallTracker during a
 * recording. Both handlers first require a SAID message, a session in progress, chat recording
 * enabled in Settings and the Skype conversation type. For a received message it rescans the
 * newest messages of that chat, so earlier messages in the chat can be captured as well;
 * CallTracker's id check drops any repeats. Chat membership is matched against the Recorder's
 * current conversation users.
 */
package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.Settings;
import com.ralrino.conversation.ConversationType;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.ChatMessageAdapter;
import com.skype.SkypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class ChatMessagesRecorder extends ChatMessageAdapter {
    private CallTracker callTracker;
    private Recorder recorder;
    /**
     * Static, so received-message processing runs one at a time across all instances; the
     * sent-message handler does not take this lock.
     */
    private static Object lock = new Object();
    private static final int TOP_MESSAGE_COUNT = 10;
    private static final Logger LOGGER = Logger.getLogger(ChatMessagesRecorder.class);

    public ChatMessagesRecorder(CallTracker callTracker, Recorder recorder) {
        this.callTracker = callTracker;
        this.recorder = recorder;
    }

    @Override
    public void chatMessageReceived(ChatMessage received) throws SkypeException {
        synchronized (lock) {
            if (isValid(received)) {
                logMessage(received);
                List<ChatMessage> messages = getLastMessages(received);
                for (ChatMessage message : messages) {
                    if (isConversation(message)) {
                        callTracker.addChatMessage(message);
                    }
                }
            }
        }
    }

    @Override
    public void chatMessageSent(ChatMessage sent) throws SkypeException {
        if (isValid(sent)) {
            logMessage(sent);
            // && binds tighter than ||, so a sent message is kept if its chat belongs to the
            // conversation, or if it is the recording notice and every member of its chat is a
            // conversation user.
            if (isConversation(sent) || sent.getContent().equals(Constant.CALL_IS_RECORDING) &&
                    containsAllConversationUsers(sent.getChat())) {
                callTracker.addChatMessage(sent);
            }
        }
    }

    private boolean isConversation(ChatMessage chatMessage) throws SkypeException {
        Chat chat = chatMessage.getChat();
        // A chat counts if the tracker already lists it. Only when the tracker has no chats at all
        // does the check fall back to requiring that every conversation user is a member.
        return callTracker.getChats().contains(chat) ||
                (callTracker.getChats().isEmpty() && containsConversationUsers(chat));
    }

    private boolean containsConversationUsers(final Chat chat) throws SkypeException {
        // isSubCollection(a, b) checks that a is contained in b, so here every conversation user
        // must be among the chat members.
        return CollectionUtils.isSubCollection(recorder.getConversationUsers(), Arrays.asList(chat.getAllMembers()));
    }

    private boolean containsAllConversationUsers(final Chat chat) throws SkypeException {
        // The reverse of containsConversationUsers: every chat member must be a conversation user.
        return recorder.getConversationUsers().containsAll(Arrays.asList(chat.getAllMembers()));
    }

    // Returns the newest messages of the chat in ascending id order
    private List<ChatMessage> getLastMessages(ChatMessage chatMessage) throws SkypeException {
        ChatMessage[] chatMessages = chatMessage.getChat().getAllChatMessages();
        final List<ChatMessage> topMessages = new ArrayList<ChatMessage>();
        // Sorted newest first by numeric id; ids that are not numbers compare as equal.
        Arrays.sort(chatMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                try {
                    return new Integer(o2.getId()) - new Integer(o1.getId());
                } catch (Exception exception) {
                    return 0;
                }
            }
        });
        try {
            for (int i = 0; i < Math.min(TOP_MESSAGE_COUNT, chatMessages.length); i++) {
                topMessages.add(chatMessages[i]);
            }
            // If the triggering message is not among the 10 newest, older messages are appended
            // too, down to the triggering message.
            if (!topMessages.contains(chatMessage) && topMessages.size() < chatMessages.length) {
                for (int i = TOP_MESSAGE_COUNT; i < chatMessages.length; i++) {
                    if (!topMessages.contains(chatMessage)) {
                        topMessages.add(chatMessages[i]);
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Reversing gives ascending order. For example, with ids 1 to 15 and message 3 as the
        // trigger, the first ten are 15 down to 6; then 5, 4 and 3 are appended before the loop
        // finds 3 present and stops, and the result is 3 up to 15.
        Collections.reverse(topMessages);
        return topMessages;
    }

    private boolean isValid(ChatMessage chatMessage) throws SkypeException {
        // All four conditions must hold. isInprogress is based on the start and end times, so
        // nothing is recorded after finish().
        return chatMessage.getType() == ChatMessage.Type.SAID &&
                callTracker.isInprogress() &&
                Settings.getOptRecordChat() &&
                callTracker.getType() == ConversationType.SKYPE;
    }

    private void logMessage(ChatMessage chatMessage) throws SkypeException {
        LOGGER.info(chatMessage.getId() + " " + chatMessage.getChat().getId() +
                " [" + chatMessage.getSenderId() + "] " + chatMessage.getContent());
    }


}
