// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** Hears the chat messages the client gets or sends. */
public interface ChatMessageListener {
    void chatMessageReceived(ChatMessage received) throws SkypeException;

    void chatMessageSent(ChatMessage sent) throws SkypeException;
}
