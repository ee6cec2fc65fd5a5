/*
 * Holds one chat message read from the Skype client and moves it to and from JSON. toJSON writes
 * the time as epoch milliseconds, and parse reads the same four keys back. A message whose four
 * fields are all set therefore round-trips through toJSON and parse.
 */
package com.ralrino.entities;

import com.skype.ChatMessage;
import com.skype.SkypeException;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message of a call: id, sender, text and time (milliseconds in JSON).
 */
public class Message {
    private static final String ID = "id";
    private static final String SENDER = "sender";
    private static final String TEXT = "text";
    private static final String TIME = "time";
    private static final Logger LOGGER = Logger.getLogger(Message.class);

    private String id;
    private String sender;
    private String text;
    private Date time;

    /**
     * A field the client fails to give stays null (and is left out of the JSON).
     */
    public Message(ChatMessage chatMessage) {
        // The reads run in order, so a failure leaves that field and every later one null; the log
        // shows null when getId itself failed.
        try {
            id = chatMessage.getId();
            sender = chatMessage.getSenderId();
            text = chatMessage.getContent();
            time = chatMessage.getTime();
        } catch (SkypeException e) {
            LOGGER.error(MessageFormat.format("Can''t read chat message {0}", id), e);
        }
    }

    private Message(String id, String sender, String text, Date time) {
        this.id = id;
        this.sender = sender;
        this.text = text;
        this.time = time;
    }

    public JSONObject toJSON() throws JSONException {
        // With org.json, put with a null value removes the key, so an unset field is left out of
        // the object rather than written as null.
        return new JSONObject().put(ID, id).put(SENDER, sender).put(TEXT, text)
                .put(TIME, time == null ? null : time.getTime());
    }

    public static Message parse(JSONObject object) throws JSONException {
        // Every key is required: getString and getLong throw JSONException on a missing key, so
        // JSON from a message with a null field can't be parsed back.
        return new Message(object.getString(ID), object.getString(SENDER), object.getString(TEXT),
                new Date(object.getLong(TIME)));
    }

    @Override
    public String toString() {
        return MessageFormat.format("{0} [{1}] {2}", id, sender, text);
    }
}
