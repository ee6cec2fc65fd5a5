// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

import java.util.Date;

/** A chat message; its time is when the stand-in first saw it. One object per id. */
public class ChatMessage {
    public enum Type { SAID }

    private final String id;
    private final Chat chat;
    private final String senderId;
    private final String content;
    private final Date time = new Date();

    ChatMessage(String id, Chat chat, String senderId, String content) {
        this.id = id;
        this.chat = chat;
        this.senderId = senderId;
        this.content = content;
    }

    public String getId() throws SkypeException {
        return id;
    }

    public Chat getChat() throws SkypeException {
        return chat;
    }

    public String getSenderId() throws SkypeException {
        return senderId;
    }

    public String getContent() throws SkypeException {
        return content;
    }

    public Type getType() throws SkypeException {
        return Type.SAID;
    }

    public Date getTime() throws SkypeException {
        return time;
    }
}
