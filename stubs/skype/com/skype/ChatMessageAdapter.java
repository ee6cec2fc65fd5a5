// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** A chat message listener that does nothing. */
public class ChatMessageAdapter implements ChatMessageListener {
    @Override
    public void chatMessageReceived(ChatMessage received) throws SkypeException {
    }

    @Override
    public void chatMessageSent(ChatMessage sent) throws SkypeException {
    }
}
