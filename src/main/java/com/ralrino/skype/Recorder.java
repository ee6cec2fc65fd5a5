/*
 * Coordinates call recording. It owns the stream processor and socket manager that receive call
 * audio, the CallTracker for session details, and call detectors for Skype and three external
 * conversation types. start() resets the tracker and, once a detector reports a conversation,
 * starts the stream processor, then marks the tracker in progress and processes active Skype
 * calls; stop() clears call state and stops the processor. connect() hooks Skype call and chat
 * listeners, so that calls reaching INPROGRESS while recording are processed: each is redirected
 * to a free port, its participants are added and its chats are filtered. A background thread keeps
 * participant lists current as call membership changes.
 */
package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.SystemOS;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.ConversationType;
import com.ralrino.conversation.ExternalCallDetector;
import com.ralrino.conversation.SkypeCallDetector;
import com.ralrino.media.VideoRecorderActionHandler;
import com.ralrino.terminal.Terminal;
import com.ralrino.terminal.commands.Command;
import com.skype.Call;
import com.skype.CallAdapter;
import com.skype.CallStatusChangedListener;
import com.skype.Chat;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.User;
import com.skype.connector.Connector;
import com.skype.connector.ConnectorException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Recorder {
    /**
     * Divided by ten in connect(), which gives 3000 ms connect and command timeouts.
     */
    private static final int CONNECT_AND_COMMAND_TIMEOUT = 30000;
    public final List<Call> processedCalls = Collections.synchronizedList(new ArrayList<Call>());
    /**
     * Last participant count seen for each call; the polling thread compares against it to decide
     * when to refresh participants.
     */
    private final Map<Call, Integer> participantCounts = Collections.synchronizedMap(new HashMap<Call, Integer>());
    private final ServerSocketsManager serverSocketsManager = new ServerSocketsManager();
    private final StreamProcessor streamProcessor = new StreamProcessor(serverSocketsManager);
    private final CallTracker callTracker = new CallTracker();
    private final List<CallDetector> callDetectors = new ArrayList<CallDetector>();

    private static final Logger LOGGER = Logger.getLogger(Recorder.class);
    private RollingFileAppender fileAppender;
    private RecorderActionHandler connectionLostHandler;
    private boolean started = false;

    /**
     * Reports false without querying Skype when the Skype API option is off, and also when the
     * check throws.
     */
    public boolean isSkypeRunning() {
        boolean running = false;
        if (!Settings.getOptUseSkypeAPI()) {
            return running;
        }
        try {
            running = Skype.isRunning();
        } catch (SkypeException exception) {
            LOGGER.error("Can't check running Skype", exception);
        }
        return running;
    }


    /**
     * Only Skype conversations depend on Skype running, and only when the API is in use; every
     * other type reports ready.
     */
    public boolean isReady() {
        if (getType() == ConversationType.SKYPE) {
            return !Settings.getOptUseSkypeAPI() || isSkypeRunning();
        }

        return true;
    }

    public String getSkypeVersion() {
        String version = null;
        if (!Settings.getOptUseSkypeAPI()) {
            return version;
        }
        try {
            version = Skype.getVersion();
        } catch (SkypeException exception) {
            LOGGER.error("Can't get Skype version", exception);
        }
        return version;
    }

    public String getSkypeId() {
        String id = null;
        if (!Settings.getOptUseSkypeAPI()) {
            return null;
        }
        try {
            id = Skype.getProfile().getId();
        } catch (SkypeException exception) {
            LOGGER.error("Can't get Skype id", exception);
        }
        return id;
    }

    public Recorder() {

        // Polls processed calls and refreshes participants when their count changes
        Thread thread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    // Loops every 100 ms for as long as the process runs, iterating a copy so that
                    // processCall and stop can change the list meanwhile. A call not yet counted,
                    // or whose count has changed, triggers addParticipants.
                    for (final Call call : new ArrayList<Call>(processedCalls)) {
                        try {
                            if (!participantCounts.containsKey(call) || call.getParticipantsCount() != participantCounts.get(call)) {
                                addParticipants(call);
                            }
                        } catch (SkypeException exception) {
                            LOGGER.error("Can't check participants", exception);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException exception) {
                        LOGGER.error(exception);
                    }
                }
            }
        };
        thread.setName(Constant.CHECK_PARTICIPANTS_THREAD);
        thread.start();
        // Order matters: getType() returns the type of the first detector reporting a
        // conversation, so Skype comes before the external types.
        callDetectors.add(new SkypeCallDetector(this));
        callDetectors.add(new ExternalCallDetector(this, ConversationType.FACEBOOK));
        callDetectors.add(new ExternalCallDetector(this, ConversationType.HANGOUTS));
        callDetectors.add(new ExternalCallDetector(this, ConversationType.VIBER));
        for (CallDetector callDetector : callDetectors) {
            callDetector.start();
        }

        serverSocketsManager.init(streamProcessor);
        // A stream error stops the recording through the terminal's STOP command, but only while
        // recording is started.
        streamProcessor.onError(new Runnable() {
            @Override
            public void run() {
                if (isStarted()) {
                    Terminal.getCommandsProcessor().process(Command.STOP);
                }
            }
        });
    }

    public List<User> getConversationUsers() throws SkypeException {
        Set<User> users = new HashSet<User>();
        // The local profile user is always included, plus the participants of every processed
        // call; the set removes repeats.
        users.add(Skype.getUser(Skype.getProfile().getId()));
        for (Call call : new ArrayList<Call>(processedCalls)) {
            users.addAll(call.getParticipants());
        }
        return new ArrayList<User>(users);
    }

    public void connect() throws SkypeException, ConnectorException {
        Skype.setDeamon(false);
        Skype.setDebug(false);
        Connector.getInstance().sendProtocol();
        Connector.getInstance().setApplicationName(Constant.APP_NAME);
        Connector.getInstance().setConnectTimeout(CONNECT_AND_COMMAND_TIMEOUT / 10);
        Connector.getInstance().setCommandTimeout(CONNECT_AND_COMMAND_TIMEOUT / 10);
        LOGGER.info(MessageFormat.format("Skype version is {0}", getSkypeVersion()));
        // The handler is read here, so setConnectionLostHandler must be called before connect()
        // for it to take effect.
        Connector.getInstance().addConnectorListener(new SkypeConnectionListener(connectionLostHandler));
        Skype.addCallListener(new CallAdapter() {
            @Override
            public void callReceived(final Call receivedCall) throws SkypeException {
                receivedCall.addCallStatusChangedListener(new CallStatusChangedListener() {
                    @Override
                    public void statusChanged(Call.Status status) throws SkypeException {
                        // Calls that reach INPROGRESS while not recording are ignored here;
                        // start() picks up calls that are already active through processAllCalls.
                        if (status == Call.Status.INPROGRESS && isStarted()) {
                            processCall(receivedCall);
                        }
                    }
                });
            }

            @Override
            public void callMaked(final Call madeCall) throws SkypeException {
                madeCall.addCallStatusChangedListener(new CallStatusChangedListener() {
                    @Override
                    public void statusChanged(Call.Status status) throws SkypeException {
                        if (status == Call.Status.INPROGRESS &&
                                isStarted()) {
                            processCall(madeCall);
                        }
                    }
                });
            }
        });
        Skype.addChatMessageListener(new ChatMessagesRecorder(callTracker, this));
        getSkypeCallDetector().setConnected(true);
    }

    private void processAllCalls() {
        try {
            // Only calls whose status is INPROGRESS are processed; other active calls are skipped.
            int activeCalls = Skype.getAllActiveCalls().length;
            if (activeCalls > 0) {
                LOGGER.info("There are " + activeCalls + " active calls. Started processing ...");
                for (Call call : Skype.getAllActiveCalls()) {
                    if (call.getStatus() == Call.Status.INPROGRESS) {
                        processCall(call);
                    }
                }
            }
        } catch (SkypeException exception) {
            LOGGER.error("Can't process all active calls", exception);
        }
    }

    /**
     * Synchronized, so concurrent listener callbacks and processAllCalls cannot register the same
     * call twice; a repeated call only logs.
     */
    private synchronized void processCall(final Call call) throws SkypeException {
        LOGGER.info("Process call with id " + call.getId());
        if (call.getStatus() == Call.Status.INPROGRESS) {
            callTracker.setInprogress(true);
        }

        if (!processedCalls.contains(call)) {
            // The candidate chat set is filled once per session, since reset() empties it: active
            // chats on Windows, all chats elsewhere. addParticipants then removes chats that lack
            // any conversation user.
            if (callTracker.getChats().isEmpty()) {
                callTracker.addChats(Arrays.asList(SystemOS.isWindows() ? Skype.getAllActiveChats() : Skype.getAllChats()));
            }
            processedCalls.add(call);
            addParticipants(call);
            redirectDataToPort(call);
            ChatNotificationListener chatNotificationListener = new ChatNotificationListener(call, callTracker);
            // If the call is already INPROGRESS, the listener is invoked directly instead of
            // waiting for a status change.
            if (call.getStatus() == Call.Status.INPROGRESS) {
                chatNotificationListener.statusChanged(Call.Status.INPROGRESS);
            } else {
                call.addCallStatusChangedListener(chatNotificationListener);
            }
        } else {
            LOGGER.info("Call with id " + call.getId() + " has been already processed");
        }
    }

    private synchronized void addParticipants(final Call call) throws SkypeException {
        // The count is stored before the participants are read, so the polling thread sees a match
        // and does not call again until the count changes.
        participantCounts.put(call, call.getParticipantsCount());
        callTracker.addParticipants(call.getParticipants());
        // Chat filtering runs on its own thread and queries the members of each chat. A chat stays
        // only if every conversation user is among its members; otherwise it is removed from the
        // tracker.
        new Thread() {
            @Override
            public void run() {
                List<String> chatIds = new ArrayList<String>();
                try {
                    List<User> users = getConversationUsers();
                    for (Chat chat : new ArrayList<Chat>(callTracker.getChats())) {
                        List<User> chatParticipantUsers = Arrays.asList(chat.getAllMembers());
                        if (CollectionUtils.isSubCollection(users, chatParticipantUsers)) {
                            chatIds.add(chat.getId());
                        } else {
                            callTracker.removeChat(chat);
                        }
                    }
                } catch (final SkypeException exception) {
                    LOGGER.error("Chat processing error", exception);
                }
                LOGGER.info(MessageFormat.format("Chats ({0}): {1}", chatIds.size(),
                        StringUtils.join(chatIds, ", ")));
                LOGGER.info(MessageFormat.format("Participant count for call with id {0}: {1}",
                        call.getId(), participantCounts.get(call)));
            }
        }.start();
    }


    private void redirectDataToPort(Call call) throws SkypeException {
        // If no free port is obtained, the error is logged and the call output is not redirected.
        // Microphone capture is redirected separately, whenever the manager reports a positive mic
        // port.
        int port = 0;
        try {
            port = this.serverSocketsManager.getFreePort();
            call.setPortOutput(port);
            LOGGER.info("Redirected data to port " + port + " for call " + call.getId());
        } catch (Exception exception) {
            LOGGER.error("Can't get free port or redirect data to port!", exception);
        }
        int micPort = this.serverSocketsManager.getMicPort();
        if (micPort > 0) {
            call.setPortCaptureMic(micPort);
            LOGGER.info("Redirected microphone data to port " + micPort);
        }

    }

    public boolean hasConversation() {
        boolean result = false;
        for (CallDetector detector : getCallDetectors()) {
            // The detector is queried before result, so every detector is polled even after one
            // has reported a conversation.
            result = detector.hasConversation() || result;
        }
        return result;
    }

    public ConversationType getType() {
        for (CallDetector detector : getCallDetectors()) {
            if (detector.hasConversation()) return detector.getType();
        }
        // ALL means that no detector currently reports a conversation.
        return ConversationType.ALL;
    }

    protected void updateLogger(final String filePath) throws IOException {
        final File file = new File(filePath);
        final Layout layout = new PatternLayout(Constant.LOGGER_PATTERN);
        // Removing the earlier appender stops each new start from also writing to the previous
        // session's log.
        if (fileAppender != null) {
            Logger.getRootLogger().removeAppender(fileAppender);
        }
        // append=false truncates the file on open, and a backup index of 0 makes the file truncate
        // at the size limit rather than roll into backups.
        fileAppender = new RollingFileAppender(layout, file.getAbsolutePath(), false);
        fileAppender.setMaxFileSize(Constant.LOGGER_SIZE);
        fileAppender.setMaxBackupIndex(0);
        Logger.getRootLogger().addAppender(fileAppender);
    }

    public synchronized boolean start(final String filePath, final boolean recordVideo, final boolean makeSnapshots) {
        try {
            updateLogger(FileHelper.getLogFilePath(filePath));
        } catch (IOException exception) {
            LOGGER.error(exception);
        }
        final Recorder recorder = this;
        LOGGER.info("Started call recording");
        for (CallDetector callDetector : getCallDetectors()) {
            // Auto-stop is turned off on every detector, and the tracker is reset, even when
            // recording then does not start.
            callDetector.setAutoStop(false);
        }
        callTracker.reset();
        // Returns false without starting when the conversation type is not ready or recording for
        // it is disabled in Settings. getType() here is whatever the detectors report at this
        // moment, or ALL if none reports a conversation.
        if (isReady() && Settings.getOptRecord(getType())) {
            started = true;

            new Thread() {
                @Override
                public void run() {
                    // In snapshot mode the wait and the stream processor are skipped. Otherwise
                    // the thread polls every 100 ms until a detector reports a conversation, and
                    // returns early if stop() cleared the flag meanwhile.
                    if (!makeSnapshots) {
                        while (started && !hasConversation()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException exception) {
                                LOGGER.error(exception);
                            }
                        }
                        if (!started) return;
                        // A processor that is already running is kept as it is and gets no new
                        // handler.
                        if (!getStreamProcessor().isStarted()) {
                            AudioRecorderActionHandler recorderActionHandler;
                            if (recordVideo) {
                                recorderActionHandler = new VideoRecorderActionHandler(filePath, getStreamProcessor(), recorder);
                            } else {
                                recorderActionHandler = new AudioRecorderActionHandler(filePath, getStreamProcessor(), recorder);
                            }

                            getStreamProcessor().setSaveDataHandler(recorderActionHandler);
                            getStreamProcessor().startProcessor(getType());
                        }
                    }

                    // The tracker is marked in progress only after the processor step, so HTTP
                    // participant updates that arrive earlier are ignored.
                    getCallTracker().setInprogress(true);
                    getCallTracker().setType(getType());
                    if (Settings.getOptUseSkypeAPI()) {
                        // Calls already in progress when recording started are picked up here,
                        // since the status listeners react only to later changes.
                        processAllCalls();
                    }
                }
            }.start();
            return true;
        }
        return false;
    }

    public boolean start(final String filePath, final boolean recordVideo) {
        return start(filePath, recordVideo, false);
    }

    public synchronized void stop() {
        // Processed calls and the started flag are always cleared. The end time and auto-start
        // change only while the stream processor runs.
        processedCalls.clear();
        participantCounts.clear();
        started = false;
        if (getStreamProcessor().isStarted()) {
            callTracker.finish();
            getStreamProcessor().stopProcessor();
            for (CallDetector callDetector : getCallDetectors()) {
                // Auto-start is disabled only when a running processor was stopped.
                callDetector.setAutoStart(false);
            }
        }
        LOGGER.info("Stopped call recording");
    }

    public boolean isStarted() {
        // Both the flag and the stream processor must be running, so between start() and the
        // processor starting this reports false.
        return started && getStreamProcessor().isStarted();
    }

    public boolean isStarted(ConversationType type) {
        return isStarted() && getType() == type;
    }

    public boolean hasInProgressCalls() throws SkypeException {
        if (!Settings.getOptUseSkypeAPI()) {
            // With the Skype API off nothing can be checked, so it reports true; hasActiveCalls
            // does the same.
            return true;
        }
        Call[] allActiveCalls = Skype.getAllActiveCalls();
        for (Call call : allActiveCalls) {
            if (call.getStatus() == Call.Status.INPROGRESS) return true;
        }
        return false;
    }

    public boolean hasActiveCalls() throws SkypeException {
        return !Settings.getOptUseSkypeAPI() || Skype.getAllActiveCalls().length > 0;
    }

    public SkypeCallDetector getSkypeCallDetector() {
        for (CallDetector callDetector : getCallDetectors()) {
            if (callDetector instanceof SkypeCallDetector) {
                return (SkypeCallDetector) callDetector;
            }
        }
        // Reached only if no SkypeCallDetector is registered; the constructor always adds one.
        return null;
    }

    public List<CallDetector> getCallDetectors() {
        return callDetectors;
    }

    public CallTracker getCallTracker() {
        return callTracker;
    }

    public StreamProcessor getStreamProcessor() {
        return streamProcessor;
    }

    public String getFilePath() {
        return getStreamProcessor().getSaveDataHandler().getFilePath();
    }

    public void setConnectionLostHandler(RecorderActionHandler connectionLostHandler) {
        this.connectionLostHandler = connectionLostHandler;
    }
}
