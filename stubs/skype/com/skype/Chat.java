// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A chat: members from the state file, or the members it was made with. One object per id. */
public class Chat {
    private final String id;
    /** Members of a chat the stand-in made itself (comma-separated ids); null for chats of the file. */
    volatile String members;
    final List<ChatMessage> messages = new CopyOnWriteArrayList<>();

    Chat(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public User[] getAllMembers() throws SkypeException {
        String listed = Skype.state().getProperty("chat." + id);
        return Skype.users(listed != null ? listed : members).toArray(new User[0]);
    }

    public ChatMessage[] getAllChatMessages() throws SkypeException {
        return messages.toArray(new ChatMessage[0]);
    }

    /** Adds a message from the profile and announces it. */
    public ChatMessage send(String text) throws SkypeException {
        return Skype.send(this, text);
    }
}
