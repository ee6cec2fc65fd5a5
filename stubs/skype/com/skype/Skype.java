// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

import com.skype.connector.Connector;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * The client. Its state is the properties file named by the system property skype.state (no file:
 * not running); a daemon thread re-reads it every 100 ms and announces new calls, ended calls, new
 * messages and the client stopping.
 */
public final class Skype {
    private static final Logger LOGGER = Logger.getLogger(Skype.class);
    private static final Map<String, Call> CALLS = new ConcurrentHashMap<>();
    private static final Map<String, Chat> CHATS = new ConcurrentHashMap<>();
    private static final Map<String, ChatMessage> MESSAGES = new ConcurrentHashMap<>();
    private static final List<CallListener> CALL_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<ChatMessageListener> MESSAGE_LISTENERS = new CopyOnWriteArrayList<>();

    static {
        Thread thread = new Thread(Skype::watch, "skype-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean isRunning() throws SkypeException {
        return load() != null;
    }

    public static String getVersion() throws SkypeException {
        state();
        // The version is a fixed string in this stub, whereas Skype4Java's getVersion asks the
        // running client for its version.
        return "stand-in 1.0";
    }

    public static Profile getProfile() throws SkypeException {
        return new Profile(state().getProperty("profile"));
    }

    public static User getUser(String id) throws SkypeException {
        return new User(id);
    }

    /**
     * The flag is ignored in this stub, unlike Skype4Java, where it sets whether the library's
     * event thread is a daemon; the watcher thread started at class load here is always a daemon.
     */
    public static void setDeamon(boolean daemon) {
    }

    /**
     * The flag is ignored in this stub, so no debug output can be switched on, unlike Skype4Java,
     * where it turns on the library's debug output.
     */
    public static void setDebug(boolean debug) {
    }

    public static Call[] getAllActiveCalls() throws SkypeException {
        return ids(state(), "call.").stream().map(Skype::call).toArray(Call[]::new);
    }

    public static void addCallListener(CallListener listener) throws SkypeException {
        CALL_LISTENERS.add(listener);
    }

    /** The chats of the file, then those the stand-in made. */
    public static Chat[] getAllChats() throws SkypeException {
        return Stream.concat(ids(state(), "chat.").stream().map(Skype::chatOf),
                CHATS.values().stream().filter(chat -> chat.members != null)).distinct().toArray(Chat[]::new);
    }

    public static Chat[] getAllActiveChats() throws SkypeException {
        return getAllChats();
    }

    /** The chat whose members are exactly the profile and the user, made when missing. */
    public static Chat chat(String userId) throws SkypeException {
        String profile = getProfile().getId();
        Set<User> members = new HashSet<>(Arrays.asList(new User(profile), new User(userId)));
        for (Chat chat : getAllChats()) {
            if (new HashSet<>(Arrays.asList(chat.getAllMembers())).equals(members)) {
                return chat;
            }
        }
        Chat chat = chatOf(profile + ";" + userId);
        chat.members = profile + "," + userId;
        return chat;
    }

    public static void addChatMessageListener(ChatMessageListener listener) throws SkypeException {
        MESSAGE_LISTENERS.add(listener);
    }

    /** The state file's properties, or null when the client is not running. */
    static Properties load() {
        String path = System.getProperty("skype.state");
        Properties state = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8)) {
            state.load(reader);
            return state;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    static Properties state() throws SkypeException {
        Properties state = load();
        if (state == null) {
            throw new SkypeException("The Skype client is not running");
        }
        return state;
    }

    static String fullName(String id) throws SkypeException {
        return state().getProperty("user." + id, "");
    }

    static List<User> users(String ids) {
        return Stream.of(ids == null ? new String[0] : ids.split(",")).map(String::trim)
                .filter(id -> !id.isEmpty()).map(User::new).collect(Collectors.toList());
    }

    static Chat chatOf(String id) {
        return CHATS.computeIfAbsent(id, Chat::new);
    }

    private static Call call(String id) {
        return CALLS.computeIfAbsent(id, Call::new);
    }

    /** The ids under a key prefix, numeric ids in numeric order. */
    private static Set<String> ids(Properties state, String prefix) {
        Set<String> ids = new TreeSet<>(Comparator.comparing(String::length).thenComparing(id -> id));
        for (String key : state == null ? Set.<String>of() : state.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                ids.add(key.substring(prefix.length()));
            }
        }
        return ids;
    }

    /** Adds a message from the profile to the chat, with the next numeric id, and announces it. */
    static ChatMessage send(Chat chat, String text) throws SkypeException {
        String profile = getProfile().getId();
        ChatMessage message;
        synchronized (MESSAGES) {
            int last = MESSAGES.keySet().stream().filter(id -> id.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(0);
            message = add(String.valueOf(last + 1), chat, profile, text);
        }
        announce(message, profile);
        return message;
    }

    private static ChatMessage add(String id, Chat chat, String senderId, String text) {
        ChatMessage message = new ChatMessage(id, chat, senderId, text);
        MESSAGES.put(id, message);
        chat.messages.add(message);
        return message;
    }

    private static void announce(ChatMessage message, String profile) throws SkypeException {
        boolean sent = message.getSenderId().equals(profile);
        fire(MESSAGE_LISTENERS, listener -> {
            if (sent) {
                listener.chatMessageSent(message);
            } else {
                listener.chatMessageReceived(message);
            }
        });
    }

    private static void watch() {
        Properties previous = null;
        while (true) {
            try {
                Properties current = load();
                update(previous, current);
                previous = current;
                Thread.sleep(100);
            } catch (InterruptedException exception) {
                return;
            } catch (Exception exception) {
                LOGGER.error("Can't read the Skype state", exception);
            }
        }
    }

    private static void update(Properties previous, Properties current) throws SkypeException {
        Set<String> before = ids(previous, "call.");
        Set<String> now = ids(current, "call.");
        for (String id : now) {
            if (!before.contains(id)) {
                Call call = call(id);
                call.finished = false;
                fire(CALL_LISTENERS, listener -> listener.callReceived(call));
                call.fireStatus(Call.Status.INPROGRESS);
            }
        }
        for (String id : before) {
            if (!now.contains(id)) {
                call(id).finished = true;
                call(id).fireStatus(Call.Status.FINISHED);
            }
        }
        for (String id : ids(current, "message.")) {
            String[] parts = current.getProperty("message." + id).split("\\|", 3);
            ChatMessage message = null;
            synchronized (MESSAGES) {
                if (parts.length == 3 && !MESSAGES.containsKey(id)) {
                    message = add(id, chatOf(parts[0].trim()), parts[1].trim(), parts[2]);
                }
            }
            if (message != null) {
                announce(message, current.getProperty("profile"));
            }
        }
        if (previous != null && current == null) {
            Connector.getInstance().fireStatusChanged(Connector.Status.NOT_RUNNING);
        }
    }

    public interface Event<T> {
        void fire(T listener) throws Exception;
    }

    /** Tells each listener; a listener's failure is logged and the others still hear it. */
    public static <T> void fire(List<T> listeners, Event<T> event) {
        for (T listener : listeners) {
            try {
                event.fire(listener);
            } catch (Exception exception) {
                LOGGER.error("A Skype listener failed", exception);
            }
        }
    }
}
