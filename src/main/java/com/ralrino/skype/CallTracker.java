/*
 * Keeps the state of one recording session: its start and end times, a list of participant labels
 * with no repeats, the chats counted as part of the conversation and the chat messages captured
 * from them. The constructor also opens an HTTP listener on the loopback interface, so another
 * local process can add participants while the inprogress flag is set. reset() must run before
 * addChatMessage, getChats, addChats or getChatMessages are used, because it creates the message
 * list, id set and chat set that those methods read. finish() stamps the end time, after which
 * isInprogress() reports false.
 */
package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.conversation.ConversationType;
import com.ralrino.entities.Message;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.SocketConnection;

public class CallTracker {

    private final List<String> participants = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());
    private Date startTime;
    private Date endTime;
    /**
     * Set by callers through setInprogress. It is separate from isInprogress(), which is worked
     * out from the start and end times instead.
     */
    private boolean inprogress;
    private List<ChatMessage> chatMessages;
    private Set<Chat> chats;
    /**
     * Static, so every CallTracker instance shares the ids seen. reset() replaces the set, and
     * addChatMessage locks on it to skip repeated message ids.
     */
    private static Set<String> addedIds;
    private ConversationType type;

    private static final Logger LOGGER = Logger.getLogger(CallTracker.class);
    private Server server;

    public boolean wasInprogress() {
        return inprogress;
    }

    /**
     * True only between reset(), which sets a start time and clears the end time, and finish().
     * Before any reset both times are null, so it reports false.
     */
    public boolean isInprogress() {
        return getStartTime() != null && getEndTime() == null;
    }

    public void setInprogress(boolean inprogress) {
        this.inprogress = inprogress;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public CallTracker() {
        // HTTP endpoint accepting a comma-separated "participants" query parameter
        Container container = new Container() {
            @Override
            public void handle(Request request, Response response) {
                // Participants are accepted only while the inprogress flag is set. A request with
                // participants=a,b adds "a" and "b" as separate entries; a blank value or a thrown
                // error adds nothing.
                try {
                    Query query = request.getQuery();
                    String participants = query.get("participants");
                    if (StringUtils.isNotBlank(participants) && wasInprogress()) {
                        for (String participant : participants.split(",")) {
                            addParticipant(participant);
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
                // The response is closed even when reading the query failed.
                try {
                    response.close();
                } catch (IOException exception) {
                    LOGGER.error(exception);
                }
            }
        };
        // A failure to bind, such as the port already being in use, is only logged, and the
        // tracker works on without the HTTP endpoint.
        try {
            server = new ContainerServer(container);
            SocketConnection connection = new SocketConnection(server);
            SocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 9876);

            connection.connect(address);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    public void addParticipant(final User user) {
        addParticipant(getParticipantInfo(user));
    }

    private void addParticipant(String participant) {
        // The check and the add run under the list's own lock, so two threads cannot both insert
        // the same label.
        synchronized (participants) {
            if (!participants.contains(participant)) {
                participants.add(participant);
                LOGGER.info("Call partner is " + participant);
            }
        }
    }

    public void addParticipants(final Collection<User> users) {
        for (User user : users) {
            addParticipant(user);
        }
    }

    public void sendChatMessage(final User user) throws SkypeException {
        // Sends the recording notice at most once per user id until reset() clears the list. The
        // id is recorded only after send returns, so a send that throws leaves the user eligible
        // for another try.
        synchronized (sentMessages) {
            if (!sentMessages.contains(user.getId())) {
                Skype.chat(user.getId()).send(Constant.CALL_IS_RECORDING);
                sentMessages.add(user.getId());
                LOGGER.info("Sent message about recording call to " + user);
            }
        }
    }

    /**
     * Builds a label of the form "id (Full Name)", e.g. "user1 (First Last)". A null or empty part
     * is left out, and if the full-name lookup throws, the label is just the id.
     */
    private String getParticipantInfo(final User user) {
        StringBuilder builder = new StringBuilder();
        if (user.getId() != null && !user.getId().equals("")) {
            builder.append(user.getId());
        }
        try {
            if (user.getFullName() != null && !user.getFullName().equals("")) {
                builder.append(" (").append(user.getFullName()).append(")");
            }
        } catch (SkypeException exception) {
            LOGGER.error("Can't get full name for user with id " + user.getId(), exception);
        }
        return builder.toString();
    }

    public void finish() {
        endTime = new Date();
    }

    public void reset() {
        // Everything is cleared under the participants lock, so a concurrent addParticipant cannot
        // slip a name into the new session partway through the reset.
        synchronized (participants) {
            this.setEndTime(null);
            this.setStartTime(new Date());
            this.participants.clear();
            this.sentMessages.clear();
            this.setInprogress(false);
            chatMessages = new ArrayList<ChatMessage>();
            addedIds = new HashSet<String>();
            chats = new HashSet<Chat>();
        }
    }

    public String getStart() {
        return startTime.toString();
    }

    public String getEnd() {
        // Returns "unknown" until finish() has stamped an end time.
        return endTime != null ? endTime.toString() : "unknown";
    }

    public List<String> getParticipants() {
        // Returns the live synchronized list, not a copy; iterating it must be done while holding
        // the list's lock.
        return participants;
    }

    public List<Message> getChatMessages() {
        final List<Message> messages = new ArrayList<Message>();
        // Sorts the stored list in place by numeric message id, ascending; if either id is not a
        // number, the pair compares as equal. The sorted messages are then each wrapped in a
        // Message.
        Collections.sort(chatMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                try {
                    return new Integer(o1.getId()) - new Integer(o2.getId());
                } catch (Exception exception) {
                    return 0;
                }
            }
        });
        for (ChatMessage chatMessage : chatMessages) {
            messages.add(new Message(chatMessage));
        }
        return messages;
    }

    public void addChatMessage(ChatMessage chatMessage) throws SkypeException {
        synchronized (addedIds) {
            // A message is kept only once per id, and only if its time passes isValidTime.
            if (!addedIds.contains(chatMessage.getId()) && isValidTime(chatMessage)) {
                chatMessages.add(chatMessage);
                addedIds.add(chatMessage.getId());
                LOGGER.info("Added chat message with id " + chatMessage.getId());
            }
        }
    }

    private boolean isValidTime(ChatMessage chatMessage) throws SkypeException {
        Date messageDate = chatMessage.getTime();
        // Accepts messages after the start time, and also any within 2 seconds of it on either
        // side. With a start of 10:00:00.000, a message at 09:59:58.500 is 1500 ms off and is
        // kept, while one at 09:59:57.900 is 2100 ms off and is dropped.
        return getStartTime().before(messageDate) ||
                Math.abs(getStartTime().getTime() - messageDate.getTime()) < 2000;
    }

    public Collection<Chat> getChats() {
        return chats;
    }

    public void removeChat(Chat chat) {
        getChats().remove(chat);
    }

    public void addChats(List<Chat> chats) {
        getChats().addAll(chats);
    }

    public ConversationType getType() {
        return type;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }
}
